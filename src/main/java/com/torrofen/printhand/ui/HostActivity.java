/*
 * Provides the shared base for the app's screens, covering the action bar menu, progress and error
 * dialogs, library-pack installation and background device registration. onCreate applies
 * fullscreen and theme settings and may open ActivitySplash for result. It also hooks
 * printServiceListener into the print service manager so a welcome text can be shown when the
 * service is ready. onStart, onResume and onStop apply managed restrictions, report the install
 * campaign once per edition and start registration with the notification server, which posts
 * device data as XML from a worker thread. One busy dialog and one canceling dialog are held in
 * fields and reused by every progress method; the Cancel buttons set cancelRequested or
 * jobCancelled, or call cancelProcessing. downloadLibPack takes a bundled asset when one exists,
 * otherwise fetches the zip from a list of servers with retries, and streams it through
 * ProgressInputStream into extractLibPack.
 */
package com.torrofen.printhand.ui;

import com.torrofen.printservice.Result;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.FileUtils;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.AppState;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.billing.BillingHelper;
import com.torrofen.printhand.services.ScanAvailability;
import com.torrofen.printhand.ui.dialog.BannerAdDialog;
import com.torrofen.printhand.ui.dialog.ConfirmDialog;
import com.torrofen.printhand.ui.dialog.PrintSuccessDialog;
import com.torrofen.printhand.ui.dialog.TroubleshootingDialog;
import com.torrofen.printhand.ui.dialog.TryAgainDialog;
import com.torrofen.printhand.util.ActionBarHelper;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.VendorCheck;
import com.torrofen.printhandutils.IntentHelper;
import com.torrofen.printhandutils.LocaleHelper;
import com.torrofen.printhandutils.XmlUtils;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.ReadyCallback;
import com.torrofen.printservice.security.Request;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.NodeList;

/**
 * Abstract; subclasses override the empty hooks cancelProcessing and onPrinterReady and read the
 * public and protected flags below.
 */
public abstract class HostActivity extends BaseActivity {
    
    /**
     * Shared by every instance because it is static. runBilling and onActivityResult create it
     * lazily, and onActivityResult sets it back to null after handling a purchase result, so the
     * next runBilling call builds a fresh helper.
     */
    public static BillingHelper billingHelper;
    
    /**
     * Default shared preferences, filled lazily by onConfigurationChanged and reassigned by
     * showPrintSuccess and the success-counter helpers.
     */
    private SharedPreferences prefs;
    /**
     * The one progress dialog on screen at a time. Every show method dismisses the previous one
     * before replacing it. While it is null, the message-update methods such as
     * showProgressPercent do nothing.
     */
    private AlertDialog busyDialog;
    /**
     * The "canceling" dialog, built together with each cancellable busy dialog and shown by its
     * Cancel button. It stays up until dismissDialogs closes it.
     */
    private ProgressDialog cancelDialog;
    
    public String currentTab = "overview";

    // Read by ActionBarHelper: the help page of this screen, the printer bar and the menu.
    public String helpPage;
    public boolean printerBarEnabled;
    public boolean menuDisabled;
    protected boolean useHomeButton;
    protected boolean mainScreen;
    protected boolean cloudScreen;
    // Read by the options screens: no rebuild while paused or while refreshing is turned off.
    public boolean paused;
    public boolean optionsRefreshDisabled;
    
    public boolean hasPendingJob;
    
    public boolean hasPendingScan;
    
    /**
     * Selects the scan wording in the progress messages and the scanning variant of the success
     * dialog. onCreate resets it to false.
     */
    protected boolean scanMode;
    /**
     * Set to true when onCreate has launched ActivitySplash with request code 89.
     */
    protected boolean splashStarted;
    
    /**
     * The bundle passed to onCreate; null on a first launch and non-null when the activity is
     * recreated.
     */
    protected Bundle savedState;
    /**
     * Set to true by the Cancel button of showCancellableProgress in modes 0 and 3, and reset to
     * false whenever such a dialog is built.
     */
    protected boolean cancelRequested;
    /**
     * Set to true by the Cancel button in mode 2 of showCancellableProgress. Both showBusyDialog
     * and mode 2 reset it to false.
     */
    protected boolean jobCancelled;
    
    /**
     * Set to DEFAULT in onCreate and handed out by getContextType.
     */
    protected ContextType contextType;
    
    /**
     * Servers tried in this order by downloadLibPack; each entry is a base URL that the zip file
     * name is appended to. A value in the system property printservice.libpacks replaces the whole
     * list.
     */
    public static final String[] libPackUrls = new String[] {
        "https://www.libpacks.example/android/libpacks/",
        "https://www.libpacks-mirror.example/android/libpacks/"
    };

    /**
     * Created while the instance is constructed, before onCreate runs. It builds and handles the
     * options menu and refreshes the printer information shown in the bar.
     */
    final ActionBarHelper menuHelper = ActionBarHelper.create(this);
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first so the window exists before the fullscreen flags and theme are
        // applied below.
        super.onCreate(savedInstanceState);
        
        savedState = savedInstanceState;
        scanMode = false;
        
        // requestWindowFeature has to run before any content view is set, so the fullscreen build
        // switches off the title bar here at the very start of creation.
        if (VendorCheck.isFullscreenBuild()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        SharedPreferences sp = PreferenceManager
        		.getDefaultSharedPreferences(this);
        // A stored true value suppresses the "set up a printer" prompt on later launches.
        boolean dontAsk = sp.getBoolean("DontAskSetupPrinter",
        		false);
        // When the vendor check forces the prompt, the stored flag is cleared and committed, so
        // the no-printer branch below can open the splash even if the user chose not to be asked.
        if (VendorCheck.isSetupPromptForced()) {
        	SharedPreferences.Editor editor = sp.edit();
        	editor.putBoolean("DontAskSetupPrinter", false);
        	editor.commit();
        	dontAsk = false;
        }
        
        // Apply theme
        setTheme(PrintHand.theme == 1 ? R.style.Theme_PrintHandBlack : R.style.Theme_PrintHand);
            
        splashStarted = false;
        
        // default ContextType
        contextType = ContextType.DEFAULT;
        
        // get intent
        Intent intent = getIntent();
            
        // A null image cache always opens ActivitySplash. Otherwise the splash opens only on a
        // fresh MAIN launch with no saved state, no connected or recent printer, and the prompt
        // not suppressed. Both cases use request code 89, which onActivityResult here does not
        // handle.
        if (PrintHand.imageCache == null) {
            splashStarted = true;
            startActivityForResult(new Intent(this, ActivitySplash.class), 89);
        } 
        // no printer configured yet
        else if (PrintHand.printServiceManager.getConnectedPrinter() == null 
                && PrintHand.printServiceManager.getRecentPrinters().size() == 0
                && (savedInstanceState == null) && !dontAsk
                && ("android.intent.action.MAIN".equals(intent.getAction())))
        {
            splashStarted = true;
            startActivityForResult(new Intent(this, ActivitySplash.class), 89);
        }
        
        // Registers printServiceListener so onReady can show the stored welcome text once the
        // service is ready.
        if (PrintHand.printServiceManager != null) 
            PrintHand.printServiceManager.setReadyCallback(printServiceListener);
    }

    /**
     * Static and volatile, so one value is seen by every instance and thread. It is set by initGcm
     * or registerGcmAsync, and onResume only calls initGcm while it is still null.
     */
    private static volatile com.google.android.gms.a.b gcmInstance;
    /**
     * Creates the shared helper on first use and runs it; later calls reuse the same helper until
     * onActivityResult clears it.
     */
    public void runBilling() {
        if (billingHelper == null) {
            billingHelper = new BillingHelper(this);
        }
        billingHelper.run();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 10001 carries the in-app purchase result. The block locks on the class
        // because billingHelper is static and shared by all instances. The helper is dropped after
        // handling so no result is processed twice by a stale helper.
        if (requestCode == 10001) {
            // result from in app purchase dialog
            synchronized (HostActivity.class) {
                if (billingHelper == null) {
                    billingHelper = new BillingHelper(this);
                }
                billingHelper.handleActivityResult(requestCode, 
                        resultCode, data);
                billingHelper = null;
            }
        }
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Lets the app-wide state release what it can when the system reports low memory.
        AppState.collectGarbage();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Applies the stored "locale" preference again before the base class handles the new
        // configuration, so a system change keeps the language the user chose. Afterwards the
        // printer bar is refreshed in that language.
        if (prefs == null) {
            prefs = PreferenceManager
                    .getDefaultSharedPreferences(this);
        }

        String lang = prefs.getString("locale", null);
        if (lang != null) {
            PrintHand.setLocale(lang);
        }

        super.onConfigurationChanged(newConfig);
        menuHelper.updatePrinterInfo();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Read by the options screens, which skip rebuilding while paused; onResume clears it
        // again.
        paused = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The helper gets the first chance, and the base class is asked only when the helper
        // returns false. The same order applies to item selection below.
        return menuHelper.createOptionsMenu(menu) || super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return menuHelper.handleMenuItem(item) || super.onOptionsItemSelected(item);
    }
    
    public ActionBarHelper getMenuHelper() {
        return menuHelper;
    }

    /**
     * Reports the install campaign once per edition (free or premium)
     */
    private void reportCampaign() {
        // The edition counts as premium when either PrintHand.isPremium() is true or the package
        // name ends in ".premium"; otherwise it is "free".
        String type = (PrintHand.isPremium() || getPackageName().endsWith(".premium")) ? "premium" : "free";
        
        // The preference key is "campaign_free" or "campaign_premium". Once a value is stored
        // under it, that edition is never reported again. Vendor builds with reporting disabled
        // skip the report entirely.
        if (!VendorCheck.isCampaignReportingDisabled() && PreferenceManager.getDefaultSharedPreferences(this).  
                getString("campaign_" + type, null) == null) {
            String campaign = PrintHand.getCampaignId();
            String abi = PrintHand.getCpuAbi();
            String crt = getCertificateKey();
            Hashtable<String, String> ht = new Hashtable<String, String>();
            ht.put("cpu_abi", abi);
            ht.put("certname", crt);
            // Event name example: campaign "abc" on the free edition gives "version_free_abc", and
            // an empty campaign gives just "version_free". The CPU ABI and the certificate key are
            // attached as parameters.
            com.c.a.a_2.a(
                    "version_" + type + (campaign.length() > 0 ? "_" + campaign : ""), 
                    ht);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).
                    edit();
            // The campaign id is stored even when it is an empty string. That is still non-null,
            // so the edition counts as reported.
            editor.putString("campaign_" + type, campaign);
            editor.commit();
        }
    }

    /**
     * Returns the toString of the public key from the first signing certificate, and "" when there
     * are no signatures or any step throws. Both reportCampaign and isCracked depend on this text.
     */
    private String getCertificateKey() {
        try {
            PackageManager pm = getPackageManager();
            String app = this.getPackageName();
            
            PackageInfo pi;
            int flags = PackageManager.GET_SIGNATURES;
            
            pi = pm.getPackageInfo(app, flags);
            
            // public key of the signing certificate
            if (pi != null && pi.signatures != null && pi.signatures.length > 0) {
                byte[] cert = pi.signatures[0].toByteArray();
                InputStream input = new ByteArrayInputStream(cert);
                // The signature bytes are an encoded X.509 certificate, which the factory parses
                // to reach the public key.
                CertificateFactory cf = CertificateFactory.getInstance("X509");
                X509Certificate c = (X509Certificate) cf.generateCertificate(input);
                
                return c.getPublicKey().toString();
            }
            
        } catch (Exception e) { 
            e.printStackTrace();
            CrashReporter.logException(e);
        }
        return "";
    }
    
    /**
     * Skipped for one campaign id. Otherwise the device data is posted from a new thread, because
     * Android forbids network calls on the main thread.
     */
    private void registerGcmDevice() {
        // no GCM registration for the samsungapps build
        if (PrintHand.getCampaignId().equals("samsungapps")) 
            return;
        
        final Context context = this;
        new Thread() {
            public void run() {
                Request request = Request.create(context);
                request.setTimeout(15000);
                try {
                    // The server base comes from the system property named by
                    // PrinterManager.SERVER_SETTING, with a fallback default, and the registration
                    // script path is appended to it.
                    String apiUrl = System.getProperty(PrinterManager.SERVER_SETTING, "http://gcm.example") + "/php/gcm/SetDevice.php";
                    String marketName = PrintHand.getCampaignId();
                    
                    boolean isPremiumApp = PrintHand.isPremium();
                    boolean isCrackedApp = isCracked();
                    
                    // The XML body sends the device identifier in both id and dev_id. reg_id comes
                    // from getRegistrationId, which is "" when nothing is stored or the stored id
                    // was invalidated. The premium, cracked and debug flags are sent as 1 or 0.
                    String xml = "<data xmlns=\"\"><id>" + PrintHand.getDeviceIdentifier() + "</id><dev_id>" + PrintHand.getDeviceIdentifier() + "</dev_id><reg_id>" + getRegistrationId(PrintHand.getContext()) + "</reg_id><premium>" + (isPremiumApp ? "1" : "0") + "</premium><cracked>" + (isCrackedApp ? "1" : "0") + "</cracked><company>" + marketName + "</company><dev>" + (PrintHand.debugBuild ? "1" : "0") + "</dev></data>";
                    request.setRequestBytes(xml.getBytes());
                    request.post(apiUrl);
                    
                    request.logResponse();
                    if (request.isSuccessful()) {
                        String response = request.readBody().toString();
                        // Newlines and tabs are removed before parsing so the indentation of the
                        // response does not become text nodes among the children searched below.
                        response = response.replace("\n", "");
                        response = response.replace("\t", "");
                        InputStream xmlr = new ByteArrayInputStream(response.getBytes("UTF-8"));
                        // Walks the document's top-level children looking for a "response"
                        // element, then scans its children. An "error" child ends the thread
                        // without marking anything, and a "result" child marks success.
                        NodeList list = XmlUtils.parse(xmlr).getChildNodes();
                        for (int i = 0; i < list.getLength(); i++) {
                            if (list.item(i).getNodeName().equals("response")) {
                                NodeList plist = list.item(i).getChildNodes();
                                for (int j = 0; j < plist.getLength(); j++) {
                                    if (plist.item(j).getNodeName().equals("error")) {
                                        
                                        return;
                                    }
                                    if (plist.item(j).getNodeName().equals("result")) {
                                        // HostActivity.this is needed because inside the anonymous
                                        // Thread a plain this would be the thread. The stored
                                        // "sendGcm" value makes initGcm skip registration on later
                                        // resumes.
                                        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(HostActivity.this).edit();
                                        editor.putString("sendGcm", "sendGcm");
                                        editor.commit();
                                        return;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    PrinterManager.reportError(e);
                } finally {
                    // Runs on every exit path, including the early returns inside the loop, so the
                    // connection is always closed.
                    if (request != null) request.disconnect();
                }
            }
        }.start();
    }

    /**
     * Returns true when the signing key text contains none of the three listed fragments. An empty
     * key from a failed lookup therefore counts as true. getCertificateKey may be called up to
     * three times here.
     */
    private boolean isCracked() {
        return !(getCertificateKey().contains("831a18a4266aa7c8d4a94b44e8b1faae3a4611985f6af707b93e61e5b0553c6bc43b067f993f8ee31b304fb7d6411b7a7daa86") || 
        		getCertificateKey().contains("8009fa18c87d2f3b18d788114b9b0015d3a97919cd61e7b2dbc") || 
        		getCertificateKey().contains("a5f59d7400aa734502b322ab6ef36bee831bedba0aa1f66be4"));
    }

    /**
     * Passed to gcmInstance.a in registerGcmAsync and also used as the lock in onResume. A string
     * literal is interned, so every instance locks the same object.
     */
    private String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Keys inside the private "GCM" preferences file: the id, the version code it was obtained
     * under, and the premium status at that time.
     */
    private String PROPERTY_REG_ID = "registration_id";
    private String PROPERTY_APP_VERSION = "appVersion";
    private String PROPERTY_WAS_PREMIUM = "wasPremium";
    /**
     * The last id read back by initGcm or obtained by registerGcmAsync.
     */
    private String registrationId;

    /**
     * Synchronized so two calls on one instance cannot start registration twice at once. It
     * returns early for two campaign ids. Reading the stored id also clears "sendGcm" if the app
     * version or premium status changed. A new instance is created and registered only while
     * "sendGcm" is absent and the availability check passes.
     */
    private synchronized void initGcm() {
        if (PrintHand.getCampaignId().equals("samsungapps") || 
            PrintHand.getCampaignId().equals("knox")) {
            return;
        }
        registrationId = getRegistrationId(PrintHand.getContext());
        if (PreferenceManager.getDefaultSharedPreferences(this).
                getString("sendGcm", null) == null && isPlayServicesAvailable()) {
            gcmInstance = com.google.android.gms.a.b.a(this);
            registerGcmAsync();
        }
    }
    
    private boolean isPlayServicesAvailable() {
        // Needs Gingerbread or later. The result is true only when the library call returns 0; any
        // exception is logged and treated as unavailable.
        if (!DeviceUtils.isGingerbreadOrLater()) return false;
        try {
            return (com.google.android.gms.common.a_2.a(this) == 0);
        } catch (Exception e) {
            CrashReporter.logException(e);
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Saves the version code and premium status next to the id, so getRegistrationId can later
     * tell whether either has changed since registration.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGcmPrefs();
        int appVersion = getAppVersion(context);
        android.content.SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.putBoolean(PROPERTY_WAS_PREMIUM, PrintHand.isPremium());
        editor.commit();
    }
    
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPrefs();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        // No stored id returns "" at once and leaves "sendGcm" untouched.
        if (registrationId.equals("")) return "";
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            // Removing "sendGcm" makes the next initGcm register again. For example, id stored
            // under version 40 with the app now at 41 returns "" and clears the flag.
            PreferenceManager.getDefaultSharedPreferences(this).edit().remove("sendGcm").commit();
            return "";
        } else {
            // A missing premium entry defaults to the current status and so never counts as a
            // change; a real flip between free and premium clears the flag just like a version
            // change.
            boolean registeredStatus = prefs.getBoolean(PROPERTY_WAS_PREMIUM, PrintHand.isPremium());
            boolean currentStatus = PrintHand.isPremium();
            if (registeredStatus != currentStatus) {
                PreferenceManager.getDefaultSharedPreferences(this).edit().remove("sendGcm").commit();
                return "";
            }
            // Device is already registered on GCM
            return registrationId;
        }
    }
    
    private void registerGcmAsync() {
        // Runs the blocking library call on a background thread. If gcmInstance is still null it
        // is created first, the id from gcmInstance.a(SENDER_ID) is stored, and then
        // registerDevice posts it. An IOException is only logged, leaving "sendGcm" unset so a
        // later resume tries again.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcmInstance == null) {
                        gcmInstance = com.google.android.gms.a.b.a(HostActivity.this);
                    }

                    registrationId = gcmInstance.a(SENDER_ID);
                    storeRegistrationId(PrintHand.getContext(), registrationId);
                    registerDevice();
                } catch (IOException ex) {
                    CrashReporter.logException(ex);
                }
                return msg;
            }
        }.execute(null, null, null);
    }

    /**
     * Reads this package's versionCode. A missing package is rethrown unchecked, because the app's
     * own package is expected to always resolve.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    /**
     * A separate private preferences file, "GCM", opened through the application context from
     * PrintHand rather than this activity.
     */
    private SharedPreferences getGcmPrefs() {
        return PrintHand.getContext().getSharedPreferences("GCM", Context.MODE_PRIVATE);
    }
        
    private void registerDevice() {
        // Starts the posting thread; its success writes "sendGcm", which stops initGcm from
        // registering again.
        registerGcmDevice();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared first so the options screens can rebuild again, then the printer bar is
        // refreshed in case the printer changed while the activity was away.
        paused = false;
        menuHelper.updatePrinterInfo();
        
        reportCampaign();
        
        // Registration only runs for packages whose name does not end in "premium", or when
        // isCracked returns true, and only while no instance exists yet. The lock is the interned
        // SENDER_ID string, shared by all instances.
        synchronized (SENDER_ID) {
            if (!PrintHand.getContext().getPackageName().endsWith("premium") || isCracked()) {
                if (gcmInstance == null) {
                    initGcm();
                }
            }
        }
    }
    
    /**
     * If restricted settings applied from MDM, apply them.
     */
    private void applyManagedRestrictions() {
        // Copies every managed restriction into PrintHand's restrictions preferences.
        // Bundle.getBoolean returns false for a missing key, so any restriction the device policy
        // does not set is written as false.
        RestrictionsManager restrictionsManager = (RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();
        SharedPreferences.Editor edit = PrintHand.getRestrictionsPrefs().edit();

        // Override with local preferences
        edit.putBoolean("sourceImages", appRestrictions.getBoolean("sourceImages"));
        edit.putBoolean("sourceFiles", appRestrictions.getBoolean("sourceFiles"));
        edit.putBoolean("sourceWeb", appRestrictions.getBoolean("sourceWeb"));
        edit.putBoolean("sourceDrive", appRestrictions.getBoolean("sourceDrive"));
        edit.putBoolean("sourceMessages", appRestrictions.getBoolean("sourceMessages"));
        edit.putBoolean("sourceGmail", appRestrictions.getBoolean("sourceGmail"));
        edit.putBoolean("sourceMail", appRestrictions.getBoolean("sourceMail"));
        edit.putBoolean("sourceContacts", appRestrictions.getBoolean("sourceContacts"));
        edit.putBoolean("sourceCalendar", appRestrictions.getBoolean("sourceCalendar"));
        edit.putBoolean("sourceCallLog", appRestrictions.getBoolean("sourceCallLog"));
        edit.putBoolean("sourceFacebook", appRestrictions.getBoolean("sourceFacebook"));
        edit.putBoolean("sourceBox", appRestrictions.getBoolean("sourceBox"));
        edit.putBoolean("sourceDropbox", appRestrictions.getBoolean("sourceDropbox"));
        edit.putBoolean("sourceSugarSync", appRestrictions.getBoolean("sourceSugarSync"));
        edit.putBoolean("sourceOneDrive", appRestrictions.getBoolean("sourceOneDrive"));
        edit.putBoolean("sourceEvernote", appRestrictions.getBoolean("sourceEvernote"));
        edit.putBoolean("sourceAdobe", appRestrictions.getBoolean("sourceAdobe"));
        edit.putBoolean("sourceScan", appRestrictions.getBoolean("sourceScan"));
        // The value is stored under "printersWiFI" with a capital I, while the restriction read is
        // "printersWiFi". Code that reads this preference has to use the stored spelling.
        edit.putBoolean("printersWiFI", appRestrictions.getBoolean("printersWiFi"));
        edit.putBoolean("printersBluetooth", appRestrictions.getBoolean("printersBluetooth"));
        edit.putBoolean("printersWiFiDirect", appRestrictions.getBoolean("printersWiFiDirect"));
        edit.putBoolean("printersUSB", appRestrictions.getBoolean("printersUSB"));
        edit.putBoolean("printersSMB", appRestrictions.getBoolean("printersSMB"));
        edit.putBoolean("printersCloudprint", appRestrictions.getBoolean("printersCloudprint"));
        edit.putBoolean("printersBusiness", appRestrictions.getBoolean("printersBusiness"));
        edit.putBoolean("printersScan", appRestrictions.getBoolean("printersScan"));
        // commit writes synchronously, so the new values are in place before this method returns.
        edit.commit();
    }

    @Override
    protected void onDestroy() {
        // Dialogs are dismissed before the base teardown so no dialog window outlives its
        // activity.
        dismissDialogs();
        super.onDestroy();
    }

    /**
     * Empty hook called by the Cancel button in mode 1 of showCancellableProgress; subclasses
     * override it to stop their own work.
     */
    protected void cancelProcessing() {
    }

    IntentFilter restrictionsFilter;
    
    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with the com.c.a.a_2.a(this) call in onStop, keyed by PrintHand.getApiKey().
        com.c.a.a_2.b(this, 
                PrintHand.getApiKey());
        // RestrictionsManager exists only from Lollipop on. The restrictions are applied once,
        // then the receiver keeps them current while the activity is started.
        if (DeviceUtils.isLollipopOrLater()) {
            applyManagedRestrictions();
            restrictionsFilter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
            registerReceiver(restrictionsReceiver, restrictionsFilter);
        }
    }

    /**
     * Re-reads all restrictions whenever the system broadcasts that the application restrictions
     * changed.
     */
    BroadcastReceiver restrictionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            applyManagedRestrictions();
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        com.c.a.a_2.a(this);
        
        // the receiver is only registered on Lollipop and later
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered. On older systems that exception is expected and swallowed.
            unregisterReceiver(restrictionsReceiver);
        } catch (IllegalArgumentException e) { }

    }

    /**
     * Shows the print result dialog, offering a rating prompt when it is due
     */
    public void showPrintSuccess(boolean cancelled, int pagesPrinted, int pagesTotal) {
        // Decides whether the rating prompt is offered, then shows the success dialog unless the
        // user turned it off and nothing else requires it.
        boolean showRatePrompt = false;
        
        prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());

        int successCount = getPrintSuccessCount();
        
        // Success means not cancelled and every page printed; for example, 3 of 3 counts while 2
        // of 3 does not. The counter is raised and stored before the checks, so with 3 earlier
        // successes this one becomes 4 and passes the "> 3" test.
        boolean success = (!cancelled) && (pagesPrinted == pagesTotal);
        
        if (success) {
            setPrintSuccessCount(++successCount);
        }
        
        boolean vendingFound = false;
        try {
            // The rating prompt needs the com.android.vending package. NameNotFoundException means
            // it is absent and is silently ignored, and any other failure is logged.
            getPackageManager().getApplicationInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
            vendingFound = true;
        } catch (PackageManager.NameNotFoundException e) {

        } catch (Exception e) {
            CrashReporter.logException(e);
            e.printStackTrace();
        }
        
        if (vendingFound) {
            // isRateDue runs first in this condition and updates its timestamp as a side effect on
            // every call where the package is present. The prompt also needs this to be a success,
            // more than 3 successes, no "dontshowrate", and either an empty campaign or one of the
            // two partner campaigns.
            if (isRateDue() && success && successCount > 3 && prefs.getBoolean("dontshowrate", false) == false
                    && (PrintHand.getCampaignId().equals("") || PrintHand.isPartnerCampaign || PrintHand.isSecondPartnerCampaign)) {
                showRatePrompt = true;
            }
        } else {
            showRatePrompt = false;
        }

        boolean dontShowSuccessDialog = prefs.getBoolean("dontshowprintsuccess", false);
        // A cancelled job or a due rating prompt always shows the dialog; otherwise it is shown
        // unless "dontshowprintsuccess" is set.
        if (cancelled || showRatePrompt || !dontShowSuccessDialog){

	        // In scan mode the scanning variant is shown. A failing show, for example after the
	        // activity state has been saved, is only logged.
	        try {
	            (scanMode ? 
	  	               PrintSuccessDialog.newInstanceWithScanning(showRatePrompt, cancelled, pagesPrinted, pagesTotal, true) :
	            	   PrintSuccessDialog.newInstance(showRatePrompt, cancelled, pagesPrinted, pagesTotal))
	                    .show(getSupportFragmentManager(), "DialogFragmentPrintSuccess");
	         }
	         catch (Exception e) {
	               e.printStackTrace();
	               CrashReporter.logException(e);
	         }
        }

    }

    /**
     * Stores the success count under "psc" in the default preferences; it is read back by
     * getPrintSuccessCount with 0 as the default.
     */
    private void setPrintSuccessCount(int count) {
        prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        android.content.SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("psc", count);
        editor.commit();
    }

    private int getPrintSuccessCount() {
        prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        return prefs.getInt("psc", 0);
    }

    /**
     * Method check is time for show rate dialog
     */
    private boolean isRateDue() {
        boolean isRateDue = false;
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        // A missing "time" defaults to now, so the first call sees a 0-second gap, stores the
        // current time and returns false, which starts the clock.
        long time = prefs.getLong("time", System.currentTimeMillis());
        
        long timeNow = System.currentTimeMillis();
        // A gap under 10 minutes moves the stored time forward to now. Gaps between 10 minutes and
        // 24 hours change nothing and return false. Only a gap over 24 hours returns true, and
        // that leaves the time in place. Example: stored at T, call at T+5 min stores T+5 min; a
        // call 25 hours after that returns true.
        if ((timeNow - time) / 1000 < 10 * 60) { // 10 minutes
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("time", timeNow);
            editor.commit();
        } else {
            if (((timeNow - time) / 1000) > (24 * 60 * 60)) // 24 hours
            {
                isRateDue = true;
            }
        }
        return isRateDue;
    }

    /**
     * Updates only an existing busy dialog, choosing the start or finish text in scan or print
     * wording.
     */
    public void showJobStatus(boolean isStart) {
        if (busyDialog != null ) {
            if (scanMode)
            	busyDialog.setMessage(String.format(getResources().getString(isStart ? R.string.label_scanjob_start : R.string.label_scanjob_finish)));
            else
                busyDialog.setMessage(String.format(getResources().getString(isStart ? R.string.label_printjob_start : R.string.label_printjob_finish)));
        }
    }

    /**
     * The print wording formats in pageNumber; the scan wording has no number.
     */
    public void showPagePrepare(int pageNumber) {
        if (busyDialog != null ) {
            if (scanMode)
            	 busyDialog.setMessage(String.format(getResources().getString(R.string.label_scan_page)));	
            else 
		busyDialog.setMessage(String.format(getResources().getString(R.string.label_prepare_page), pageNumber));		
        }
    }

    /**
     * Example: item 2 of 5 fills both arguments of the print or scan format string.
     */
    public void showProcessingProgress(int itemCurrentNumber, int itemTotal) {
        if (busyDialog != null ) {
            if (scanMode)
	             busyDialog.setMessage(String.format(
	            		   getResources().getString(R.string.label_processing_progress_scan), 
	            		   itemCurrentNumber, itemTotal));
            else
            busyDialog.setMessage(String.format(getResources().getString(R.string.label_processing_progress_printing), itemCurrentNumber, itemTotal));
        }
    }

    /**
     * Called on the UI thread by ProgressInputStream with a value from 0 to 100; only an existing
     * busy dialog is updated.
     */
    public void showProgressPercent(int percent) {
        if (busyDialog != null ) {
            busyDialog.setMessage(String.format(getResources().getString(R.string.label_processing_progress), percent));
        }
    }

    public void dismissDialogs() {
        // If a dismiss throws, the remaining steps are skipped and the exception is only logged,
        // so a field may keep its old dialog.
        try {
            if (busyDialog != null) busyDialog.dismiss();
            busyDialog = null;
            if (cancelDialog != null) cancelDialog.dismiss();
            cancelDialog = null;
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    public void showProcessing() {
        // A plain progress dialog with the generic "processing" label and no Cancel button.
        showProgress(getResources().getString(R.string.label_processing));
    }

    public void showProgress(String message) {
        try {
            // The old dialog is replaced. If creating or showing the new one fails, the field is
            // set to null so later message updates are skipped.
            if (busyDialog != null) busyDialog.dismiss();
            busyDialog = ProgressDialog.show(HostActivity.this, null, message);
        } catch (Exception e) {
            CrashReporter.logException(e);
            busyDialog = null;
        }
    }
    
    /**
     * Callback for showBusyDialog; onCancel runs when the user presses Cancel.
     */
    public interface ActionCallback {
        public void onCancel();
    }
    /**
     * The two partner campaigns get a BannerAdDialog, other builds a plain progress dialog. Either
     * way the dialog is not cancelable, so Cancel is the only way out. The Cancel button first
     * runs callback.onCancel and then shows the canceling dialog. Unlike showCancellableProgress,
     * exceptions here are not caught.
     */
    public void showBusyDialog(final ActionCallback callback) {
        String text = getResources().getString(R.string.label_loading);
        if (busyDialog != null) busyDialog.dismiss();
        if (PrintHand.isPartnerCampaign || PrintHand.isSecondPartnerCampaign) {
            busyDialog = new BannerAdDialog(this);
            ((BannerAdDialog)busyDialog).updateBanner();
            busyDialog.setMessage(text);
            (busyDialog).setCancelable(false);
        } else {
            busyDialog = new ProgressDialog(this);
            busyDialog.setMessage(text);
            (busyDialog).setCancelable(false);
        }
        if (cancelDialog != null) cancelDialog.dismiss();
        cancelDialog = new ProgressDialog(this);
        cancelDialog.setMessage(getResources().getString(R.string.label_canceling));
        jobCancelled = false;
        busyDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onCancel();
                cancelDialog.show();
            }
        });
        busyDialog.show();
    }
    
    /**
     * cancelMode chooses what Cancel does. Modes 0 and 3 set cancelRequested, mode 1 calls
     * cancelProcessing, and mode 2 sets jobCancelled. Any other value adds no Cancel button,
     * leaving a dialog the user cannot close.
     */
    public void showCancellableProgress(String message, int cancelMode) {
        try {
            if (busyDialog != null) busyDialog.dismiss();
            if (PrintHand.isPartnerCampaign || PrintHand.isSecondPartnerCampaign) {
                busyDialog = new BannerAdDialog(this);
                ((BannerAdDialog)busyDialog).updateBanner();
                busyDialog.setMessage(message);
                (busyDialog).setCancelable(false);
            } else {
                busyDialog = new ProgressDialog(this);
                busyDialog.setMessage(message);
                (busyDialog).setCancelable(false);
            }
            if (cancelDialog != null) cancelDialog.dismiss();
            cancelDialog = new ProgressDialog(this);
            cancelDialog.setMessage(getResources().getString(R.string.label_canceling));
            switch (cancelMode) {
                case 0:
                case 3:
                    cancelRequested = false;
                    busyDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) {
                            cancelRequested = true;
                            cancelDialog.show();
                            // On a preview screen the preview itself is also told to stop, in
                            // addition to setting the flag.
                            if (HostActivity.this instanceof ActivityPreviewV2) {
                                ((ActivityPreviewV2)HostActivity.this).getPreview().cancel();
                            }
                        }
                    });
                break;
                case 1:
                    busyDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) {
                            cancelDialog.show();
                            cancelProcessing();
                        }
                    });
                break;
                case 2:
                    jobCancelled = false;
                    busyDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) {
                            jobCancelled = true;
                            cancelDialog.show();
                        }
                    });
                break;
            }
            busyDialog.show();
        } catch (Exception e) {
            // On failure both fields are set to null so later updates and dismissals skip the
            // half-built dialogs.
            CrashReporter.logException(e);
            cancelDialog = null;
            busyDialog = null;
        }
    }

    /**
     * Each error method builds two text pairs. The first comes from the current resources and is
     * shown in the alert; the second, from LocaleHelper.getLocalizedString, is handed on to the
     * troubleshooting fragment together with the first.
     */
    public void showErrorResources(int titleRes, int messageRes) {
        String title = getResources().getString(titleRes);
        String message = getResources().getString(messageRes);
        String titleL = LocaleHelper.getLocalizedString(titleRes, this);
        String messageL = LocaleHelper.getLocalizedString(messageRes, this);

        // Skipped while the activity is finishing, because a dialog can no longer be attached to
        // its window then.
        if (!this.isFinishing() ) {
            showTroubleshootDialog(title, message, titleL, messageL);
        }
    }

    public void showErrorMessage(String title, String message) {
        if (!this.isFinishing() ) {
            // A caller-supplied text has no second version, so the same strings fill both pairs.
            showTroubleshootDialog(title, message, title, message);
        }
    }

    public void showErrorWithDetail(int messageRes, String detail) {
        // The resource text becomes the title, and the detail is used as the message in both
        // pairs.
        String title = getResources().getString(messageRes);
        String titleL = LocaleHelper.getLocalizedString(messageRes, this);

        if (!this.isFinishing() ) {
            showTroubleshootDialog(title, detail, titleL, detail);
        }
    }

    public void showErrorById(int messageRes) {
        // The title is always the generic error label; the resource gives the message.
        String title = getResources().getString(R.string.label_error);
        String message = getResources().getString(messageRes);
        String titleL = LocaleHelper.getLocalizedString(R.string.label_error, this);
        String messageL = LocaleHelper.getLocalizedString(messageRes, this);

        if (!this.isFinishing() ) {
            showTroubleshootDialog(title, message, titleL, messageL);
        }
    }

    public void showErrorText(String message) {
        // The title is always the generic error label; the raw message text is used in both pairs.
        String title = getResources().getString(R.string.label_error);
        String titleL = LocaleHelper.getLocalizedString(R.string.label_error, this);

        if (!this.isFinishing() ) {
            showTroubleshootDialog(title, message, titleL, message);
        }
    }
    
    public void showErrorFormatted(int messageRes, int detailFormatRes, String detailArg, int suffixRes) {
        String titleText = getString(R.string.label_error);
        // The detail format is filled first and then inserted as the message's first argument.
        // Example: detail format "printer %s" with arg "X" gives "printer X", and the suffix text
        // is the second argument.
        String message = String.format(getString(messageRes), 
                String.format(getString(detailFormatRes), detailArg), 
                getString(suffixRes));
        String titleTextL = LocaleHelper.getLocalizedString(R.string.label_error, this);
        String messageL = String.format(LocaleHelper.getLocalizedString(messageRes, this), 
                String.format(LocaleHelper.getLocalizedString(detailFormatRes, this), detailArg), 
                LocaleHelper.getLocalizedString(suffixRes, this));

        if (!this.isFinishing() ) {
            showTroubleshootDialog(titleText, message, titleTextL, messageL);
        }
    }
    
    public void showErrorFormattedDetail(int messageRes, String detail, int pleaseEmailRes) {
        String titleText = getResources().getString(R.string.label_error);
        // The message format receives the raw detail as its first argument and the pleaseEmailRes
        // text as its second.
        String message = String.format(getResources().getString(messageRes), detail, getResources().getString(pleaseEmailRes));
        String titleTextL = LocaleHelper.getLocalizedString(R.string.label_error, this);
        String messageL = String.format(LocaleHelper.getLocalizedString(messageRes, this), detail, LocaleHelper.getLocalizedString(pleaseEmailRes, this));

        if (!this.isFinishing() ) {
            showTroubleshootDialog(titleText, message, titleTextL, messageL);
        }
    }

    public void showErrorResourceTriple(int messageRes, int firstRes, int secondRes) {
        String titleText = getString(R.string.label_error);
        // Both arguments of the message format are resource texts, each also resolved through
        // LocaleHelper for the second pair.
        String message = String.format(getString(messageRes), getString(firstRes), getString(secondRes));
        String titleTextL = LocaleHelper.getLocalizedString(R.string.label_error, this);
        String messageL = String.format(LocaleHelper.getLocalizedString(messageRes, this), LocaleHelper.getLocalizedString(firstRes, this), LocaleHelper.getLocalizedString(secondRes, this));

        if (!this.isFinishing() ) {
            showTroubleshootDialog(titleText, message, titleTextL, messageL);
        }
    }

    public void showErrorWithAction(int code, final DialogInterface.OnClickListener action) {
        // Without an action this falls back to the plain error dialog. With one, OK runs the
        // action, and the Troubleshooting button opens the fragment and then runs the action as
        // well.
        if (action == null) showErrorById(code);
        else {
            final String titleText = getResources().getString(R.string.label_error);
            final String message = getResources().getString(code);
            final String titleTextL = LocaleHelper.getLocalizedString(R.string.label_error, this);
            final String messageL = LocaleHelper.getLocalizedString(code, this);

            if (!this.isFinishing() ) {
                ConfirmDialog fail = new ConfirmDialog(HostActivity.this, message, R.string.button_ok, action);
            
                if (ScanAvailability.isUnrestricted()) {
	
	                fail.setPositiveButton(R.string.troubleshooting, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        showTroubleshootFragment(titleText, message, titleTextL, messageL);
	                        action.onClick(dialog, which);
	                    }
	                });
                }
                
                fail.show();
            }
        }
    }
    
    public void showServiceError(PrintResult results) {
        // The title is derived from the PrintResult and the message from its Result type; each is
        // built twice, with the second version in English.
        Result resultType = results.getType();
        String title = getErrorMessage(results, false);
        String message = getErrorDetailMessage(resultType, false);
        String titleL = getErrorMessage(results, true);
        String messageL = getErrorDetailMessage(resultType, true);
        
        String detailText = resultType.getMessage();
        
        // A non-empty detail is appended after a blank line and the "detailed" label. An empty
        // detail adds nothing.
        message +=  (!detailText.equals("") ? 
                " \n\n" + getResources().getString(R.string.error_detailed) + " " + detailText : "");
        messageL += (!detailText.equals("") ? 
                " \n\n" + LocaleHelper.getLocalizedString(R.string.error_detailed, this) + " " + detailText : "");

        // OK and CANCEL show nothing. Any other result closes the progress dialogs first. A
        // no-connection type gets the settings dialog, and everything else gets the
        // troubleshooting alert.
        if ((results == com.torrofen.printservice.PrintResult.OK) || (results == com.torrofen.printservice.PrintResult.CANCEL)) {
            /* do nothing */
        } else {
            dismissDialogs();
            if (resultType == Result.ERROR_NO_CONNECTION) {
                showNoConnectionError(results);
            } else {
                showTroubleshootDialog(title, message, titleL, messageL);
            }
        }
    }

    /**
     * Despite its name, titleRes supplies the message; the title is always the generic error
     * label. A 0 for positiveStr falls back to OK, and a Cancel label is passed only when
     * isCancelable is true.
     */
    public void showDialogWithButtons(int titleRes, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative, int positiveStr, int negativeStr, boolean isCancelable) {
        final String title = getResources().getString(R.string.label_error);
        final String message = getResources().getString(titleRes);
        final String titleL = LocaleHelper.getLocalizedString(R.string.label_error, this);
        final String messageL = LocaleHelper.getLocalizedString(titleRes, this);

        if (!this.isFinishing() ) {
            ConfirmDialog fail = new ConfirmDialog(HostActivity.this, message, positiveStr != 0 ? positiveStr : R.string.button_ok, positive, isCancelable ? R.string.button_cancel : 0);
            fail.setIcon(R.drawable.ic_dialog_alert).setTitle(title);

            // The neutral button exists only when a negative listener is given; a negativeStr of 0
            // labels it OK.
            if (negative != null) fail.setNeutralButton(negativeStr == 0 ? R.string.button_ok : negativeStr, negative);
            // The Troubleshooting button is added only to non-cancelable dialogs, and only when
            // ScanAvailability.isUnrestricted() is true.
            if (!isCancelable) {
                if (ScanAvailability.isUnrestricted()) {
                fail.setNegativeButton(R.string.troubleshooting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showTroubleshootFragment(title, message, titleL, messageL);
                    }
                });
                }
            }

            fail.show();
        }
    }

    /**
     * OK sits in the negative slot and just cancels. Troubleshooting takes the positive slot only
     * when unrestricted, and opens the fragment with both text pairs that were captured here.
     */
    private void showTroubleshootDialog(final String title, final String message, final String titleL, final String messageL) {
        
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(title)
                .setMessage(message).setCancelable(true)
                .setIcon(R.drawable.ic_dialog_alert);
        dialogBuilder.setNegativeButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        if (ScanAvailability.isUnrestricted()) {
            dialogBuilder.setPositiveButton(R.string.troubleshooting, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showTroubleshootFragment(title, message, titleL, messageL);
                }
            });
        }
        dialogBuilder.create().show();
    }
    
    private void showTroubleshootFragment(String title, String message, String titleL, String messageL) {
        // Always shown through the support fragment manager under the tag "dialog".
        TroubleshootingDialog dialog = TroubleshootingDialog.newInstance(title, message, titleL, messageL);
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    public ContextType getContextType() {
        return contextType;
    }

    /**
     * Refreshes version file for font library pack
     */
    private void writeFontVersionFile() throws FileNotFoundException {
        // Writes "1.0.1" into .ver inside the font pack's files directory, after either install
        // path for the fonts pack. PrintWriter throws FileNotFoundException when the file cannot
        // be created.
        File f = new File(PrintHand.getFilesDir("lib_extra_fonts"), ".ver");
        PrintWriter w = new PrintWriter(f);
        w.print("1.0.1");
        w.flush();
        w.close();
    }

    public void installLibPack(String libPackInfo, boolean bin) {
        // A normal install asks for the device's own platform build, never the fallback one.
        downloadLibPack(libPackInfo, bin, false);
    }

    @SuppressLint("Wakelock")
    public void downloadLibPack(String libPackInfo, boolean bin, boolean fallback) {
        try {
            // libPackInfo is "name|version" with an optional third field naming a file to mark
            // executable. At least two fields are required, since info[1] is read below.
            String[] info = libPackInfo.split("\\|");

            // The platform name depends on whether the pack name starts with "lib_" or "drv_".
            String cpuabi = PrintHand.getPlatformName(this, info[0].startsWith("lib_"), info[0].startsWith("drv_"));
            
            // Fallback swaps between the 32-bit and 64-bit builds of the same family; any other
            // platform name stays unchanged.
            if (fallback) {
                if (cpuabi.equals("arm_64")) cpuabi = "arm";
                else if (cpuabi.equals("arm")) cpuabi = "arm_64";
                else if (cpuabi.equals("x86")) cpuabi = "x86_64";
                else if (cpuabi.equals("x86_64")) cpuabi = "x86";
            }
            
            // Example: "drv_abc|2.1-3" with bin true on "arm" gives "drv_abc_2_1_3_arm.zip", and
            // with fallback "drv_abc_2_1_3_arm_64.zip". With bin false there is no platform
            // suffix.
            cpuabi = bin ? "_" + cpuabi : "";
            final String fileName = info[0] + "_" + info[1].replaceAll("\\.", "_").replaceAll("\\-", "_") + cpuabi + ".zip";
            
            // Get an instance of an AssetManager
            AssetManager assets = getApplicationContext().getAssets();
            // A zip bundled under assets/data is preferred. AssetManager.openFd throws
            // FileNotFoundException when the asset is missing, and also when it is stored
            // compressed; that case, like any other failure here, falls through to the download
            // below.
            try {
                // Get a file descriptor
                AssetFileDescriptor fileDescriptor = assets.openFd("data/" + fileName);

                // Get the FileDescriptor for the asset
                fileDescriptor.getFileDescriptor();
                // Get the archive length
                long archiveLength = fileDescriptor.getLength();
                
                // extract the bundled archive with progress reporting
                InputStream in = null;
                try {
                    in = new ProgressInputStream(new BufferedInputStream(fileDescriptor
                            .createInputStream(), 4096), (int)archiveLength);

                    extractLibPack(libPackInfo, in);
                } finally {
                    if (in != null) in.close();
                    fileDescriptor.close();
                }
                
                if (info[0].equals("lib_extra_fonts")) {
                    writeFontVersionFile();
                }
                
                // The return skips both the download and the second font version write at the end.
                return;
            }
            catch (FileNotFoundException e) {
                
            } catch (Exception e) {
                e.printStackTrace();
                CrashReporter.logException(e);
            }
            
            // A partial wake lock keeps the CPU running while the download runs. If acquiring
            // fails, the download still goes ahead.
            PowerManager.WakeLock wakeLock = null;
            try {
                wakeLock = ((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, "PrintHand");
                wakeLock.acquire();
            } catch (Exception e){
                e.printStackTrace();
                CrashReporter.logException(e);
            }
            
            try {
            // the system property "printservice.libpacks" names the one pack server to use
            String[] libPackUrls = System.getProperty("printservice.libpacks") != null ? new String[] { System.getProperty("printservice.libpacks") } : HostActivity.libPackUrls;
            int urlIndex = 0;
            int tryIndex = 0;
            String reason = null;
            Request request = null;
            // Each round tries every URL in order. After the last one fails, the loop waits 500 ms
            // and starts again from the first, for at most 3 more rounds. With two URLs that means
            // up to 8 requests.
            while (true) {
                try {
                    String url = libPackUrls[urlIndex] + fileName;
                    request = Request.create(this);
                    request.setTimeout(15000);
                    request.setDoInput(true);
                    request.setDoOutput(false);
                    request.addHeader("Connection", "close");
                    request.setUserAgent(PrintHand.getUserAgent());
                    request.get(url);
                    
                    request.logResponse();
                    if (!request.isSuccessful()) {
                        if (urlIndex < libPackUrls.length - 1) {
                            urlIndex++;
                            continue;
                        } else {
                            if (tryIndex < 3) {
                                tryIndex++;
                                urlIndex = 0;
                                Thread.sleep(500);
                                continue;
                            } else {
                                // Once the retries are used up, a not-found reply becomes the
                                // "server unavailable" error. Otherwise the reason phrase is used,
                                // or "." when the server sent none.
                                reason = request.getReasonPhrase();
                                if (request.isNotFound()) {
                                    throw new Exception(getString(R.string.error_server_unavailable));
                                }
                                if (reason == null) reason = ".";
                                throw new Exception(reason);
                            }
                        }
                    }
                    
                    // A length of -1 from the response switches off percentages in
                    // ProgressInputStream. Extraction reads straight from the network stream.
                    InputStream in = new ProgressInputStream(request.getResponseStream(), 
                            request.getContentLength());
                    extractLibPack(libPackInfo, in);
                    break;
                }
                catch (IOException e) {
                    if (urlIndex < libPackUrls.length - 1) {
                        urlIndex++;
                    }
                    else 
                        if (tryIndex < 3) {
                            tryIndex++;
                            urlIndex = 0;
                            Thread.sleep(500);
                        } 
                    else {
                        if (e.getMessage() == null)
                            throw new Exception(getResources().getString(R.string.error_data_transfer), e);
                        throw e;
                    }
                }
                finally {
                    // Every attempt's connection is closed, whether it succeeded, failed or threw.
                    if (request != null) {
                        request.disconnect();
                    }
                }
                // Cleared so the finally block of the next pass cannot disconnect this old request
                // again if creating the new one throws.
                request = null;
            }
            } finally {
                // The lock is released on every exit; an exception from release is only logged.
                if (wakeLock != null) {
                    try {
                        wakeLock.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                        CrashReporter.logException(e);
                    }
                }
            }
            
            if (info[0].equals("lib_extra_fonts")) {
                writeFontVersionFile();
            }
        } catch (Throwable t) {
            // Passes any failure, checked or not, to the caller unchanged, even though the method
            // declares no checked exceptions.
            throw sneakyThrow(t);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site and the cast is erased, so the
        // original throwable is thrown without being wrapped. The return type only lets callers
        // write "throw sneakyThrow(t)"; the method never returns.
        throw (T) thrown;
    }
    
    // Buffered stream that reports the read progress in percent
    class ProgressInputStream extends BufferedInputStream {
        
        /**
         * Total bytes expected, or -1 when unknown, in which case nothing is reported.
         */
        private int length;
        
        /**
         * The last percentage posted; only changes are posted, so the UI gets at most about 101
         * updates.
         */
        private int lastPercent;
        
        /**
         * Bytes handed to the reader so far.
         */
        private int current;
        
        public ProgressInputStream(InputStream in, int length) {
            // Adds a 4096-byte buffer on top of the given stream and starts counting from zero.
            super(in, 4096);
            this.length = length;
            this.lastPercent = this.current = 0;
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            // Only a real byte counts; the end-of-stream value -1 is not added.
            if (b != -1) {
                current++;
                reportProgress();
            }
            return b;
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            // Routed through the three-argument read so the bytes are counted exactly once.
            return read(buffer, 0, buffer.length);
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int read = super.read(buffer, offset, length);
            // The -1 returned at end of stream and a 0-byte read add nothing, but progress is
            // still checked.
            if (read > 0) current += read;
            reportProgress();
            return read;
        }
        
        private void reportProgress() {
            if (this.length == -1) return;
            // Computed in long because current * 100 would overflow an int past about 21 million
            // bytes. Example: 512 of 2048 bytes gives 25.
            final int percent = (int) ((long) current * 100 / length);
            if (percent == lastPercent) return;
            lastPercent = percent;
            
            // Reads run on the caller's thread, so the dialog update is posted to the UI thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    showProgressPercent(percent);
                }
                
            });
        }
        
    }

    /**
     * Only entries under "phone/" go to the pack's cache directory, and only entries under
     * "sdcard/" go to its files directory. Example: "phone/lib/x.so" becomes cacheDir/lib/x.so,
     * while "phoneX/a" and any other prefix are skipped.
     */
    private void extractLibPack(String libPackInfo, InputStream in) throws Exception {
        final String[] info = libPackInfo.split("\\|");
        ZipInputStream zin = new ZipInputStream(in);
        byte[] buffer = new byte[4096];
        File parentPhoneDir = PrintHand.getCacheDir(info[0]);
        File parentSDCardDir = PrintHand.getFilesDir(info[0]);
        while(true) {
            ZipEntry ze = zin.getNextEntry();
            if (ze == null) break;
            String zeName = ze.getName();
            File f;
            if (zeName.startsWith("phone")) {
                zeName = zeName.substring(5);
                if (!zeName.startsWith("/")) continue;
                f = new File(parentPhoneDir, zeName.substring(1));
                // Entries whose path resolves outside the target directory, such as
                // "phone/../../x", are skipped.
                if (!isWithinDir(parentPhoneDir, f)) continue;
            } else if (zeName.startsWith("sdcard")) {
                zeName = zeName.substring(6);
                if (!zeName.startsWith("/")) continue;
                f = new File(parentSDCardDir, zeName.substring(1));
                if (!isWithinDir(parentSDCardDir, f)) continue;
            } else continue;

            // An existing file whose modification time equals the entry time is left alone.
            // Writing sets the time to the entry time, so a repeat install skips unchanged files.
            if (!f.exists() || f.lastModified() != ze.getTime()) {
                if (!ze.isDirectory()) {
                    // FileOutputStream needs the parent directory to exist, so directory entries
                    // must come before the files inside them.
                    BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(f), 16386);
                    try {
                        int count = 0;
                        // Each file entry needs a known size: the copy stops only when count
                        // equals getSize(). A -1 from read before that point is reported as a
                        // truncated archive.
                        while (count != ze.getSize()) {
                            int num = zin.read(buffer);
                            if (num > 0) {
                                os.write(buffer, 0, num);
                                count += num;
                            } else if (num == -1) {
                                throw new Exception(LocaleHelper.getLocalizedString(R.string.error_archive_end, HostActivity.this));
                            }
                        }
                    } catch (Exception ex) {
                        // On a failed copy the zip stream is closed before rethrowing, and the
                        // output file is still closed by the finally block.
                        zin.close();
                        throw ex;
                    } finally {
                        os.close();
                    }
                } else {
                    if (!f.exists()) {
                        // A directory that cannot be created aborts the install with its absolute
                        // path in the message.
                        if (!f.mkdirs()) {
                            throw new Exception(LocaleHelper.getLocalizedString(R.string.error_cant_make_directory, HostActivity.this) + " " + f.getAbsolutePath());
                        }
                    }
                }
                f.setLastModified(ze.getTime());
            }
        }

        // The optional third field names a file in the cache directory to mark executable. The
        // reflective setExecutable call is tried first, and the result stays false when that
        // method is missing or throws.
        if (info.length > 2 && info[2].length() > 0) {
            File f = new File(parentPhoneDir, info[2]);
            boolean executableSet = false;
            try {
                executableSet = (Boolean)f.getClass().getMethod("setExecutable", boolean.class).invoke(f, true);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                PrintHand.errorReporter.reportException(e);
            }
            // If setExecutable did not succeed, FileUtils.setPermissions is used instead, with one
            // of two modes chosen by VendorCheck.
            if (!executableSet) {
                int mode = (VendorCheck.usePlainPermissionMode()) ? 0777 : 0100777;
                FileUtils.setPermissions(f.getAbsolutePath(), mode, -1, -1);
            }
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final SharedPreferences.Editor editor = prefs.edit();
        // Records the installed version under the pack name, for example "lib_extra_fonts" to
        // "1.0.1". This is written only after every entry was extracted, so a failed install keeps
        // the old record.
        editor.putString(info[0], info[1]);
        editor.commit();
        zin.close();
        in.close();
    }

    private static boolean isWithinDir(File dir, File f) throws IOException {
        // Canonical paths resolve ".." and symbolic links before the comparison. The trailing
        // separator keeps "/x/pack2" from counting as inside "/x/pack", and the directory itself
        // counts as inside.
        String base = dir.getCanonicalPath();
        String path = f.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    protected void handleRenderError(int error) {
        // Code 0x41 gets the "file is HTML" message. Every other code is shown as a rendering
        // error with the decimal code and the email note.
        if (error == 0x41) {
            showErrorResources(R.string.error_file_open, R.string.error_file_is_html);
        }
        else {
            showErrorFormattedDetail(R.string.error_rendering, Integer.toString(error), R.string.email);
        }
        // Codes below 0x1000000 are logged as RenderError. Higher codes are logged as
        // RenderErrorCracked, with details on the signing check, three listed packages, and
        // whether one of them is a system package. The two local classes keep these cases apart in
        // the crash reports.
        if (error < 0x1000000) {
            class RenderError extends Error {
                public RenderError(String detailMessage) {
                    super(detailMessage);
                }
            }
            CrashReporter.logException(new RenderError(Integer.toString(error)));
        } else {
            String info = "resigned: " + isCracked() + "; ";
            // check apps
            info += "Blackmart: " + isPackageInstalled("org.blackmart.market") + "; ";
            info += "Freedom: " + isPackageInstalled("cc.cz.madkite.freedom") + "; ";
            info += "LuckyPatcher: " + isPackageInstalled("com.dimonvideo.luckypatcher") + "; ";
            info += "LuckyPatcher modified: " + isPackageInstalled("com.android.protips") + "; system: " + isSystemPackage("com.android.protips");
            class RenderErrorCracked extends Error {
                public RenderErrorCracked(String detailMessage) {
                    super(detailMessage);
                }
            }
            CrashReporter.logExceptionWithInfo(new RenderErrorCracked(Integer.toString(error)), info);
        }
    }

    private boolean isPackageInstalled(String name) {
        // getPackageInfo throws NameNotFoundException for a package that is not installed, which
        // yields false.
        PackageManager pm = getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(name, PackageManager.GET_META_DATA);
            installed = true;
        } catch (PackageManager.NameNotFoundException ignore) {}
        return installed;
    }

    public void showRateDialog() {
        TryAgainDialog dialog = new TryAgainDialog();
        // The framework manager is only checked for null; the dialog is shown through the support
        // manager.
        if (getFragmentManager() != null) dialog.show(getSupportFragmentManager(), TryAgainDialog.TAG);
    }
    
    /**
     * Empty hook for subclasses; nothing in this class calls it.
     */
    public void onPrinterReady() {
        // override to have callback
    }

    private boolean isSystemPackage(String packageName) {
        // A package that is not installed counts as false; otherwise only the FLAG_SYSTEM bit of
        // its flags decides.
        boolean isSystemPackage = true;
        PackageManager pm = getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
        int pv = packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM;
        isSystemPackage = (pv == ApplicationInfo.FLAG_SYSTEM);
        return isSystemPackage;
    }
    
    public String getErrorMessage(PrintResult results, boolean english)
    {
        // Defaults to the result type's toString, and only the four listed results get a resource
        // text.
        String message = results.getType().toString();

        String languageOld = getResources().getConfiguration().locale.getLanguage();
        // With english set, the app locale is switched to "en" just for the lookups and then
        // restored to the old language, so one call yields the English version without changing
        // the UI.
        if (english && !languageOld.equals("en")) {
            PrintHand.setLocale("en");
        }
        Resources resources = getResources();
        switch (results) {
            case DISCOVER_ERROR:
                message = resources.getString(R.string.error_discover);
                break;
            case PRINTING_ERROR:
                message = resources.getString(R.string.error_printing);
                break;
            case SETUP_ERROR:
                message = resources.getString(R.string.error_setup);
                break;
            case SCAN_ERROR:
                message = resources.getString(R.string.error_scanning);
                break;
            default:
                break;
        }
        if (english && !languageOld.equals("en")) {
            PrintHand.setLocale(languageOld);
        }
        return message;
    }
    
    public String getErrorDetailMessage(Result results, boolean english)
    {
        // Same temporary switch to "en" as getErrorMessage, restored at the end.
        String languageOld = getResources().getConfiguration().locale.getLanguage();
        if (english && !languageOld.equals("en")) {
            PrintHand.setLocale("en");
        }
        Resources resources = getResources();
        String message;
        
        switch (results) {
            case ERROR_ETHERNET:
                message = resources.getString(R.string.error_ethernet);
                break;
            case ERROR_BLUETOOTH:
                message = resources.getString(R.string.error_bluetooth);
                break;
            case ERROR_WIFIDIRECT:
                message = resources.getString(R.string.error_wifidirect);
                break;
            case ERROR_CLOUD:
                message = resources.getString(R.string.error_cloud);
                break;
            case ERROR_CLOUD_AUTHORIZATION_FAILED:
                message = resources.getString(R.string.error_cloud_authorization_failed);
                break;
            case ERROR_SMB:
                message = resources.getString(R.string.error_smb);
                break;
            case ERROR_TRANSPORT:
                message = resources.getString(R.string.error_transport);
                break;
            case ERROR_DRIVER:
                message = resources.getString(R.string.error_driver);
                break;
            case ERROR_LIBRARY_PACK_NOT_INSTALLED:
                message = resources.getString(R.string.error_library_pack_not_installed);
                break;
            case ERROR_LIBRARY_PACK_INSTALLATION:
                message = resources.getString(R.string.error_library_pack_installation);
                break;
            case ERROR_INTERNAL:
                message = resources.getString(R.string.error_internal);
                break;
            case ERROR_PRINTER_OFF_NETWORK_UNREACHABLE:
                message = resources.getString(R.string.error_printer_off);
                break;
            case ERROR_UNAUTHORIZED:
                message = resources.getString(R.string.error_unauthorized);
                break;
            case ERROR_PRINTER_UNSUPPORTED:
                message = resources.getString(R.string.error_printer_unsupported);
                break;
            case ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE:
                message = resources.getString(R.string.error_out_of_memory_page_size_too_large);
                break;          
            case ERROR_NO_CONNECTION:
                message = resources.getString(R.string.wizard_text_no_internet);
                break;
            case EMPTY:
                // EMPTY carries its own text, and unlisted types fall back to the enum name.
                message = results.getMessage();
                break;
            case ERROR_SCANNING:
            	message = resources.getString(R.string.error_scanning);
                break;
            case ERROR_N5_PRINTER_NOT_READY:
                message = resources.getString(R.string.error_n5_not_ready);
                break;
            default:
                message = results.toString();
                break;
        }
        if (english && !languageOld.equals("en")) {
            PrintHand.setLocale(languageOld);
        }
        return message;
    }

    private void showNoConnectionError(PrintResult results) {
        // One campaign id gets a bare OK dialog and returns before the other variants.
        if (PrintHand.getCampaignId().equals("enginasion")) {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle(R.string.error_setup).
            setMessage(R.string.wizard_text_no_internet).
            setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
    
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
                
            }).create().show();
            return;
        }
        // The compact variant reuses showDialogWithButtons: a cancelable dialog whose positive
        // button opens settings. The negative listener is null, so no neutral button is added.
        if (VendorCheck.useCompactNoConnectionDialog()) {
            showDialogWithButtons(R.string.wizard_text_no_internet, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    IntentHelper.openSettings(HostActivity.this, 0);
                }
            },
            null,
            R.string.radiobutton_switch_wifi_on, 
            R.string.button_switch_network_connection_on,
            true);            
        } else {
            // The full variant offers Wi-Fi settings, Cancel, and a roaming-settings button.
            Result resultType = results.getType();
            String title = getErrorMessage(results, false);
            String message = getErrorDetailMessage(resultType, false);
    
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(title)
                    .setMessage(message).setCancelable(true);
            dialogBuilder.setPositiveButton(getResources().getString(R.string.radiobutton_switch_wifi_on), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    IntentHelper.openSettings(HostActivity.this, 0);
                    }
            });
            dialogBuilder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            
            final Intent roamingIntent = new Intent("android.settings.DATA_ROAMING_SETTINGS");
            // The roaming button is added only when some activity resolves that settings intent,
            // so pressing it cannot fail to start.
            if (roamingIntent.resolveActivity(getPackageManager()) != null) {
                dialogBuilder.setNeutralButton(getResources().getString(R.string.button_switch_network_connection_on), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(roamingIntent);
                    }
                });
            }
            dialogBuilder.create().show();
        }
    }

    /**
     * Runs when the print service reports ready. Unless the default preferences hold true under
     * "premium" plus the package name, a "welcome_text" from the "SLS" preferences file is shown
     * once per callback.
     */
    private ReadyCallback printServiceListener = new ReadyCallback() {
    
        @Override
        public void onReady() {
            if (!PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).getBoolean("premium" + PrintHand.getContext().getPackageName(), false)) {
                final String text = PrintHand.getContext().getSharedPreferences("SLS", 0).getString("welcome_text", null);
                if (text != null) {
                    // runOnUiThread runs at once when already on the UI thread and posts
                    // otherwise, since the dialog must be created there. A failing show is only
                    // logged.
                    HostActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                new ConfirmDialog(HostActivity.this, text, R.string.button_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                }, 0).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.label_congratulations).show();
                            } catch (Exception e) {
                                CrashReporter.logException(e);
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
    
    };
}
