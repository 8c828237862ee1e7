/*
 * Holds app-wide shared services and the display density in static fields, offers reflective
 * memory-release helpers for the Dalvik runtime, and runs a background license check.
 * LicenseChecker first tells its callback it started, then applies offline-activation rules for
 * each matching vendor through VendorCheck, updating default shared preferences and premium state.
 * Finally it posts device details to a licensing server and reports the numeric result. When an
 * offline branch reports success it nulls the callback and handler, so the later server step still
 * sends its request but notifies no one.
 */
package com.torrofen.printhand;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.torrofen.CrashReporter;
import com.torrofen.intentapi.ISetLicenseCallback;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printhand.billing.BillingManager;
import com.torrofen.printhand.services.BitmapLoader;
import com.torrofen.printhand.services.PictureRenderer;
import com.torrofen.printhand.util.VendorCheck;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.security.Request;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppState {

    /**
     * Shared renderer, replaced on each AppState construction and otherwise created lazily by
     * getPictureRenderer.
     */
    public static PictureRenderer pictureRenderer;
    /**
     * Shared loader, replaced on each AppState construction and otherwise created lazily by
     * getBitmapLoader.
     */
    public static BitmapLoader bitmapLoader;
    public static BillingManager billingManager;
    /**
     * Display density scale factor from the default display; stays 0 until an AppState has been
     * constructed.
     */
    public static float density;

    /**
     * Reads the default display's metrics and creates a fresh renderer and loader, overwriting any
     * instances the lazy getters made earlier, so objects fetched before this call are no longer
     * the shared ones.
     */
    public AppState(Context context) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
        density = displaymetrics.density;
        pictureRenderer = new PictureRenderer();
        bitmapLoader = new BitmapLoader();
    }

    /**
     * Returns the shared <code>pictureRenderer</code>, creating it on first use.
     *
     * @return <code>pictureRenderer</code>
     */
    public static PictureRenderer getPictureRenderer() {
        if (pictureRenderer == null) {
            pictureRenderer = new PictureRenderer();
        }
        return pictureRenderer;
    }

    /**
     * Returns the shared <code>bitmapLoader</code>, creating it on first use.
     *
     * @return <code>bitmapLoader</code>
     */
    public static BitmapLoader getBitmapLoader() {
        if (bitmapLoader == null) {
            bitmapLoader = new BitmapLoader();
        }
        return bitmapLoader;
    }

    /**
     * Releases memory on a best-effort basis. Where dalvik.system.VMRuntime exists, it clears soft
     * references and runs finalization synchronously through reflection, then asks the standard
     * runtime for collection and finalization. The two sleeps block the caller for at least about
     * 200 ms.
     */
    @SuppressWarnings("rawtypes")
    public static void collectGarbage() {
        Class c = null;
        try {
            // If the class is absent, only the reflective step is skipped.
            c = Class.forName("dalvik.system.VMRuntime");
        } catch (ClassNotFoundException e) {
        }
        if (c != null) {
            // A failing reflective call, such as a missing method, is reported but does not stop
            // the standard collection calls below.
            try {
                Object runtime = c.getMethod("getRuntime").invoke(null);
                c.getMethod("gcSoftReferences").invoke(runtime);
                c.getMethod("runFinalizationSync").invoke(runtime);
            } catch (Exception e) {
                e.printStackTrace();
                PrintHand.errorReporter.reportException(e);
            }
        }
        Runtime.getRuntime().gc();
        Runtime.getRuntime().runFinalization();
        try {
            // The two 100 ms pauses separate the collection requests; a failed sleep is only
            // printed.
            Thread.sleep(100);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        System.gc();
        try {
            Thread.sleep(100);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        System.gc();
    }

    /**
     * Reads the Dalvik runtime's count of externally allocated bytes and passes that same count to
     * trackExternalFree, so the runtime records all of it as freed. Skipped when VMRuntime is
     * missing; failures are only reported.
     */
    @SuppressWarnings("rawtypes")
    public static void releaseExternalMemory() {
        Class c = null;
        try {
            c = Class.forName("dalvik.system.VMRuntime");
        } catch (ClassNotFoundException e) {
        }
        if (c != null) {
            try {
                Object runtime = c.getMethod("getRuntime").invoke(null);
                Object externalBytes = c.getMethod("getExternalBytesAllocated").invoke(runtime);
                c.getMethod("trackExternalFree", long.class).invoke(runtime, externalBytes);
            } catch (Exception e) {
                e.printStackTrace();
                PrintHand.errorReporter.reportException(e);
            }
        }
    }

    /**
     * Background thread that checks the license for accountId. Its callback and resultHandler may
     * be null. Handler messages use what 0 for success and 1 for failure; after a processed server
     * response, arg1 carries the parsed code, or -1 if none was found.
     */
    public static class LicenseChecker extends Thread {

        /**
         * Mutable: an online result from an offline-activation check sets it to an empty string,
         * so the server request then sends an empty id.
         */
        private String accountId;
        private ISetLicenseCallback callback;
        private Handler resultHandler;

        public LicenseChecker(String accountId, ISetLicenseCallback callback,
                Handler resultHandler) {
            this.accountId = accountId;
            this.callback = callback;
            this.resultHandler = resultHandler;
        }

        /**
         * Applies offline-activation rules for one vendor preference key. When accountId matches
         * the stored offline transaction id (ignoring case) and the server is reachable, it stores
         * "online", drops premium and blanks accountId. When the server is unreachable, it stores
         * "offline", grants premium, reports OK and nulls both listeners. Any other account drops
         * premium and removes the key. The edits are committed at the end.
         */
        private void updatePreference(String vendor) {

            boolean hasConnection;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
            SharedPreferences.Editor editor = prefs.edit();
            // Network probe with a 3000 ms timeout; it blocks this thread.
            hasConnection = checkConnection(3000);
            if (PrintHand.getOfflineTransactionId().equalsIgnoreCase(accountId)) {
                if (hasConnection) {
                    editor.putString(vendor, "online");
                    clearPremium();
                    accountId = "";
                } else {
                    editor.putString(vendor, "offline");
                    PrintHand.setPremium(true);
                    Result result = Result.OK;
                    result.setType(ResultType.OK);
                    if (callback != null) {
                        try {
                            callback.finish(result);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    // With both nulled, the server step later in run sends no second report to
                    // these listeners.
                    callback = null;
                    if (resultHandler != null) {
                        // hasConnection is false on this path, so the handler receives message 0.
                        if (hasConnection) {
                            resultHandler.sendEmptyMessage(1);
                        } else {
                            resultHandler.sendEmptyMessage(0);
                        }
                    }
                    resultHandler = null;
                }
            } else {
                clearPremium();
                editor.remove(vendor);
            }
            editor.commit();
        }

        /**
         * The order matters: the callback's start is signalled first, then each applicable vendor
         * rule runs, then the server check. An offline grant early in the sequence silences later
         * steps by nulling the listeners. A failed start notification is logged and the check goes
         * on.
         */
        public void run() {

            if (callback != null) {
                try {
                    callback.start();
                } catch (RemoteException e) {
                    CrashReporter.logException(e);
                    e.printStackTrace();
                }
            }

            // Both vendor checks can apply. Each uses its own preference key, but they share
            // accountId, callback and resultHandler, so an offline grant by the first nulls the
            // listeners for the second.
            if (VendorCheck.isPrimaryOfflineVendor()) updatePreference(VendorCheck.primaryOfflineVendorKey);
            if (VendorCheck.isSecondaryOfflineVendor()) updatePreference(VendorCheck.secondaryOfflineVendorKey);

            // Device-range vendors follow the same online/offline rule, but compare the
            // transaction id case-sensitively and grant offline premium only to device ids whose
            // prefix falls in the accepted ranges.
            if (VendorCheck.isDeviceRangeVendor()) {
                boolean hasConnection = checkConnection(3000);

            	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
            	SharedPreferences.Editor editor = prefs.edit();
                if (PrintHand.getOfflineTransactionId().equals(accountId)) {
                    if(!hasConnection){
                        // Offline activation is granted only to device ids within these number ranges
                        String macPrefix = PrintHand.getDeviceIdentifier().substring(0, PrintHand.getDeviceIdentifier().indexOf("*"));
                        int prefixNumber = 0;
                    	try {
                        	// Non-digits are stripped and the rest is parsed. For example, prefix
                        	// "AB-1100" gives 1100, which lies inside 1055–1223, so premium is
                        	// granted. No digits, or a number too large for int, leaves 0, which
                        	// matches no range.
                        	prefixNumber = Integer.parseInt(macPrefix.replaceAll("[\\D]", ""));
						} catch (NumberFormatException e) {
						} 
                    	boolean matchFound = false;
                        for (int i = 1055 ; i <= 1223; i++){
                        	if(prefixNumber == i) matchFound = true;
                        }
                        for (int i = 2337 ; i <= 2586; i++){
                        	if(prefixNumber == i) matchFound = true;
                        }
                        for (int i = 2337 ; i <= 2586; i++){
                        	if(prefixNumber == i) matchFound = true;
                        }
                        for (int i = 2607 ; i <= 3056; i++){
                        	if(prefixNumber == i) matchFound = true;
                        }
                        if(prefixNumber == 208) matchFound = true;
                        if(prefixNumber == 4521) matchFound = true;
                        
                        // Premium and the "offline" preference are set only on a match; otherwise
                        // nothing is stored for this key and premium is left as it was.
                        if (matchFound){
                            PrintHand.setPremium(true);
                        	editor.putString(VendorCheck.deviceRangeVendorKey, "offline");
                        }
                        // The callback is told OK even without a match; only the handler tells
                        // them apart, with 0 for a match and 1 otherwise.
                        Result result = Result.OK;
	                    result.setType(ResultType.OK);
	                    if (callback != null) {
	                        try {
	                            callback.finish(result);
	                        } catch (RemoteException e) {
	                            e.printStackTrace();
	                        }
	                    }
	                    callback = null;
	                    if (resultHandler != null) {
	                        if (!hasConnection && matchFound) {
	                            resultHandler.sendEmptyMessage(0);
	                        } else {
	                            resultHandler.sendEmptyMessage(1);
	                        }
	                    }
	                    resultHandler = null;
                    }else{
                    	// Server reachable: record "online", drop premium and blank accountId
                    	// before the server request.
                    	editor.putString(VendorCheck.deviceRangeVendorKey, "online");
                        clearPremium();
                        accountId = "";
                    }
                }else{
                	clearPremium();
                    editor.remove(VendorCheck.deviceRangeVendorKey);
                }
                editor.commit();
            }

            // Posts the account and device details with a 15 s timeout. The base URL comes from
            // the PrinterManager.SERVER_SETTING system property, or the default shown.
            Request request = Request.create(PrintHand.getContext());
            request.setTimeout(15000);
            try {
                request.addFormParam("id", accountId);
                request.addFormParam("devId", PrintHand.getDeviceIdentifier());
                request.addFormParam("company", PrintHand.getCampaignId());
                request.addFormParam("mac", PrintHand.getMacAddress());
                // serverCheck tells the callback that the network step is starting, once the form
                // has been built.
                if (callback != null) {
                    try {
                        callback.serverCheck();
                    } catch (RemoteException e) {
                        CrashReporter.logException(e);
                        e.printStackTrace();
                    }
                }
                request.post(System.getProperty(PrinterManager.SERVER_SETTING, "https://licensing.example") + "/php/GetLicense.php");
                request.logResponse();
                // The body is read only on a successful response; otherwise result stays empty and
                // parses to -1 below.
                String result = "";
                if (request.isSuccessful()) {
                    result = request.readBody();
                }
                int res = -1;
                // The first optionally signed integer anywhere in the body is taken as the code.
                // "status 0" gives 0, "err -2 x" gives -2, and a body with no digits gives -1.
                // Only 0 counts as licensed.
                Pattern p = Pattern.compile("-?\\d+");
                Matcher m = p.matcher(result);
                if (m.find()) {
                    res = Integer.parseInt(m.group());
                } 
                if (callback != null) {
                    try {
                        Result answer;
                        if (res == 0) {
                            answer = Result.OK;
                            ResultType type = ResultType.OK;
                            answer.setType(type);
                        } else {
                            // A failure passes the whole raw body as its message.
                            answer = Result.LICENSE_ERROR;
                            ResultType type = ResultType.ERROR_LICENSE_CHECK;
                            type.setMessage(result);
                            answer.setType(type);
                        }
                        callback.finish(answer);
                    } catch (RemoteException e) {
                        // If finish throws RemoteException, it is called once more with the HTTP
                        // response code as message; a second failure escapes to the outer catch
                        // below.
                        Result answer = Result.LICENSE_ERROR;
                        ResultType type = ResultType.ERROR_LICENSE_CHECK;
                        type.setMessage(String.valueOf(request.getResponseCode()));
                        answer.setType(type);
                        callback.finish(answer);
                        CrashReporter.logException(e);
                        e.printStackTrace();
                    }
                }
                if (res == 0) {
                    if (resultHandler != null) {
                        resultHandler.sendEmptyMessage(0);
                    }
                } else {
                    // A failure carries the parsed code in arg1, so a handler can tell -1 (no code
                    // found) from codes sent by the server.
                    Message msg = new Message();
                    msg.what = 1;
                    msg.arg1 = res;
                    if (resultHandler != null) {
                        resultHandler.sendMessage(msg);
                    }
                }
            } catch (Exception e) {
                // Any exception in the request path reports failure with what 1 and arg1 0, and
                // finishes the callback with an empty message.
                e.printStackTrace();
                CrashReporter.logException(e);
                Message msg = new Message();
                msg.what = 1;
                if (resultHandler != null) {
                    resultHandler.sendMessage(msg);
                }
                if (callback != null) {
                    Result result = Result.LICENSE_ERROR;
                    ResultType type = ResultType.ERROR_LICENSE_CHECK;
                    type.setMessage("");
                    result.setType(type);
                    try {
                        callback.finish(result);
                    } catch (RemoteException ex) {
                        ex.printStackTrace();
                    }
                }
            } finally {
                // Releases the connection on success and on failure.
                if (request != null) request.disconnect();
            }
        }

        /**
         * Turns premium off and removes the per-package "premium" preference key, committing at
         * once.
         */
        private void clearPremium() {
            PrintHand.setPremium(false);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("premium" + PrintHand.getContext().getPackageName());
            editor.commit();
        }

        // Reports no connection only when the test request fails with an I/O error
        private boolean checkConnection(int time) {
            Request request = null;
            try {
                request = Request.create(PrintHand.getContext());
                request.setTimeout(time);
                request.setUserAgent("Test");
                request.addHeader("Connection","close");
				// GETs the server base URL; reaching the return counts as connected. An exception
				// counts as no connection, except MalformedURLException, which counts as
				// connected.
				request.get(System.getProperty(PrinterManager.SERVER_SETTING, "https://licensing.example"));
                request.logResponse();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                if (e instanceof MalformedURLException) return true;
            } finally {
                if (request != null) request.disconnect();
            }
            return false;
        }
    }
}
