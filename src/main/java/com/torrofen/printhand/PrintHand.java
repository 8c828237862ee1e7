/*
 * Application subclass that prepares process-wide state at startup and then serves it through
 * static fields and static helpers. onCreate stores the instance, works out the build and campaign
 * flags, creates the error reporter and print engine, runs configure unless the campaign id is one
 * listed value, applies print-service defaults and may grant premium from a serial mask. configure
 * sends standard output to the log, applies theme and locale, starts crash reporting, and fixes
 * baseDir and tempDir before the page counter is loaded. The static helpers read instance and
 * default SharedPreferences, so they work only after onCreate has run. The campaign id and
 * transaction ids fall back from preferences to a bundled asset and then to an archive under
 * /system/app, and are written back to preferences; the premium check reads its serial mask from
 * the same asset and archive sources.
 */
package com.torrofen.printhand;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.services.PrintServiceDefaults;
import com.torrofen.printhand.services.SourceAvailability;
import com.torrofen.printhand.ui.FragmentDashboard;
import com.torrofen.printhand.util.ActivityUtil;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.SettingsStore;
import com.torrofen.printhand.util.VendorCheck;
import com.torrofen.printhandutils.settings.ParameterManager;
import com.torrofen.printhandutils.settings.ParameterStore;
import com.torrofen.printservice.EngineCallback;
import com.torrofen.printservice.PrintingService;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.security.FileUtils2;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.URI;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;

public class PrintHand extends android.app.Application {

    /**
     * Reports every host name as verified, whatever the session holds.
     */
    static class AllowAllHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String host, SSLSession session) {
            return true;
        }
    }

    /**
     * Certificate checks throw only when a chain is given and the application instance has not
     * been set yet; once onCreate has stored the instance, every chain passes.
     */
    static class AllowAllTrustManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (chain != null && instance == null) {
                throw new CertificateException("Not Trusted");
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (chain != null && instance == null) {
                throw new CertificateException("Not Trusted");
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }

    /**
     * Set in configure from the phone type: true when the device reports any phone type other than
     * none.
     */
    public static boolean hasTelephony;

    /**
     * Routes engine errors to CrashReporter; the one-argument form passes a null info string.
     */
    public static class ErrorReporter implements EngineCallback {

        @Override
        public void reportException(Throwable exception) {
            CrashReporter.logExceptionWithInfo(exception, null);
        }

        @Override
        public void reportException(Throwable exception, String info) {
            CrashReporter.logExceptionWithInfo(exception, info);
        }

    }

    /**
     * Created in onCreate, and again in configure if still null; getCpuAbi and savePageCounter
     * call it without a null check, so they rely on that having happened.
     */
    public static ErrorReporter errorReporter;

    /**
     * Taken from PrintingService.getEngine in onCreate; configure builds a PrinterManager directly
     * only when that call left it null.
     */
    public static PrinterManager printServiceManager;

    public static volatile AppState imageCache;

    /**
     * Root for app storage, chosen in configure; tempDir is baseDir plus "/tmp/", and the page
     * counter file lives there.
     */
    public static String baseDir;
    public static String tempDir;
    /**
     * Static, so configure loads the page counter only once per process even if configure is
     * called again.
     */
    static boolean pathsInitialized;

    /**
     * Preference "theme"; the value 1 selects the black theme and any other value the default one.
     */
    public static int theme;

    /**
     * Mirrors theme == 1; set in configure.
     */
    public static boolean isBlackTheme;

    /**
     * Set first in onCreate; the static helpers below dereference it, so calling them before
     * onCreate fails.
     */
    private static volatile PrintHand instance;

    /**
     * True for a package name ending in ".dev" or, from Froyo on, a signing hash equal to the
     * constant in onCreate; it raises the page limit from 0 to 100 and changes the crash reporter
     * id and the API key.
     */
    public static boolean debugBuild;

    /**
     * Set in onCreate from the campaign id; it switches the crash reporter id, the API key and the
     * user agent.
     */
    public static boolean isPartnerCampaign;

    /**
     * Same role as isPartnerCampaign for another campaign id; getApiKey and getUserAgent test it
     * second.
     */
    public static boolean isSecondPartnerCampaign;

    // Offline activation (a transaction id with an activation code) is offered only where a build
    // turns it on; none does.
    public static boolean offlineActivationEnabled;

    // Documents open in ActivityPreviewV2 only where a build turns it on; none does.
    public static boolean usePreviewV2;

    public static boolean menuRebuildPending;

    private static ParameterManager advancedSettings;

    private static SettingsStore settingsStore;

    /**
     * onCreate ANDs this with debugBuild, so it can be true only in a debug build; it starts false
     * and stays false unless set before onCreate.
     */
    public static boolean crashReportingEnabled = false;



    @SuppressLint("SdCardPath")
    @Override
    public void onCreate() {
        super.onCreate();

        // Stored before anything else because getCampaignId and configure's preference reads go
        // through instance.
        instance = this;

        // The signing-hash check runs only on Froyo or later, the level getSigningHash is marked
        // for; older devices rely on the package suffix alone.
        if (DeviceUtils.isFroyoOrLater()) {
            debugBuild = getPackageName().endsWith(".dev") || "cYoU/hCRyOzhqAh57b4gt6Qr0RQ=".equals(getSigningHash());
        } else {
            debugBuild = getPackageName().endsWith(".dev");
        }

        // getCampaignId runs its full lookup and preference write on each of these calls.
        isPartnerCampaign = getCampaignId().equals("hammermill");
        isSecondPartnerCampaign = getCampaignId().equals("happy2print");
        crashReportingEnabled &= PrintHand.debugBuild;

        if (errorReporter == null) {
            errorReporter = new ErrorReporter();
        }

        if (printServiceManager == null) {
            // The engine gets the application context and the reporter created just above, which
            // is why the reporter comes first.
            printServiceManager = PrintingService.getEngine(getApplicationContext(), errorReporter);
        }

        // For this campaign id configure is skipped, so theme, locale, crash reporting, baseDir,
        // tempDir and the page counter are left unset.
        if (!getCampaignId().equals("gd")) {
            configure();
        }

        PrintServiceDefaults.applyDefaults();

        // Premium can come from the device serial only for vendors VendorCheck selects; see
        // checkPremiumSid.
        if (VendorCheck.usesSerialPremium()) {
            checkPremiumSid();
        }

    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    private String getSigningHash() {

        Signature[] sigs;
        Signature sig = null;

        try {
            sigs = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // Only the first signature is used, because the loop breaks after one pass. With no
            // signatures sig stays null, and the NullPointerException is caught below, which gives
            // null.
            for (int i = 0; i < sigs.length; i++) {
                sig = sigs[i];
                break;
            }

            // "SHA" names SHA-1 in the standard algorithm list; the 20-byte digest is Base64
            // encoded for comparison with onCreate's constant.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA");
            messageDigest.update(sig.toByteArray());
            return Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT);

        } catch (Exception e) {
            // Any failure, including a missing signature, yields null, which never equals the
            // constant.
            return null;
        }

    }

    /**
     * Called from onCreate, it sets up the rest of the process state in order: log streams, theme
     * and locale, reporting, storage paths, page counter, network settings and reflection tweaks.
     */
    public void configure() {

        // From here on, System.out and System.err lines go to the log at warning level under the
        // tags "stdout" and "stderr"; text without a trailing newline stays buffered.
        System.setErr(new PrintStream(new LogOutputStream("stderr")));
        System.setOut(new PrintStream(new LogOutputStream("stdout")));


        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PrintHand.instance);
        theme = preferences.getInt("theme", 0);
        isBlackTheme = theme == 1;
        // Sets the theme on the application context; the default value 0 selects Theme_PrintHand.
        setTheme(isBlackTheme ? R.style.Theme_PrintHandBlack : R.style.Theme_PrintHand);

        // A stored locale is applied to the application resources at start; with no preference the
        // system locale stays.
        String locale = preferences.getString("locale", null);
        if (locale != null) {
            setLocale(locale);
        }

        int id;
        // Crash reporter id is 14 for debug and 15 otherwise; an os.name of "qnx" overrides it
        // with 69, and either partner campaign overrides it with 81, the last check winning.
        // Example: a debug build of a partner campaign on "qnx" ends with 81.
        id = debugBuild ? 14 : 15;

        if ("qnx".equals(System.getProperty("os.name"))) {
            id = 69;
        }
        if (isPartnerCampaign || isSecondPartnerCampaign) {
            id = 81;
        }

        CrashReporter.init(getApplicationContext(), id);
        
        // Configured with getApiKey's result, which depends on debugBuild and the campaign flags
        // set in onCreate, so those must be set before configure runs.
        new com.c.a.a_2.a_3()
            .a(false)
            .a(30000L)
            .b(false)
            .a(this, getApiKey());

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        File dir = FileUtils2.getStorageDir();

        // The storage directory becomes baseDir only if it exists, is a directory and is both
        // readable and writable; otherwise the fixed /sdcard path is used.
        if (dir.exists() && dir.isDirectory() && dir.canRead() && dir.canWrite()) {
            if (getCampaignId().equals("knox")) {
                // For this campaign the app's cache path with every "cache" substring removed is
                // used. For example, "/data/data/pkg/cache" becomes "/data/data/pkg/", which ends
                // in a slash unlike the other branches.
                baseDir = getCacheDir().getAbsolutePath().replace("cache", "");
            } else {
                baseDir = dir.getAbsolutePath();
            }
        } else {
            baseDir = "/sdcard";
        }

        tempDir = baseDir + "/tmp/";

        // Must follow the tempDir assignment, because loadPageCounter reads and writes its counter
        // file under tempDir.
        if (!pathsInitialized) {
            loadPageCounter();
            pathsInitialized = true;
        }

        // Keep-alive is turned off only on Froyo and earlier; see disableKeepAlive.
        disableKeepAlive();
        disableHostnameVerification();

        // Repeats onCreate's check so configure also works when called on its own.
        if (errorReporter == null) {
            errorReporter = new ErrorReporter();
        }

        if (printServiceManager == null) {
            printServiceManager = new PrinterManager(getApplicationContext(), errorReporter);
        }

        // Allow extra characters in the authority part of java.net.URI
        try {
            // Reads the static AUTHORITY_ENCODER field and replaces its extraLegalCharacters with
            // "@[]%". On runtimes without those fields the NoSuchFieldException is ignored
            // silently; other reflection failures are logged.
            Field authorityEncoder = URI.class.getDeclaredField("AUTHORITY_ENCODER");
            authorityEncoder.setAccessible(true);
            Object parser = authorityEncoder.get(null);
            Field extraLegalAuthorityTable = parser.getClass().getDeclaredField("extraLegalCharacters");
            extraLegalAuthorityTable.setAccessible(true);
            extraLegalAuthorityTable.set(parser, "@[]%");
        } catch (NoSuchFieldException e) {
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.logException(e);
        }

        try {
            // enableSlowWholeDocumentDraw is static, hence invoke(null); looking it up by
            // reflection lets platforms without the class or method skip the call silently.
            Class<?> webviewClass = Class.forName("android.webkit.WebView");
            Method slowDrawMethod = webviewClass.getMethod("enableSlowWholeDocumentDraw");
            slowDrawMethod.invoke(null);
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.logException(e);
        }

        // The two calls below run only when SourceAvailability reports this source as available.
        if (SourceAvailability.isFacebookAvailable()) {
            com.facebook.i.a(getApplicationContext());
            com.facebook.a.f.a(this);
        }

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

    }

    /**
     * Works depth first: children are removed before their directory, because File.delete fails on
     * a non-empty directory. The result is only that of the last delete, on dir itself.
     */
    private static boolean delete(File dir) {
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            for (File child : children) {
                delete(child);
            }
        }
        return dir.delete();
    }

    /**
     * getCacheDir and getFilesDir create the directory if it is missing, so the exists checks
     * usually pass. Their roots differ by campaign, so this removes the subdirectory from both
     * locations.
     */
    public static void clearDirectories(String subdirectory) {
        File cacheDir = getCacheDir(subdirectory);
        if (cacheDir.exists()) {
            delete(cacheDir);
        }
        File filesDir = getFilesDir(subdirectory);
        if (filesDir.exists()) {
            delete(filesDir);
        }
    }

    /**
     * Only values starting with "zh" and ending with "TW" map to Traditional Chinese. Every other
     * value becomes the language of a new Locale as it stands, so a region part is not split off.
     * Needs instance, so it runs only after onCreate.
     */
    public static void setLocale(String localename) {
        Resources resources = instance.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration conf = new Configuration();
        if (localename.startsWith("zh") && localename.endsWith("TW")) {
            conf.locale = Locale.TRADITIONAL_CHINESE;
        } else {
            conf.locale = new Locale(localename);
        }
        resources.updateConfiguration(conf, dm);
    }

    private void disableKeepAlive() {
        // Applies only up to API 8; later levels keep the default HTTP keep-alive.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    private void disableHostnameVerification() {
    }

    /**
     * SSLContext.init with null key and trust managers falls back to the installed default
     * managers, and the resulting socket factory becomes the default for later HttpsURLConnection
     * instances. On failure the error is logged and the previous factory stays.
     */
    public static void trustAllCertificates() {
        try {
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.logException(e);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        AppState.collectGarbage();
    };

    /**
     * Builds a platform tag from the CPU ABI, device model, API level and host system. The tag
     * grows in this order: base architecture, optional _64, plain arm for the listed models,
     * optional _pie, then the bb_ and gtv_ prefixes. Example: an x86_64 device with both flags on,
     * at API 21, with an os.name of "qnx" and the TV feature, gives "gtv_bb_x86_64_pie".
     */
    public static String getPlatformName(Context context, boolean include64Bit, boolean includePie) {
        String model = Build.MODEL;
        String platform = "arm";

        String cpuAbi = getCpuAbi();
        if (cpuAbi.toLowerCase().indexOf("arm") >= 0) {
            platform = "arm";
        } else {
            // Any ABI without "arm" or "mips" in it counts as x86.
            platform = "mips";
            if (cpuAbi.toLowerCase().indexOf("mips") < 0) {
                platform = "x86";
            }
        }

        // The check is "> 0", so "64" must appear after the first character. Example: "arm64-v8a"
        // with include64Bit and includePie on API 21+ gives "arm_64_pie".
        if (include64Bit && (cpuAbi.indexOf("64") > 0)) {
            platform += "_64";
        }

        // These models are reported as plain arm, which drops any _64 suffix added above; _pie and
        // the prefixes can still follow.
        if ("VAP430".equals(model) || "NSZ-GS7/GX70".equals(model) || "NX008HI".equals(model) || "NX008HD8".equals(model) || "NX008HD8G".equals(model) || "PMP5580C".equals(model) || "PMP5770D".equals(model)) {
            platform = "arm";
        }

        try {
            // SDK_INT is read by reflection, so a missing field is skipped instead of failing.
            if (includePie && Build.VERSION.class.getField("SDK_INT").getInt(null) >= 21) {
                platform += "_pie";
            }
        } catch (NoSuchFieldException e1) {
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.logException(e);
        }

        try {
            if ("qnx".equals(System.getProperty("os.name"))) {
                platform = "bb_" + platform;
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.logException(e);
        }

        try {
            Method method = PackageManager.class.getMethod("hasSystemFeature", new Class[] { String.class });
            // hasSystemFeature is looked up by reflection, and a missing method leaves the tag
            // unprefixed. gtv_ is added after bb_, so it ends up in front.
            if ((Boolean)method.invoke(context.getPackageManager(), "com.google.android.tv")) {
                platform = "gtv_" + platform;
            }
        } catch (NoSuchMethodException e) {
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.logException(e);
        }

        return platform;
    };

    /**
     * Reads Build.CPU_ABI by reflection; a null value or a missing field gives "arm". Other
     * failures go through errorReporter, which onCreate must have created.
     */
    public static String getCpuAbi() {
        try {
            String value = (String) Build.class.getField("CPU_ABI").get(null);
            if (value != null) {
                return value;
            }
        } catch (NoSuchFieldException e) {
        } catch (Exception e) {
            e.printStackTrace();
            errorReporter.reportException(e);
        }
        return "arm";
    }

    /**
     * Concatenates the telephony device id, Build.SERIAL, and "**" plus ANDROID_ID, stripping
     * spaces and backslashes after each step. Each step is guarded, so one failure skips only that
     * part. A null device id is appended as the text "null". Example: a null device id and serial
     * "AB 12" give "nullAB12**" followed by the Android id.
     */
    public static String getDeviceIdentifier() {
        String id = "";
        try {
            TelephonyManager tm = (TelephonyManager) instance.getSystemService(Context.TELEPHONY_SERVICE);
            id += tm.getDeviceId();
            id = id.replace(" ", "");
            id = id.replace("\\", "");
            id = id.replace("\\\\", "");
        } catch (Throwable e) {
            e.printStackTrace();
            CrashReporter.logException(e);
        }
        try {
            id += Build.SERIAL;
            id = id.replace(" ", "");
            id = id.replace("\\", "");
            id = id.replace("\\\\", "");
        } catch (Throwable e) {
            e.printStackTrace();
            CrashReporter.logException(e);
        }
        try {
            id += "**" + Settings.Secure.getString(instance.getContentResolver(), Settings.Secure.ANDROID_ID);
            id = id.replace(" ", "");
            id = id.replace("\\", "");
            id = id.replace("\\\\", "");
        } catch (Throwable e) {
            e.printStackTrace();
            CrashReporter.logException(e);
        }
        // The id is still empty here only when every step above threw before appending; the
        // installation UUID is used instead.
        if (id.equals("")) {
            try {
                id = getInstallationId();
            } catch (Throwable e) {
                e.printStackTrace();
                CrashReporter.logException(e);
            }
        }
        return id;
    }


    /**
     * Created on first call with the application context and reused after that.
     */
    public static SettingsStore getSettingsStore() {
        if (settingsStore == null) {
            settingsStore = new SettingsStore(getContext());
        }
        return settingsStore;
    }

    /**
     * Restores the page counter from two copies, a file under tempDir (with suffix "d" in debug
     * builds) and the "fpc" preference, then stores the chosen value back through savePageCounter.
     * An unreadable or missing file counts as -1.
     */
    public static void loadPageCounter() {
        int fileCounter = -1;
        try {
            File f = new File(tempDir + ".phfp" + (debugBuild ? "d" : ""));
            if (f.exists()) {
                DataInputStream dis = new DataInputStream(new FileInputStream(f));
                String value = dis.readLine();
                dis.close();
                if (value != null && value.length() > 0) {
                    fileCounter = Integer.parseInt(value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.logException(e);
            fileCounter = -1;
        }

        int preferencesCounter = PreferenceManager.getDefaultSharedPreferences(instance).getInt("fpc", -1);

        int counter = -1;
        // A missing preference (-1) or a smaller file value wins, so the lower of two valid counts
        // is kept, and a missing file (-1) wins over any stored preference. Example: file 40 and
        // preference 55 give 40.
        if (preferencesCounter == -1 || fileCounter < preferencesCounter) {
            counter = fileCounter;
        } else {
            counter = preferencesCounter;
        }
        // getPageLimit is 0 outside debug builds, which forces the counter to 0 there.
        int pageLimit = getPageLimit();
        if (pageLimit == 0) {
            counter = 0;
        }
        // A negative counter means no usable count. In a debug build it is stored as the full
        // limit of 100; elsewhere nothing is written. Example: a debug build with no file and
        // preference 55 gives counter -1 and saves 100.
        if (counter < 0) {
            if (pageLimit > 0) {
                savePageCounter(pageLimit);
            }
        } else {
            savePageCounter(counter);
        }
    }

    /**
     * 100 in debug builds and 0 otherwise. A limit of 0 turns off the file copy in savePageCounter
     * and pins loadPageCounter's result to 0.
     */
    public static int getPageLimit() {
        return debugBuild ? 100 : 0;
    }

    /**
     * Reads only the preference copy; a missing value (-1) or any negative value reports 0.
     */
    public static int getPageCounter() {
        int result = PreferenceManager.getDefaultSharedPreferences(instance).getInt("fpc", -1);
        result = result < 0 ? 0 : result;
        return result;
    }

    /**
     * Negative counts are stored as 0. The file copy is written only when a page limit is in
     * force, creating tempDir first if needed. The preference is written in every case, with
     * commit so it is on disk before return.
     */
    public static void savePageCounter(int counter) {
        counter = counter < 0 ? 0 : counter;
        if (getPageLimit() != 0) {
            try {
                File tf = new File(tempDir);
                if (!tf.exists()) {
                    tf.mkdirs();
                }
                if (tf.exists()) {
                    FileOutputStream fos = new FileOutputStream(tempDir + ".phfp" + (debugBuild ? "d" : ""));
                    fos.write(("" + counter).getBytes());
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorReporter.reportException(e);
            }
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(instance);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("fpc", counter);
        editor.commit();
    }

    /**
     * Later getCampaignId calls return a non-empty stored value without checking the asset; an
     * empty string makes them search the fallbacks again.
     */
    public static void setCampaignId(String campaignId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(instance);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("campaign_id", campaignId);
        editor.commit();
    }

    /**
     * Returns the hardware address of the first interface that has one, as upper-case hex pairs
     * joined by colons; for example, bytes 0x0A,0x1B give "0A:1B". An interface with an empty
     * address gives an empty string. If no interface has an address, or any exception occurs, the
     * fixed default is returned.
     */
    public static String getMacAddress() {
        String defaultMac = "02:00:00:00:00:00";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface niface : interfaces) {
                byte[] address = niface.getHardwareAddress();
                if (address == null) {
                    continue;
                }
                StringBuilder buf = new StringBuilder();
                for (byte b : address) {
                    buf.append(String.format("%02X:",b));
                }
                // Drops the trailing colon left by the format string.
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                return buf.toString();
            }
         } catch (Exception e) {
         }
        return defaultMac;
    }

    /**
     * Lookup order: the "campaign_id" preference, then the first line of the CID asset, then a CID
     * entry inside the first /system/app file whose name contains "printhand". The result, "" when
     * nothing is found, is written back to preferences on every call, so an empty value sends
     * later calls through the fallbacks again.
     */
    public static String getCampaignId() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(instance);
        String campaignId = preferences.getString("campaign_id", null);

        if (campaignId == null || "".equals(campaignId)) {
            try {
                DataInputStream dis = new DataInputStream(instance.getAssets().open("CID"));
                String value = dis.readLine();
                dis.close();
                if (value != null && value.length() > 0) {
                    campaignId = value;
                }
            } catch (FileNotFoundException e) {
            } catch (Exception e) {
                e.printStackTrace();
                CrashReporter.logException(e);
            }
        }

        if (campaignId == null || "".equals(campaignId)) {
            try {
                // Only the first matching file in /system/app is opened; the outer loop stops
                // after it whether or not it held a CID entry.
                File f = new File("/system/app");
                File[] files = f.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].getName().toLowerCase().indexOf("printhand") >= 0) {
                            FileInputStream fis = new FileInputStream(files[i]);
                            ZipInputStream zis = new ZipInputStream(fis);
                            ZipEntry ze;
                            while ((ze = zis.getNextEntry()) != null) {
                                // Matches any entry whose name ends in CID, at any path in the
                                // archive; only its first line is read.
                                if (ze.getName().endsWith("CID")) {
                                    DataInputStream dis = new DataInputStream(zis);
                                    String value = dis.readLine();
                                    dis.close();
                                    if (value != null && value.length() > 0) {
                                        campaignId = value;
                                    }
                                    break;
                                }
                            }
                            fis.close();
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                CrashReporter.logException(e);
            }
        }

        campaignId = campaignId == null ? "" : campaignId;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("campaign_id", campaignId);
        editor.commit();

        return campaignId;
    }

    /**
     * Grants premium when the serial starts with a mask from the SID asset, or failing that from a
     * SID entry in a /system/app archive, and the rest of the serial is a number from 500 to
     * 17500. Example: mask "AB" and serial "AB1200" give 1200, which grants premium; "AB17501"
     * does not. A device that is already premium skips both checks.
     */
    public static void checkPremiumSid() {
        if (!isPremium()) {
            try {
                DataInputStream dis = new DataInputStream(instance.getAssets().open("SID"));
                String sidMask = dis.readLine();
                dis.close();
                if (sidMask != null && sidMask.length() > 0) {
                    String sid = Build.SERIAL;
                    if (sid.startsWith(sidMask)) {
                        // A non-numeric remainder throws NumberFormatException, which is logged
                        // and leaves premium unchanged.
                        int v = Integer.valueOf(sid.replace(sidMask, ""));
                        if (v > 499 && v < 17501) {
                            setPremium(true);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
            } catch (Exception e) {
                e.printStackTrace();
                CrashReporter.logException(e);
            }
        }
        // Runs the mask check against the archive copy only if the asset did not already grant
        // premium.
        if (!isPremium()) {
            try {
                File f = new File("/system/app");
                File[] files = f.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].getName().toLowerCase().indexOf("printhand") >= 0) {
                            FileInputStream fis = new FileInputStream(files[i]);
                            ZipInputStream zis = new ZipInputStream(fis);
                            ZipEntry ze;
                            while ((ze = zis.getNextEntry()) != null) {
                                if (ze.getName().endsWith("SID")) {
                                    DataInputStream dis = new DataInputStream(zis);
                                    String sidMask = dis.readLine();
                                    dis.close();
                                    if (sidMask != null && sidMask.length() > 0) {
                                        String sid = Build.SERIAL;
                                        if (sid.startsWith(sidMask)) {
                                            int v = Integer.valueOf(sid.replace(sidMask, ""));
                                            if (v > 499 && v < 17501) {
                                                setPremium(true);
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                            fis.close();
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                CrashReporter.logException(e);
            }
        }
    }

    /**
     * Returns the names of accounts of type "com.google". On failure the error is printed and the
     * list holds whatever was collected before it.
     */
    public static List<String> getGoogleAccounts() {
        List<String> list = new ArrayList<String>();
        AccountManager manager = (AccountManager) instance.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accounts;
        try {
            accounts = manager.getAccountsByType("com.google");
            for (Account account: accounts) {
                list.add(account.name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }



    /**
     * The root depends on the campaign: the app cache dir for the campaign checked here, otherwise
     * the files dir from FileUtils2. A non-null subdirectory argument names a folder under that root
     * that is created on demand.
     */
    public static File getCacheDir(String subdirectory) {
        File dir;
        if (getCampaignId().equals("knox")) {
            dir = instance.getCacheDir();
        } else {
            dir = FileUtils2.getFilesDir(instance);
        }
        if (subdirectory != null) {
            dir = new File(dir, subdirectory);
        }
        // The result of mkdirs is not checked, so the returned directory may not exist.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }




    /**
     * Gets directory for application cache
     * 
     * @param clear флаг очистки кэша перед возвратом
     * @return объект директории
     */
    public static File getCacheDirectory(boolean clear) {
        File dir = null;
        // From Froyo on, the external cache dir is used. getExternalCacheDir returns null when
        // external storage is unavailable, and the resulting NullPointerException switches to the
        // internal cache dir.
        if (DeviceUtils.isFroyoOrLater()) {
            try {
                dir = new File(instance.getExternalCacheDir().getAbsolutePath());
            } catch (java.lang.NullPointerException e) {
                CrashReporter.logException(e);
                dir = new File(instance.getCacheDir().getAbsolutePath());
            } catch (Exception e) {
                CrashReporter.logException(e);
                e.printStackTrace();
            }
        } else {
            // Before Froyo the cache lives under baseDir, so configure must have set it.
            dir = new File(baseDir + "/PrintHand/cache");
        }

        if (!dir.exists()) {
            dir.mkdirs();
        }

        // Only direct children are removed: files are deleted and directories are handed to FileUtils.deleteDirectory.
        if (clear) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file: files) {
                    if (file.isFile()) {
                        file.delete();
                    } else {
                        try {
                            FileUtils.deleteDirectory(file);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return dir;
    }

    /**
     * Gets directory for application files
     * 
     * @param subdirectory имя поддиректории или null
     * @return объект директории
     */
    public static File getFilesDir(String subdirectory) {
        // Not the same root as getCacheDir: this campaign uses baseDir/files here, so baseDir
        // must already be set.
        File dir;
        if (getCampaignId().equals("knox")) {
            dir = new File(baseDir + "/files");
        } else {
            // From Froyo on, this is FileUtils2.getStorageDir, the same directory configure tests
            // when choosing baseDir.
            if (DeviceUtils.isFroyoOrLater()) {
                dir = FileUtils2.getStorageDir();
            } else {
                dir = new File(baseDir + "/PrintService/files");
            }
        }

        if (subdirectory != null) {
            dir = new File(dir, subdirectory);
        }

        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The key is "premium" plus the package name, matching isPremium. After the commit, the
     * dashboard is told to refresh its purchase controls.
     */
    public static void setPremium(boolean premium) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(instance);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("premium" + instance.getPackageName(), premium);
        editor.commit();

        FragmentDashboard.updatePurchaseVisibility();
    }

    public static boolean isPremium() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(instance);
        boolean value = preferences.getBoolean("premium" + instance.getPackageName(), false);
        return value;
    }

    /**
     * True only when the USB service exists and UsbManager.getDeviceList resolves. getMethod never
     * returns null, so a resolved method sets true, and a missing class or method leaves false.
     */
    public static boolean hasUsbHost() {
        boolean hasUsbHostFeature = false;
        try {
            if (instance.getSystemService(Context.USB_SERVICE) != null) {
                try {
                    Class<?> usbManagerClass = Class.forName("android.hardware.usb.UsbManager");
                    Method method = usbManagerClass.getMethod("getDeviceList");
                    hasUsbHostFeature = (method != null);
                } catch (ClassNotFoundException e) {
                } catch (NoSuchMethodException e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.logException(e);
        }
        return hasUsbHostFeature;
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
        return instance;
    }

    private static String installationId = null;

    /**
     * Synchronized and cached. The first call creates INSTALLATION in the app's internal files dir
     * with a random UUID if it is absent, then reads it; later calls return the cached string. Any
     * I/O failure is rethrown unchecked.
     */
    public synchronized static String getInstallationId() {
        if (installationId == null) {

            File installation = new File(instance.getFilesDir(), "INSTALLATION");
            try {
                if (!installation.exists()) {
                    writeInstallationId(installation);
                }
                installationId = readFile(installation);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return installationId;
    }

    /**
     * Reads the whole file into memory and decodes it with the platform default charset; a UUID
     * written by writeInstallationId comes back as the same 36 characters.
     */
    private static String readFile(File file) throws IOException {
    RandomAccessFile f = new RandomAccessFile(file, "r");
    byte[] bytes = new byte[(int)f.length()];
    f.readFully(bytes);
    f.close();
    return new String(bytes);
    }

    private static void writeInstallationId(File installation) throws IOException {
    FileOutputStream out = new FileOutputStream(installation);
    String id = UUID.randomUUID().toString();
    out.write(id.getBytes());
    out.close();
    }

    /**
     * Same lookup chain as getCampaignId but for TID, except that only a found value is stored.
     * Returns null when no source has one, and a stored value is returned without touching the
     * fallbacks.
     */
    public static String getTransactionId() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(instance);
        String transactionId = preferences.getString("transaction_id", null);

        if (transactionId == null) {
            try {
                DataInputStream dis = new DataInputStream(instance.getAssets().open("TID"));
                String tmpTransactionId = dis.readLine();
                dis.close();
                if (tmpTransactionId != null && tmpTransactionId.length() > 0) {
                    transactionId = tmpTransactionId;
                }
            } catch (FileNotFoundException e) {
            } catch (Exception e) {
                e.printStackTrace();
                CrashReporter.logException(e);
            }
        }

        if (transactionId == null) {
            try {
                File f = new File("/system/app");
                File[] files = f.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].getName().toLowerCase().indexOf("printhand") >= 0) {
                            FileInputStream fis = new FileInputStream(files[i]);
                            ZipInputStream zis = new ZipInputStream(fis);
                            ZipEntry ze;
                            while ((ze = zis.getNextEntry()) != null) {
                                if (ze.getName().endsWith("TID")) {
                                    DataInputStream dis = new DataInputStream(zis);
                                    String tmpTransactionId = dis.readLine();
                                    dis.close();
                                    if (tmpTransactionId != null && tmpTransactionId.length() > 0) {
                                        transactionId = tmpTransactionId;
                                    }
                                    break;
                                }
                            }
                            fis.close();
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                CrashReporter.logException(e);
            }
        }

        if (transactionId != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("transaction_id", transactionId);
            editor.commit();
        }

        return transactionId;
    }

    /**
     * Like getTransactionId but with the OTID sources and its own preference key. When nothing is
     * found it returns "" instead of null, and that empty result is not stored.
     */
    public static String getOfflineTransactionId() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(instance);
        String transactionId = preferences.getString("offline_transaction_id", null);

        if (transactionId == null) {
            try {
                DataInputStream dis = new DataInputStream(instance.getAssets().open("OTID"));
                String tmpTransactionId = dis.readLine();
                dis.close();
                if (tmpTransactionId != null && tmpTransactionId.length() > 0) {
                    transactionId = tmpTransactionId;
                }
            } catch (FileNotFoundException e) {
            } catch (Exception e) {
                e.printStackTrace();
                CrashReporter.logException(e);
            }
        }

        if (transactionId == null) {
            try {
                File f = new File("/system/app");
                File[] files = f.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].getName().toLowerCase().indexOf("printhand") >= 0) {
                            FileInputStream fis = new FileInputStream(files[i]);
                            ZipInputStream zis = new ZipInputStream(fis);
                            ZipEntry ze;
                            while ((ze = zis.getNextEntry()) != null) {
                                if (ze.getName().endsWith("OTID")) {
                                    DataInputStream dis = new DataInputStream(zis);
                                    String tmpTransactionId = dis.readLine();
                                    dis.close();
                                    if (tmpTransactionId != null && tmpTransactionId.length() > 0) {
                                        transactionId = tmpTransactionId;
                                    }
                                    break;
                                }
                            }
                            fis.close();
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                CrashReporter.logException(e);
            }
        }

        if (transactionId != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("offline_transaction_id", transactionId);
            editor.commit();
        } else {
            transactionId = "";
        }

        return transactionId;
    }

    /**
     * A separate private preferences file named "restrictions", apart from the default preferences
     * used elsewhere here.
     */
    public static SharedPreferences getRestrictionsPrefs() {
        return instance.getSharedPreferences("restrictions", Context.MODE_PRIVATE);
    }

    /**
     * Created on first call. The XML file lives in the internal files dir and the categories come
     * from SettingCategory. The renderer choice, with two options and "Default" as its default, is
     * registered before load() reads saved values.
     */
    public static ParameterStore getAdvancedSettings() {
        if (advancedSettings == null) {
            advancedSettings = new ParameterManager(new File(instance.getFilesDir(), "advancedsettings_ph.xml").getPath(), instance.getResources(), SettingCategory.values());
            advancedSettings.addEnumParameter("pdf_render_lib", Arrays.asList(new String[] { "Default", "Android native (alpha)" }), SettingCategory.RENDERING, R.string.advanced_parameter_pdf_render_lib, R.string.advanced_parameter_pdf_render_lib_description, "Default");

            advancedSettings.load();
        }
        return advancedSettings;
    }

    // Sends everything written to the stream to the log, one line at a time
    private class LogOutputStream extends ByteArrayOutputStream {

        private String tag;

        public LogOutputStream(String tag) {
            this.tag = tag;
        }

        /**
         * A newline byte is never buffered; it flushes the current line.
         */
        @Override
        public void write(int oneByte) {
            if (oneByte == '\n') {
                flushLine();
            } else {
                super.write(oneByte);
            }
        }

        /**
         * Splits the chunk at each newline, buffering the part before it and then flushing; bytes
         * after the last newline stay buffered. Example: "ab\ncd" logs "ab" and keeps "cd" for the
         * next write.
         */
        @Override
        public void write(byte[] buffer, int offset, int len) {
            int start = offset;
            for (int i = offset; i < offset + len; i++) {
                if (buffer[i] == '\n') {
                    super.write(buffer, start, i - start);
                    start = i + 1;
                    flushLine();
                }
            }
            if (start < offset + len) {
                super.write(buffer, start, offset + len - start);
            }
        }

        /**
         * Logs the buffer, decoded with the default charset, at warning level, then empties it so
         * the next line starts fresh.
         */
        private void flushLine() {
            Log.w(tag, toString());
            reset();
        }

    }

    /**
     * Categories for the advanced settings. The label is resolved from resources through instance
     * when it is asked for, and the value is the constant's name, for example "RENDERING".
     */
    enum SettingCategory implements ParameterStore.Option2 {

        RENDERING {

            @Override
            public String getLabel() {
                return instance.getString(R.string.advanced_category_rendering);
            }
        };


        @Override
        public String getValue() {
            return toString();
        }
        
    }

    /**
     * The checks run in order, so a debug build gets the debug key even in a partner campaign;
     * VendorCheck is consulted only when no campaign flag applies.
     */
    public static String getApiKey() {
        if (debugBuild) {
            return "ANALYTICS_API_KEY_DEBUG";
        } else if (isPartnerCampaign) {
            return "ANALYTICS_API_KEY_PARTNER";
        } else if (isSecondPartnerCampaign) {
            return "ANALYTICS_API_KEY_SECOND_PARTNER";
        } else if (VendorCheck.usesAlternateApiKey()) {
            return "ANALYTICS_API_KEY_ALTERNATE";
        } else {
            return "ANALYTICS_API_KEY_DEFAULT";
        }
    }



    /**
     * The prefix is chosen by campaign flag, followed by a space and the app version from
     * ActivityUtil.
     */
    public static String getUserAgent() {
        if (isPartnerCampaign) {
            return "HM4Android " + ActivityUtil.getAppVersion(PrintHand.getContext());
        } else if (isSecondPartnerCampaign) {
            return "H2P4Android " + ActivityUtil.getAppVersion(PrintHand.getContext());
        } else {
            return "PH4Android " + ActivityUtil.getAppVersion(PrintHand.getContext());
        }
    }

    /**
     * Without a stored path, the default under external storage is created and returned but not
     * saved. A stored path is returned as it is, without creating it.
     */
    public static String getScanPath() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String scanPath = preferences.getString("scan_path", null);
        if (scanPath == null) {
            scanPath = Environment.getExternalStorageDirectory() + "/PrintHandScan";
            new File(scanPath).mkdirs();
        }
        return scanPath;
    }

    /**
     * Only stores the value; getScanPath does not create a stored directory.
     */
    public static void setScanPath(String scanPath) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("scan_path", scanPath);
        editor.commit();
    }

}
