package com.torrofen.printservice;

import com.torrofen.printservice.core.Printer;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.torrofen.printingsdk.ISetLicenseCallback;
import com.torrofen.printingsdk.Result;
import com.torrofen.printingsdk.ResultType;
import com.torrofen.printservice.core.DriverEntry;
import com.torrofen.printservice.core.DriverPackManager;
import com.torrofen.printservice.core.connection.Connection;
import com.torrofen.printservice.core.connection.PdfConnection;
import com.torrofen.printservice.core.connection.UsbConnection;
import com.torrofen.printservice.core.driver.GenericPdfDriver;
import com.torrofen.printservice.core.internal.InternalDriver;
import com.torrofen.printservice.core.internal.SaneDriver;
import com.torrofen.printservice.core.internal.SaneDriver.SaneBackend;
import com.torrofen.printservice.core.scan.SaneNative;
import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.discover.BluetoothDiscover;
import com.torrofen.printservice.discover.BusinessDiscovery;
import com.torrofen.printservice.discover.DiscoverCloud;
import com.torrofen.printservice.discover.DiscoverThread;
import com.torrofen.printservice.discover.EthernetDiscover;
import com.torrofen.printservice.discover.MdnsDiscover;
import com.torrofen.printservice.discover.SaneDiscover;
import com.torrofen.printservice.discover.SmbDiscoveryTask;
import com.torrofen.printservice.discover.SnmpDiscover;
import com.torrofen.printservice.discover.SnmpPrinterDiscovery;
import com.torrofen.printservice.discover.UdpDiscover;
import com.torrofen.printservice.discover.WifiDirectDiscover;
import com.torrofen.printservice.security.FileUtils2;
import com.torrofen.printservice.security.Request;
import com.torrofen.printservice.log.MemoryManager;
import com.torrofen.printservice.log.OAuthTokenClient;
import com.torrofen.printservice.log.Account;
import com.torrofen.printservice.log.PrinterMatcher;
import com.torrofen.printservice.log.TreeNode;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each construction overwrites the static appContext and errorReporter, so the most recently built
 * instance decides what every static helper uses.
 */
public class PrinterManager {

	/** Setting (system property) that points the service's requests at another server. */
	public static final String SERVER_SETTING = "printservice.server";

	/**
	 * Static so that the static syncSls can call onReady after it has read a response element from
	 * the server reply.
	 */
	private static ReadyCallback readyCallback;

	/**
	 * Set by the constructor and read by every static helper here (settings, device id,
	 * installation id, license and feedback requests), which therefore depend on an instance
	 * having been created first.
	 */
	public static Context appContext;

	/**
	 * Null until the constructor runs; reportError and reportErrorWithMessage drop the throwable
	 * while it is null.
	 */
	private static EngineCallback errorReporter;

	private SharedPreferences prefs;

	private DriverPackManager driverManager;

	/**
	 * Previously selected printers, newest first, capped at five by setCurrentPrinter;
	 * refreshPrinters replaces the whole list with the persisted copy.
	 */
	private LinkedList<Printer2> recentPrinters;
	/**
	 * May be a printer that has no driver yet; getConnectedPrinter hides it until a driver is
	 * attached.
	 */
	private Printer2 currentPrinter;

	/**
	 * Threads of the current network scan. Also the lock for starting and stopping them, and its
	 * size is what DiscoverListener.onDiscoverEnd waits for before reporting the end.
	 */
	private List<DiscoverThread> discoverThreads;
	/**
	 * Merged results of the running scan; cleared when a scan or Ethernet discovery starts, and
	 * changed only inside synchronized blocks in DiscoverListener.
	 */
	private List<Printer2> foundPrinters;

	/**
	 * Handles of the single-thread discoveries, kept so that the stop methods and the "still
	 * running" checks can reach the last one started.
	 */
	private DiscoverThread httpDiscover;
	private DiscoverThread cloudDiscover;
	private DiscoverThread ethernetDiscover;
	private DiscoverThread businessDiscover;
	private DiscoverThread bluetoothDiscover;
	private DiscoverThread wifiDirectDiscover;

	/**
	 * Replaced on every accepted startDiscovery call; the worker thread reads it once at its
	 * start.
	 */
	private DiscoverListener discoverListener;
	/**
	 * Reset to false before a connect run. The setup threads call onStart only when it is already
	 * true, and every discovery callback sets it true when it finishes.
	 */
	private boolean busy;

	/**
	 * Ids that syncSls has already handled in this process; an id is checked against the server at
	 * most once per process.
	 */
	private static Set<String> slsIds = new HashSet<String>();
	private String storageDir;

	/**
	 * Cached by getInstallationId after the first read of the installation file.
	 */
	private static String installationId = null;
	/**
	 * Filled by loadDriverPacks during initSaneLibrary, read by DiscoverListener.onPrinterFound to
	 * match scanners, and dropped by clearDriverPacks once all scan threads have ended.
	 */
	List<SaneDriver> driverPacks = null;
	Map<String, SaneBackend> packByKeyword = null;

	/**
	 * Built lazily by getAdvancedSettings on first use.
	 */
	private static com.torrofen.printhandutils.settings.ParameterManager advancedSettings;

	/**
	 * The order matters: MemoryManager needs its context before loadPrinters reads the saved
	 * printer file.
	 */
	public PrinterManager(Context context, EngineCallback callback) {
		appContext = context;

		errorReporter = callback;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		driverManager = new DriverPackManager(context, prefs);

		discoverThreads = new ArrayList<DiscoverThread>();
		foundPrinters = new ArrayList<Printer2>();

		MemoryManager.context = appContext;
		storageDir = FileUtils2.getStoragePath();
		// The saved printer list is loaded only when the file exists; a missing file leaves
		// MemoryManager with nothing loaded.
		File printersFile = new File(storageDir + "/PrintHand/printers.xml");
		if (printersFile != null && printersFile.exists()) {
			MemoryManager.loadPrinters(printersFile);
		}
		// Stays empty until refreshPrinters loads the persisted list.
		recentPrinters = new LinkedList<Printer2>();

		// Strict matching is turned on only when the running package name equals this exact value.
		if ("com.torrofen.printhand.service".equals(appContext.getPackageName())) {
			PrinterMatcher.setStrictMode(true);
		}

	}

	/**
	 * Stored in a static field, so the last callback set is shared by all instances and used by
	 * syncSls.
	 */
	public void setReadyCallback(ReadyCallback readyCallback) {
		PrinterManager.readyCallback = readyCallback;
	}

	/**
	 * Returns one "firstLine|byteCount" entry for each asset under printservice whose name starts
	 * with drv_, e.g. a file whose first line is X and whose stream reports 1200 available bytes
	 * gives "X|1200". An IOException stops the scan and returns the entries gathered so far.
	 */
	public List<String> listDriverFiles() {
		List<String> result = new ArrayList<String>();
		try {
			AssetManager am = appContext.getAssets();
			String[] filesList = am.list("printservice");
			for (int i = 0; i < filesList.length; i++) {
				// drv_splix.dat is left out only when the native library suffix is bb_arm; every
				// other drv_ file is always listed.
				if (filesList[i].startsWith("drv_") && (!filesList[i].equals("drv_splix.dat") || !com.torrofen.printservice.core.DriverPackManager.getLibSuffix(appContext, false).equals("bb_arm"))) {
					InputStream is = am.open("printservice/" + filesList[i]);
					// The count is taken from the raw stream before the reader wraps and buffers
					// it.
					int available = is.available();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					result.add(reader.readLine() + "|" + available);
					reader.close();
					is.close();
				}
			}
		} catch (IOException e) {
			reportError(e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Registers every parameter with its default and calls load() only after all are registered.
	 * The timeouts are in milliseconds, as the discovery code passes them straight to its threads
	 * as timeouts.
	 */
	public static com.torrofen.printhandutils.settings.ParameterStore getAdvancedSettings() {
		if (advancedSettings == null) {
			advancedSettings = new com.torrofen.printhandutils.settings.ParameterManager(new File(appContext.getFilesDir(), "advancedsettings.xml")
					.getPath(), appContext.getResources(), AdvancedCategory.values());
			advancedSettings.addParameter("timeout_wifi_discover", AdvancedCategory.GENERAL,
					com.torrofen.printhandutils.settings.ParameterStore.ValueType.INTEGER, R.string.advanced_parameter_timeout_wifi_discover_title,
					R.string.advanced_parameter_timeout_wifi_discover_description, 15000);
			advancedSettings.addParameter("timeout_bluetooth_discover", AdvancedCategory.GENERAL,
					com.torrofen.printhandutils.settings.ParameterStore.ValueType.INTEGER, R.string.advanced_parameter_timeout_bluetooth_discover_title,
					R.string.advanced_parameter_timeout_bluetooth_discover_description, 15000);
			advancedSettings.addParameter("timeout_wifidirect_discover", AdvancedCategory.GENERAL,
					com.torrofen.printhandutils.settings.ParameterStore.ValueType.INTEGER, R.string.advanced_parameter_timeout_wifidirect_discover_title,
					R.string.advanced_parameter_timeout_wifidirect_discover_description, 5000);
			advancedSettings.addParameter("timeout_init_discover", AdvancedCategory.GENERAL,
					com.torrofen.printhandutils.settings.ParameterStore.ValueType.INTEGER, R.string.advanced_parameter_timeout_init_discover_title,
					R.string.advanced_parameter_timeout_init_discover_description, 4000);
			advancedSettings.addParameter("timeout_init_bluetooth_discover", AdvancedCategory.GENERAL,
					com.torrofen.printhandutils.settings.ParameterStore.ValueType.INTEGER, R.string.advanced_parameter_timeout_init_bluetooth_discover_title,
					R.string.advanced_parameter_timeout_init_bluetooth_discover_description, 10000);
			advancedSettings.addParameter("timeout_init_wifidirect_discover", AdvancedCategory.GENERAL,
					com.torrofen.printhandutils.settings.ParameterStore.ValueType.INTEGER,
					R.string.advanced_parameter_timeout_init_wifidirect_discover_title,
					R.string.advanced_parameter_timeout_init_wifidirect_discover_description, 5000);
			// An enum parameter whose stored value must be one of the four listed strings,
			// starting as "None".
			advancedSettings.addEnumParameter("default_paper", Arrays.asList("None", "A4", "Letter", "4\"x6\" (10x15 cm)"), AdvancedCategory.GENERAL,
					R.string.advanced_parameter_default_paper, R.string.advanced_parameter_default_paper_description, "None");
			advancedSettings.addParameter("timeout_bjnp_connect", AdvancedCategory.TRANSPORT,
					com.torrofen.printhandutils.settings.ParameterStore.ValueType.INTEGER, R.string.advanced_parameter_timeout_bjnp_connect_title,
					R.string.advanced_parameter_timeout_bjnp_connect_description, 180000);
			advancedSettings.addParameter("timeout_bjnp_check", AdvancedCategory.TRANSPORT,
					com.torrofen.printhandutils.settings.ParameterStore.ValueType.INTEGER, R.string.advanced_parameter_timeout_bjnp_check_title,
					R.string.advanced_parameter_timeout_bjnp_check_description, 15000);
			advancedSettings.addParameter("timeout_ipp", AdvancedCategory.TRANSPORT,
					com.torrofen.printhandutils.settings.ParameterStore.ValueType.INTEGER, R.string.advanced_parameter_timeout_ipp_title,
					R.string.advanced_parameter_timeout_ipp_description, 2000);
			advancedSettings.addParameter("timeout_lpd", AdvancedCategory.TRANSPORT,
					com.torrofen.printhandutils.settings.ParameterStore.ValueType.INTEGER, R.string.advanced_parameter_timeout_lpd_title,
					R.string.advanced_parameter_timeout_lpd_description, 15000);
			advancedSettings.addParameter("timeout_raw", AdvancedCategory.TRANSPORT,
					com.torrofen.printhandutils.settings.ParameterStore.ValueType.INTEGER, R.string.advanced_parameter_timeout_raw_title,
					R.string.advanced_parameter_timeout_raw_description, 15000);
			advancedSettings.addParameter("timeout_tpl", AdvancedCategory.TRANSPORT,
					com.torrofen.printhandutils.settings.ParameterStore.ValueType.INTEGER, R.string.advanced_parameter_timeout_tpl_title,
					R.string.advanced_parameter_timeout_tpl_description, 15000);
			advancedSettings.addParameter("timeout_wrpt", AdvancedCategory.TRANSPORT,
					com.torrofen.printhandutils.settings.ParameterStore.ValueType.INTEGER, R.string.advanced_parameter_timeout_wrpt_title,
					R.string.advanced_parameter_timeout_wrpt_description, 15000);
			// A default of 0 adds no USB delay unless the user changes it.
			advancedSettings.addParameter("delay_usb", AdvancedCategory.TRANSPORT,
					com.torrofen.printhandutils.settings.ParameterStore.ValueType.INTEGER, R.string.advanced_parameter_delay_usb_title,
					R.string.advanced_parameter_delay_usb_description, 0);
			advancedSettings.load();
		}
		return advancedSettings;
	}

	public static void reportError(Throwable throwable) {
		if (errorReporter != null) {
			errorReporter.reportException(throwable);
		}
	}

	public static void reportErrorWithMessage(Throwable throwable, String message) {
		if (errorReporter != null) {
			errorReporter.reportException(throwable, message);
		}
	}

	/**
	 * Reloads the persisted recent and current printers and reconnects the current one. busy is
	 * reset first so that the setup thread started later does not call onStart a second time after
	 * the one here.
	 */
	public void refreshPrinters(final ProgressListener callback) {
		busy = false;
		callback.onStart();

		recentPrinters = MemoryManager.loadRecentPrinters();
		currentPrinter = MemoryManager.loadCurrentPrinter();

		// With no saved current printer, connectPrinter simply reports OK.
		connectPrinter(currentPrinter, false, callback);
	}

	/**
	 * Chooses how to reach the printer again from its type. Most branches start a discovery with a
	 * callback class that, when the printer reappears, runs the driver setup; types 6 and 7 go
	 * straight to setup and type 11 is rebuilt in place. A type with no case here starts no work
	 * and reports nothing to the callback.
	 */
	private void connectPrinter(final Printer2 printer, final boolean forceRefresh, final ProgressListener callback) {
		if (printer != null) {
			switch (printer.getType()) {
			case 0:
			case 5:
			case 9:
			case 10: {
				// Passing the printer's ids as a non-empty filter makes startDiscovery stop any
				// running scan instead of refusing to start.
				startDiscovery(new DiscoverCallback(printer, forceRefresh, callback), ((Printer) printer).ids, getAdvancedSettings().getInt(
						"timeout_init_discover", 4000), DiscoverMode.NORMAL_MODE);
				break;
			}
			case 1: {
				startBluetoothDiscover(new DiscoverCallback(printer, forceRefresh, callback), ((Printer) printer).ids, getAdvancedSettings()
						.getInt("timeout_init_bluetooth_discover", 10000));
				break;
			}

			case 7: {
				// Type 7 is the type discoverUsb creates; its driver is the first entry listed for
				// the first transport, set up silently. An empty list ends with SETUP_ERROR.
				List<DriverHandleInfo> driverEntries = driverManager.listDrivers((Connection) printer.getTransports().get(0),
						(Printer) printer);
				if (driverEntries.size() > 0) {
					setupDriver((Printer) printer, driverEntries.get(0), (Connection) printer
							.getTransports().get(0), true, callback);
				} else {
					callback.onFinished(PrintResult.SETUP_ERROR);
				}
				break;
			}
			case 2: {
				// A stored account is preferred over a stored refresh token; with neither, the run
				// ends with OK and no printer is set up.
				String account = prefs.getString("googleCloudAccount", null);
				String refreshToken = prefs.getString("cloudprint_refresh_token", null);
				CloudListener callbackCloud = new CloudDiscoverCallback(printer, callback);
				if (account != null) {
					startCloudDiscover(account, null, callbackCloud, getAdvancedSettings().getInt("timeout_init_discover", 4000));
				} else if (refreshToken != null) {
					startCloudDiscover(null, refreshToken, callbackCloud, getAdvancedSettings().getInt("timeout_init_discover", 4000));
				} else {
					callback.onFinished(PrintResult.OK);
				}
				break;
			}
			case 3: {
				// Type 3 is reached through the SmbDiscoveryTask started by startHttpDiscover,
				// with SearchListener driving the setup.
				startHttpDiscover(new SearchListener(printer, forceRefresh, callback), ((Printer) printer).ids, getAdvancedSettings()
						.getInt("timeout_init_discover", 4000));
				break;
			}
			case 4: {
				startEthernetDiscover(new DiscoverCallback(printer, forceRefresh, callback), ((Printer) printer).ids, getAdvancedSettings()
						.getInt("timeout_init_discover", 4000));
				break;
			}
			case 6:
				// Type 6 skips discovery and sets up on the first transport directly.
				startPrinterSetup((Connection) printer.getTransports().get(0), (Printer) printer, forceRefresh,
						callback);
				break;
			case 8:
				// Reuses the credentials that startBusinessDiscover saved to preferences on an
				// earlier call.
				startBusinessDiscover(prefs.getString("BusinessUsername", null), prefs.getString("BusinessPassword", null),
						prefs.getString("BusinessServer", null), prefs.getBoolean("BusinessUseSSL", false), new BusinessDiscoverCallback(printer, callback),
						getAdvancedSettings().getInt("timeout_init_discover", 4000));
				break;
			case 11: {
				// The PDF printer is rebuilt and made current synchronously, so OK follows
				// immediately.
				addPdfPrinter();
				callback.onFinished(PrintResult.OK);
				break;
			}
			case 12: {
				startWifiDirectDiscover(new DiscoverCallback(printer, forceRefresh, callback), ((Printer) printer).ids, getAdvancedSettings()
						.getInt("timeout_init_wifidirect_discover", 5000));
				break;
			}
			}

		} else {
			// Reports OK from a new thread rather than on the caller's thread.
			new Thread() {
				@Override
				public void run() {
					callback.onFinished(PrintResult.OK);
				}
			}.start();
		}
	}

	/**
	 * Returns null both when nothing is selected and when the selected printer has no driver.
	 */
	public Printer2 getConnectedPrinter() {
		return (currentPrinter != null && ((Printer) currentPrinter).hasDriver()) ? currentPrinter : null;
	}

	/**
	 * Moves the outgoing current printer to the front of the recent list (removing any older
	 * copy), trims the list, then replaces the current printer and persists both. Example: recent
	 * [A,B,C,D,E] with current F and new printer G gives [F,A,B,C,D,E], then removeLast gives
	 * [F,A,B,C,D]. Passing null demotes the current printer and leaves none selected.
	 */
	private void setCurrentPrinter(Printer2 printer) {
		if (currentPrinter != null) {
			if (!recentPrinters.contains(currentPrinter)) {
				recentPrinters.addFirst(currentPrinter);
			} else {
				recentPrinters.remove(currentPrinter);
				recentPrinters.addFirst(currentPrinter);
			}
		}

		// Each call adds at most one entry, so a single removeLast keeps the list at five or
		// fewer.
		if (recentPrinters.size() > 5) {
			recentPrinters.removeLast();
		}
		currentPrinter = printer;
		MemoryManager.saveCurrentPrinter(currentPrinter);
		MemoryManager.saveRecentPrinters(recentPrinters);
	}

	/**
	 * Returns a copy, so callers cannot change the stored list, and leaves out the current
	 * printer.
	 */
	public List<Printer2> getRecentPrinters() {
		List<Printer2> result = new LinkedList<Printer2>();
		result.addAll(recentPrinters);
		if (currentPrinter != null) {
			result.remove(currentPrinter);
		}
		return result;
	}

	/**
	 * Saves only when an entry was actually removed.
	 */
	public void removeRecentPrinter(Printer2 printer) {
		if (printer != null && recentPrinters != null && recentPrinters.contains(printer)) {
			if (recentPrinters.remove(printer)) {
				MemoryManager.saveRecentPrinters(recentPrinters);
			}
		}
	}

	/**
	 * Without a filter, startDiscovery returns false and starts nothing while any earlier scan
	 * thread is still alive.
	 */
	public boolean discoverPrinters(final PrinterCallback callback) {
		return startDiscovery(callback, null, getAdvancedSettings().getInt("timeout_wifi_discover", 15000), DiscoverMode.NORMAL_MODE);
	}

	/**
	 * The 1000 ms timeout also acts as a marker: DiscoverListener stops the scan early when it
	 * sees this value and more than one printer has been found.
	 */
	public boolean refreshDiscovery(final PrinterCallback callback) {
		return startDiscovery(callback, null, 1000, DiscoverMode.NO_DISCOVER);
	}

    /**
     * Main function used to discover printers.
     *
     * @return True if start is successful, false otherwise.
     */
	private boolean startDiscovery(final PrinterCallback callbackMain, final Set<String> filter, final int timeout, final DiscoverMode mode) {
		// A non-empty filter stops any living scan threads and starts a new scan; without a
		// filter, one living thread makes the call return false. The scan itself is set up on a
		// new thread, so the return value says only whether it was started.
		boolean result = true;
		synchronized (discoverThreads) {
			for (DiscoverThread dt : discoverThreads) {
				if (dt.isAlive()) {
					if (filter != null && !filter.isEmpty()) {
						dt.destroy();
					} else {
						result = false;
					}
				}
			}
		}

		if (result) {
			final PrinterCallback callback = callbackMain;
			// Replaced before the worker starts, so the worker reports into the listener of this
			// call.
			discoverListener = new DiscoverListener(callback, timeout);
			new Thread() {
				@Override
				public void run() {
					DiscoverListener currentListener = discoverListener;
					// A null name is the overall start and forwards to the caller's onStart, not a
					// per-thread start.
					currentListener.onDiscoverStart(null);
					// With no usable network, the run ends at once with DISCOVER_ERROR and the
					// ERROR_ETHERNET detail, and no threads are created.
					if (hasNetworkInterface()) {
						foundPrinters.clear();
						synchronized (discoverThreads) {
							discoverThreads.clear();

                            SnmpPrinterDiscovery snmpDiscover = new SnmpPrinterDiscovery(appContext, timeout, driverManager.getAppIdentity(), discoverListener, filter);
                            discoverThreads.add(snmpDiscover);

                            UdpDiscover udpDiscover = new UdpDiscover(appContext, timeout, discoverListener, filter);
                            discoverThreads.add(udpDiscover);

                            MdnsDiscover mdnsDiscover = new MdnsDiscover(appContext, timeout, driverManager.getAppIdentity(), discoverListener, filter);
                            discoverThreads.add(mdnsDiscover);

                            SaneDiscover saneDiscover = new SaneDiscover(appContext, timeout, discoverListener, filter);
                            discoverThreads.add(saneDiscover);

							SnmpDiscover snmpScanDiscover = new SnmpDiscover(appContext, timeout, discoverListener, filter);
                            discoverThreads.add(snmpScanDiscover);
							// The SANE setup runs before any thread starts, so the driver packs
							// and keyword map are ready when the first printer arrives. A missing
							// native library is reported with the library name and the scan goes
							// on without scanner matching.
							try {
								initSaneLibrary();
							} catch (UnsatisfiedLinkError e) {
								e.printStackTrace();
								PrinterManager.reportErrorWithMessage(e, "lib name = " + getLibraryName());
							}

                            // Threads start while the lock is held, so stopDiscoverThreads cannot
                            // run in between and miss threads already added to the list.
                            for (DiscoverThread dt : discoverThreads) {
                                dt.start();
                            }

						}
					} else {
						PrintResult result = PrintResult.DISCOVER_ERROR;
						com.torrofen.printservice.Result result2 = com.torrofen.printservice.Result.ERROR_ETHERNET;

						result.setDetail(result2);
						callback.onFinished(result);
					}
				}
			}.start();
		}

		return result;
	}

	public void stopDiscoverThreads() {
		synchronized (discoverThreads) {
			for (DiscoverThread dt : discoverThreads) {
				if (dt.isAlive()) {
					dt.destroy();
				}
			}
		}
	}

	public void discoverCloud(String account, String refreshToken, final CloudListener callback) {
		startCloudDiscover(account, refreshToken, callback, 15000);
	}

	/**
	 * Saves the account even when it is null, and SharedPreferences treats a null string as a
	 * removal, so a token-only call clears the stored account and the next reconnect uses the
	 * refresh token branch.
	 */
	private void startCloudDiscover(String account, String refreshToken, final CloudListener callback, int timeout) {
		callback.onStart();
		cloudDiscover = new DiscoverCloud(appContext, timeout, prefs, driverManager.getAppIdentity(), account, refreshToken, callback);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("googleCloudAccount", account);
		editor.commit();
		cloudDiscover.start();
	}

	public void discoverBusiness(String userName, String password, String serverUrl, boolean useSSL, final BusinessListener callback) {
		startBusinessDiscover(userName, password, serverUrl, useSSL, callback, 15000);
	}

	/**
	 * The credentials are stored so that connectPrinter can repeat this discovery for type 8
	 * printers.
	 */
	private void startBusinessDiscover(String username, String password, String serverUrl, boolean useSSL, final BusinessListener callback, int timeout) {
		callback.onStart();
		businessDiscover = new BusinessDiscovery(appContext, timeout, prefs, "YOUR_APP_ID", username, password, serverUrl, useSSL, callback);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("BusinessUsername", username);
		editor.putString("BusinessPassword", password);
		editor.putString("BusinessServer", serverUrl);
		editor.putBoolean("BusinessUseSSL", useSSL);
		editor.commit();
		businessDiscover.start();
	}

	/**
	 * Unlike startBusinessDiscover, this saves nothing and does not keep the thread in
	 * businessDiscover, so the stop and reconnect paths do not see it.
	 */
	public void discoverBusinessFull(String username, String password, String serverUrl, boolean useSSL, String workgroup, String workstationId, String driverInfoSender, String locale,
			String encodingId, String smbId, String driverDir, String modelId, String options, final BusinessListener callback, boolean silent) {
		callback.onStart();
		BusinessDiscovery bd = new BusinessDiscovery(appContext, 15000, prefs, "YOUR_APP_ID", username, password, serverUrl, useSSL, workgroup,
				workstationId, driverInfoSender, locale, encodingId, smbId, driverDir, modelId, options, callback, silent);
		bd.start();
	}

	public void createBusinessDiscover(String serverUrl, boolean useSSL, final BusinessListener callback) {
		new BusinessDiscovery(appContext, 15000, serverUrl, useSSL, callback);
	}

	public boolean discoverBluetooth(final PrinterCallback callback) {
		return discoverBluetoothFiltered(callback, null);
	}

	private boolean discoverBluetoothFiltered(final PrinterCallback callback, final Set<String> filter) {
		return startBluetoothDiscover(callback, filter, getAdvancedSettings().getInt("timeout_bluetooth_discover", 15000));
	}

	/**
	 * Returns false without calling the callback while the previous Bluetooth discovery is alive.
	 * When Bluetooth is unavailable it still returns true but reports DISCOVER_ERROR with the
	 * ERROR_BLUETOOTH detail.
	 */
	private boolean startBluetoothDiscover(final PrinterCallback callback, final Set<String> filter, final int timeout) {
		boolean result = true;
		if (bluetoothDiscover != null && bluetoothDiscover.isAlive()) {
			result = false;
		}
		if (result) {
			if (BluetoothDiscover.isAvailable(appContext)) {
				callback.onStart();

				new Thread() {
					@Override
					public void run() {
						// The discovery object is created and started on a new thread, so
						// bluetoothDiscover is assigned only once that thread runs.
						bluetoothDiscover = new BluetoothDiscover(appContext, timeout, callback, filter);
						bluetoothDiscover.start();
					}
				}.start();
			} else {
				PrintResult error = PrintResult.DISCOVER_ERROR;
				com.torrofen.printservice.Result result2 = com.torrofen.printservice.Result.ERROR_BLUETOOTH;

				error.setDetail(result2);
				callback.onFinished(error);
			}
		}
		return result;
	}

	public boolean discoverWifiDirect(final PrinterCallback callback) {
		return discoverWifiDirectFiltered(callback, null);
	}

	private boolean discoverWifiDirectFiltered(final PrinterCallback callback, final Set<String> filter) {
		return startWifiDirectDiscover(callback, filter, getAdvancedSettings().getInt("timeout_wifidirect_discover", 5000));
	}

	/**
	 * Same rules as startBluetoothDiscover, with ERROR_WIFIDIRECT as the detail when Wi-Fi Direct
	 * is unavailable.
	 */
	private boolean startWifiDirectDiscover(final PrinterCallback callback, final Set<String> filter, final int timeout) {
		boolean result = true;
		if (wifiDirectDiscover != null && wifiDirectDiscover.isAlive()) {
			result = false;
		}
		if (result) {
			if (WifiDirectDiscover.isAvailable(appContext)) {
				callback.onStart();

				new Thread() {
					@Override
					public void run() {
						wifiDirectDiscover = new WifiDirectDiscover(appContext, timeout, callback, filter);
						wifiDirectDiscover.start();
					}
				}.start();
			} else {
				PrintResult error = PrintResult.DISCOVER_ERROR;
				com.torrofen.printservice.Result result2 = com.torrofen.printservice.Result.ERROR_WIFIDIRECT;

				error.setDetail(result2);
				callback.onFinished(error);
			}
		}
		return result;
	}

	public DiscoverListener2 discoverHttp(final DiscoveryCallback2 callback) {
		return discoverHttpFiltered(callback, null);
	}

	/**
	 * The task is connected to the given share with the credentials instead of being started, and
	 * is returned so the caller can drive it.
	 */
	public DiscoverListener2 discoverHttpWithCredentials(final DiscoveryCallback2 callback, String host, String path, String login, String password) {
		httpDiscover = new SmbDiscoveryTask(appContext, 15000, callback, null);
		((SmbDiscoveryTask) httpDiscover).connect(host, path, login, password);
		return (DiscoverListener2) httpDiscover;
	}

	private DiscoverListener2 discoverHttpFiltered(final DiscoveryCallback2 callback, final Set<String> filter) {
		return startHttpDiscover(callback, filter, 15000);
	}

	/**
	 * No check for a running task is made; the previous handle is simply replaced.
	 */
	private DiscoverListener2 startHttpDiscover(final DiscoveryCallback2 callback, final Set<String> filter, final int timeout) {
		httpDiscover = new SmbDiscoveryTask(appContext, timeout, callback, filter);
		httpDiscover.start();
		return (DiscoverListener2) httpDiscover;
	}

	public void stopBluetoothDiscover() {
		if (bluetoothDiscover != null) {
			bluetoothDiscover.destroy();
		}
	}

	public void stopWifiDirectDiscover() {
		if (wifiDirectDiscover != null) {
			wifiDirectDiscover.destroy();
		}
	}

	public void discoverEthernet(final PrinterCallback callback) {
		discoverEthernetFiltered(callback, null);
	}

	private void discoverEthernetFiltered(final PrinterCallback callback, final Set<String> filter) {
		startEthernetDiscover(callback, filter, 15000);
	}

	/**
	 * onStart is called before the network check, so the error path still gives the caller a start
	 * and a finish. The Ethernet discovery clears the same foundPrinters list the network scan
	 * uses.
	 */
	private void startEthernetDiscover(final PrinterCallback callback, final Set<String> filter, final int timeout) {
		callback.onStart();
		if (hasNetworkInterface()) {
			foundPrinters.clear();
			ethernetDiscover = new EthernetDiscover(appContext, timeout, callback, filter);
			ethernetDiscover.start();
		} else {
			PrintResult result = PrintResult.DISCOVER_ERROR;
			com.torrofen.printservice.Result result2 = com.torrofen.printservice.Result.ERROR_ETHERNET;

			result.setDetail(result2);
			callback.onFinished(result);
		}
	}

	/**
	 * Lists the attached USB devices with a printer interface. The connection's uri is
	 * "usb://<device>|<interface>|<bulk out endpoint>|<bulk in endpoint or -1>", its name holds
	 * vendor and product id, as UsbSocket reads them.
	 */
	public void discoverUsb(final PrinterCallback callback) {
		// Devices are read once on a new thread, and the whole list is delivered in one
		// onPrintersUpdated call followed by OK.
		callback.onStart();
		new Thread() {
			@Override
			public void run() {
				List<Printer2> printers = new ArrayList<Printer2>();
				UsbManager manager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
				for (UsbDevice device : manager.getDeviceList().values()) {
					for (int i = 0; i < device.getInterfaceCount(); i++) {
						UsbInterface usbInterface = device.getInterface(i);
						// Only interfaces of the USB printer class are considered.
						if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) continue;
						int out = -1;
						int in = -1;
						// The numbers stored are endpoint positions within the interface. Non-bulk
						// endpoints are skipped, and if several bulk endpoints share a direction
						// the last one wins.
						for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
							UsbEndpoint endpoint = usbInterface.getEndpoint(j);
							if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
							if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) out = j; else in = j;
						}
						// An interface without a bulk OUT endpoint cannot take print data and is
						// skipped; a missing IN endpoint stays -1.
						if (out < 0) continue;
						String name = "usb_" + device.getVendorId() + "_" + device.getProductId();
						// Type 7 lets connectPrinter later set up this printer directly on its
						// first transport.
						Printer printer = new Printer(7);
						printer.ids.add(name);
						printer.title = device.getProductName() != null ? device.getProductName() : name;
						printer.model = ((device.getManufacturerName() != null ? device.getManufacturerName() + " " : "") + printer.title).trim();
						printer.description = device.getDeviceName();
						printer.owner = new Account();
						printer.online = true;
						printer.addTransport(new UsbConnection(appContext, name, "usb://" + device.getDeviceName() + "|" + i + "|" + out + "|" + in));
						printers.add(printer);
						// Only the first usable printer interface of each device becomes a
						// printer.
						break;
					}
				}
				callback.onPrintersUpdated(printers);
				callback.onFinished(PrintResult.OK);
			}
		}.start();
	}

	/**
	 * Runs on a new thread and maps each transport to its driver list. The LinkedHashMap keeps
	 * insertion order, so results follow the printer's transport order; null lists are left out,
	 * and an exception or out-of-memory error still delivers the entries gathered before it.
	 */
	public void loadDriverOptions(final Printer2 printer, final ListListener listener) {
		new Thread() {
			@Override
			public void run() {
				listener.onStart();

				LinkedHashMap<ConnectionSpec, List<DriverHandleInfo>> result = new LinkedHashMap<ConnectionSpec, List<DriverHandleInfo>>(10, 0.75f, false);
				try {
					for (ConnectionSpec connection : printer.getTransports()) {
						List<DriverHandleInfo> entries = driverManager.listDrivers((Connection) connection,
								(Printer) printer);
						if (entries != null) {
							result.put(connection, entries);
						}
					}
				} catch (Exception e) {
					reportError(e);
				} catch (OutOfMemoryError e) {
					reportError(e);
				}

				listener.onResults(result);
			}
		}.start();
	}

	/**
	 * The listener always gets exactly one onTreeLoaded call, with an empty Vector when building
	 * the tree fails.
	 */
	public void loadDriverTree(final ConnectionSpec connection, final DriverListener listener) {
		new Thread() {
			@Override
			public void run() {
				listener.onStart();
				try {
					listener.onTreeLoaded(driverManager.buildDriverTree((Connection) connection));

				} catch (Exception e) {
					e.printStackTrace();
					PrinterManager.reportError(e);
					listener.onTreeLoaded(new Vector<TreeNode>());
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					PrinterManager.reportError(e);
					listener.onTreeLoaded(new Vector<TreeNode>());
				}
			}
		}.start();
	}

	/**
	 * Installs using the pack's identity key and no progress listener; the return value says
	 * whether the pack is installed.
	 */
	public boolean installPack(InternalDriver pack, boolean silent) {
		return driverManager.ensureInstalled(pack, ((SaneDriver) pack).identityKey(), false, null, silent);
	}

	/**
	 * Installs with a listener that ignores all progress, as used for the bulk installs in
	 * loadDriverPacks.
	 */
	public boolean installPackSilently(InternalDriver pack) {
		return driverManager.ensureInstalled(pack, false, new ProgressListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onProgress(int percent) {
			}

			@Override
			public void onFinished(PrintResult result) {
			}
		});
	}

	static void copyFile(String from, String to) throws IOException {
		FileUtils2.copyFile(from, to);
	}

	/**
	 * For each backend of the driver, copies its .conf file from a sibling directory named by the
	 * driver key into this library's sane.d directory and appends the backend name to dll.conf,
	 * creating the directory and file when missing. The file is opened in append mode, so lines
	 * from earlier calls stay.
	 */
	public static PrintResult writeSaneConfig(SaneDriver driver) throws IOException {
		PrintResult result = PrintResult.OK;
		Iterator<SaneBackend> backends = driver.deviceIterator();
		FileWriter writer = null;
		
		try {
			String libraryDir = driver.getLibraryDir();

			File dllConfigFile = new File(libraryDir + "/sane/etc/sane.d/dll.conf");

			if (!dllConfigFile.getParentFile().exists()) {
				dllConfigFile.getParentFile().mkdirs();
			}

			if (!dllConfigFile.exists()) {
				dllConfigFile.createNewFile();
			}

			writer = new FileWriter(dllConfigFile, true);

			while (backends.hasNext()) {
				SaneBackend backend = backends.next();
				// Example: library dir "/a/lib", key "k" and backend "b" give source
				// "/a/k/sane/etc/sane.d/b.conf" and destination "/a/lib/sane/etc/sane.d/b.conf".
				String src = libraryDir.substring(0, libraryDir.lastIndexOf('/')) + "/" + driver.getKey() + "/sane/etc/sane.d/" + backend + ".conf";
				String dst = libraryDir + "/sane/etc/sane.d/" + backend + ".conf";
				copyFile(src, dst);

				writer.append(backend + "\n");
			}
		} catch (IOException e) {
			// The first failed copy or write stops the remaining backends; an IOException thrown
			// while closing the writer still reaches the caller.
			result = PrintResult.SETUP_ERROR;
			e.printStackTrace();
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
		return result;
	}

	/**
	 * For a basic pack, first installs every non-basic library silently and writes each one's
	 * configuration, then writes the pack's own. Any failure sets SETUP_ERROR but the remaining
	 * libraries are still processed.
	 */
	public PrintResult installPacks(SaneDriver pack) throws IOException {
		PrintResult result = PrintResult.OK;
		boolean ok;
		if (pack.isBasic()) {
			for (SaneDriver library : SaneDriver.loadLibraries(appContext, null, false)) {
				if (!library.isBasic()) {

					try {
						ok = driverManager.ensureInstalled(library, library.identityKey(), false, new ProgressListener() {
							@Override
							public void onStart() {
							}

							@Override
							public void onProgress(int percent) {
							}

							@Override
							public void onFinished(PrintResult result) {
							}
						}, true);
					} catch (Exception e) {
						result = PrintResult.SETUP_ERROR;
						e.printStackTrace();
						ok = false;
					}

					if (ok) {
						if (writeSaneConfig(library) != PrintResult.OK) {
							result = PrintResult.SETUP_ERROR;
						}
					}
				}
			}
		}
		if (writeSaneConfig(pack) != PrintResult.OK) {
			result = PrintResult.SETUP_ERROR;
		}
		return result;
	}

	/**
	 * True only when the install succeeds and every configuration write in installPacks reports
	 * OK.
	 */
	public boolean installPackage(SaneDriver sanePack, boolean silent, ProgressListener callback) {
		boolean result = false;
		if (driverManager.ensureInstalled(sanePack, silent, callback)) {
			result = true;
			try {
				result = installPacks(sanePack) == PrintResult.OK;
			} catch (IOException e) {
				result = false;
				e.printStackTrace();
			}
		}
		return result;
	}

    /**
     * Set printer passed as current selected printer and connects to this printer.
     *
     * @param printer printer to set selected
     */
	public void selectPrinter(Printer2 printer, boolean forceRefresh, ProgressListener callback) {
		// A printer that already has a driver becomes current at once and gets onFinished without
		// onStart; otherwise the full reconnect runs as in refreshPrinters.
		if (((Printer) printer).hasDriver()) {
			setCurrentPrinter(printer);
			callback.onFinished(PrintResult.OK);
		} else {
			busy = false;
			callback.onStart();
			connectPrinter(printer, forceRefresh, callback);
		}
	}

	/**
	 * On a new thread: opens and closes a transport to check that the printer can be reached,
	 * makes sure the driver pack is installed, then builds the driver on that transport and
	 * applies it to the printer. Each stage has its own error detail: transport, installation or
	 * no connection, and driver.
	 */
	public void setupDriver(final Printer2 printer, final DriverHandleInfo driverInfo, final ConnectionSpec connection, final boolean silent, final ProgressListener callbackListener) {
		new Thread() {
			@Override
			public void run() {
				// The first setup after busy was reset only raises the flag, because the caller
				// already fired onStart; later setups fire onStart themselves.
				if (busy) {
					if (callbackListener != null) {
						callbackListener.onStart();
					}
				} else {
					busy = true;
				}
				try {
					TransportBase transport = ((Connection) connection).createTransport();
					transport.openStream(true);
					transport.close();
					try {
						if (driverManager.ensureInstalled((DriverEntry) driverInfo, silent, callbackListener)) {
							try {
								// When applyOptionSet returns false the printer is not made
								// current, but OK is still reported.
								if (((Printer) printer)
										.applyOptionSet(driverManager.createDriver((DriverEntry) driverInfo, transport))) {
									((Printer) printer).setTransportTypeName(connection.getDisplayName());
									setCurrentPrinter(printer);
								}
								if (callbackListener != null) {
									callbackListener.onFinished(PrintResult.OK);
								}
							} catch (Exception e) {
								e.printStackTrace();
								// A failed driver creation clears the current printer only in
								// silent mode.
								if (silent) {
									setCurrentPrinter(null);
								}
								PrintResult result = PrintResult.SETUP_ERROR;
								com.torrofen.printservice.Result detail = com.torrofen.printservice.Result.ERROR_DRIVER;
								detail.setMessage(e.getMessage());

								result.setDetail(detail);
								if (callbackListener != null) {
									callbackListener.onFinished(result);
								}
							}
						} else {
							PrintResult result = PrintResult.SETUP_ERROR;
							com.torrofen.printservice.Result detail = com.torrofen.printservice.Result.ERROR_LIBRARY_PACK_NOT_INSTALLED;

							result.setDetail(detail);
							if (callbackListener != null) {
								callbackListener.onFinished(result);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();

						PrintResult result = PrintResult.SETUP_ERROR;
						// An exception whose message is exactly "no connection" is reported as
						// ERROR_NO_CONNECTION; any other gives ERROR_LIBRARY_PACK_INSTALLATION.
						com.torrofen.printservice.Result detail = "no connection".equals(e.getMessage()) ? com.torrofen.printservice.Result.ERROR_NO_CONNECTION : com.torrofen.printservice.Result.ERROR_LIBRARY_PACK_INSTALLATION;

						result.setDetail(detail);
						if (callbackListener != null) {
							callbackListener.onFinished(result);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A failed transport probe always clears the current printer and is also sent
					// to the error reporter.
					setCurrentPrinter(null);

					PrintResult result = PrintResult.SETUP_ERROR;
					com.torrofen.printservice.Result detail = com.torrofen.printservice.Result.ERROR_TRANSPORT;
					detail.setMessage(e.getMessage());

					result.setDetail(detail);
					if (callbackListener != null) {
						callbackListener.onFinished(result);
					}

					PrinterManager.reportError(e);
				}
			}
		}.start();
	}

	/**
	 * Like setupDriver, but the driver comes from findDriver for this connection and printer, with
	 * progress ignored. Type 12 opens its probe stream with true and every other type with false.
	 */
	private void startPrinterSetup(final Connection connection, final Printer printer, final boolean forceRefresh, final ProgressListener callback) {
		new Thread() {
			@Override
			public void run() {
				if (busy) {
					callback.onStart();
				} else {
					busy = true;
				}
				TransportBase transport = connection.createTransport();
				try {
					if (printer.type == 12) {
						transport.openStream(true);
					} else {
						transport.openStream(false);
					}
					transport.close();
					if (printer.applyOptionSet(driverManager.findDriver(connection,
							printer, new ProgressListener() {
						@Override
						public void onStart() {
						}

						@Override
						public void onProgress(int percent) {
						}

						@Override
						public void onFinished(PrintResult result) {
						}
					}))) {
						printer.setTransportTypeName(connection.getDisplayName());

						setCurrentPrinter(printer);
						callback.onFinished(PrintResult.OK);
					} else {
						// applyOptionSet returning false, which includes the case where no driver
						// was found, is reported as the library pack not being installed.
						PrintResult result = PrintResult.SETUP_ERROR;
						com.torrofen.printservice.Result detail = com.torrofen.printservice.Result.ERROR_LIBRARY_PACK_NOT_INSTALLED;

						result.setDetail(detail);
						callback.onFinished(result);
					}
				} catch (Exception e) {
					e.printStackTrace();

					PrintResult result = PrintResult.SETUP_ERROR;
					com.torrofen.printservice.Result detail = com.torrofen.printservice.Result.ERROR_TRANSPORT;
					detail.setMessage(e.getMessage());

					result.setDetail(detail);
					callback.onFinished(result);

					// Here the current printer is cleared after the caller has been told of the
					// failure.
					setCurrentPrinter(null);
				}
			}
		}.start();
	}

	/**
	 * Builds a type 11 printer with the generic PDF driver and a PdfConnection, connects its only
	 * transport (index 0) with progress ignored and makes it current.
	 */
	public void addPdfPrinter() {
		Printer pdfPrinter = new Printer(11);
		pdfPrinter.model = "PDF Printer";
		pdfPrinter.title = "PDF Printer";
		pdfPrinter.description = "PDF Printer";
		pdfPrinter.ids.add("printer_pdf");
		pdfPrinter.online = true;
		pdfPrinter.owner = new Account();

		pdfPrinter.applyOptionSet(new GenericPdfDriver(appContext));
		Connection connection = new PdfConnection("pdf", "file.pdf");
		connection.createTransport();
		pdfPrinter.addTransport(connection);
		pdfPrinter.connectTransport(0, new ProgressListener() {
			@Override
			public void onStart() {

			}

			@Override
			public void onProgress(int percent) {

			}

			@Override
			public void onFinished(PrintResult result) {

			}
		});
		pdfPrinter.setTransportTypeName(connection.getDisplayName());
		setCurrentPrinter(pdfPrinter);
	}

	/**
	 * Counts the network interfaces: exactly one gives false, while any other count, including
	 * zero, and any exception give true.
	 */
	public static boolean hasNetworkInterface() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			int interfaceCounter = 0;
			while (interfaces.hasMoreElements()) {
				interfaces.nextElement();
				interfaceCounter++;
			}
			if (interfaceCounter == 1) {
				return false;
			}
		} catch (Exception e) {
			reportError(e);
		}
		return true;
	}

	/**
	 * Reconnect callback for scan-based discoveries. pending records that the target printer was
	 * seen at all; initialized records that it was seen and setup has not yet been started from
	 * onPrintersUpdated, so onFinished sets it up only once.
	 */
	private class DiscoverCallback implements PrinterCallback {

		private Printer2 printer;
		private boolean initialized;
		private ProgressListener callback;
		private boolean forceRefresh;
		private boolean pending;

		public DiscoverCallback(Printer2 printer, boolean forceRefresh, ProgressListener callback) {
			this.printer = printer;
			this.callback = callback;
			this.forceRefresh = forceRefresh;
		}

		@Override
		public void onStart() {
			initialized = false;
			pending = false;
		}

		/**
		 * Called with the full merged list after each change; only updates that contain the target
		 * printer matter.
		 */
		@Override
		public void onPrintersUpdated(List<Printer2> list) {

			if (list.contains(printer)) {
				// The first sighting marks the printer online and arms both flags.
				if (!initialized) {
					((Printer) printer).online = true;
					initialized = true;
					pending = true;
				}
				((Printer) printer).mergeFrom(list.get(list.indexOf(printer)));

				List<ConnectionSpec> connections = printer.getTransports();
				// Setup waits until the printer has as many transports as it has ids, capped at
				// 12. Example: with 3 ids and 2 transports it waits; when a third transport
				// arrives the transports are searched.
				int connectionMaxCount = ((Printer) printer).ids.size() > 12 ? 12 : ((Printer) printer).ids
						.size();

				boolean sane = ((Printer) printer).hasSaneDevice();
				// A transport whose name is one of the ids and whose display name equals the saved
				// transport type is set up at once, and initialized is cleared so onFinished does
				// not set it up again.
				if (connections.size() >= connectionMaxCount) {
					boolean mayContinue = true;
					for (ConnectionSpec connection : connections) {
						if (((Printer) printer).ids
								.contains(((Connection) connection).getName())) {
							if (connection.getDisplayName().equals(printer.getTransportTypeName())) {
								initialized = false;
								startPrinterSetup((Connection) connection, (Printer) printer, forceRefresh, callback);
								mayContinue = false;
							}
						}
						if (sane) {
							if (((Connection) connection).getName().startsWith("sane://")) {
								initialized = false;
							}
						}
						if (!mayContinue) {
							if (!sane) {
								break;
							}
						}
					}
					// Discovery is stopped only after a matching connection was set up for a non-SANE printer
					if (mayContinue || sane) {
						return;
					}
					stopDiscoverThreads();
					stopBluetoothDiscover();
					stopWifiDirectDiscover();
				}
			}

		}

		/**
		 * Called when the whole discovery has ended; sets busy at the end whatever the outcome.
		 */
		@Override
		public void onFinished(PrintResult result) {

			if (result == PrintResult.OK) {
				// If the printer was seen and setup has not started yet, the transports are
				// searched twice: first only those whose display name matches the saved transport
				// type, then any whose name is one of the ids.
				if (pending) {
					if (initialized && printer != null) {
						List<ConnectionSpec> connections = printer.getTransports();
						boolean withConnectionName = false;
						do {
							for (ConnectionSpec connection : connections) {
								boolean mayXecute = withConnectionName || connection.getDisplayName().equals(printer.getTransportTypeName());
								if (((Printer) printer).ids
										.contains(((Connection) connection).getName()) && mayXecute) {
									startPrinterSetup((Connection) connection, (Printer) printer, forceRefresh,
											callback);
									return;
								}
							}
							// When neither pass finds a transport, the current printer is cleared
							// and the run still ends with OK.
							if (withConnectionName) {
								setCurrentPrinter(null);
								callback.onFinished(PrintResult.OK);
								break;
							} else {
								withConnectionName = true;
							}
						} while (true);

					}
				} else {
					// The printer never appeared, which is reported as DISCOVER_ERROR with
					// ERROR_PRINTER_OFF_NETWORK_UNREACHABLE.
					setCurrentPrinter(null);
					PrintResult result2 = PrintResult.DISCOVER_ERROR;
					com.torrofen.printservice.Result result3 = com.torrofen.printservice.Result.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;

					result2.setDetail(result3);
					callback.onFinished(result2);
				}
			} else {
				// Any non-OK result is passed on unchanged after clearing the current printer.
				setCurrentPrinter(null);
				callback.onFinished(result);
			}

			busy = true;
		}
	}

	/**
	 * Shared by all threads of one network scan: merges their printers into foundPrinters, tries
	 * to attach a scanner to new printers, and reports the end once every thread has finished.
	 */
	private class DiscoverListener implements DiscoveryCallback {

		private PrinterCallback callback;
		private int timeoutMs;
		/**
		 * Per-thread state keyed by the thread's name: 0 while running, 2 once ended.
		 */
		private HashMap<String, Integer> statusByName;

		/**
		 * Simple constructor.
		 *
		 * @param callback Callback to use.
		 * @param timeout  Timeout for discover threads.
		 */
		public DiscoverListener(PrinterCallback callback, int timeout) {
			this.callback = callback;
			timeoutMs = timeout;
			statusByName = new HashMap<String, Integer>();
		}

		@Override
		public void onDiscoverStart(String name) {
			synchronized (statusByName) {
				if (name != null) {
					statusByName.put(name, 0);
				} else {
					callback.onStart();
				}

			}
		}

		/**
		 * A printer equal to a known one is merged into it instead of being added. After such a
		 * merge the list is scanned pairwise and later duplicates are merged into the earlier
		 * entry and removed, with j stepped back so the shifted element is not skipped.
		 */
		@Override
		public void onPrinterFound(Printer2 printer) {

			boolean add = true;
			boolean update = false;

			synchronized (foundPrinters) {
				for (Iterator<Printer2> iterator = foundPrinters.iterator(); iterator.hasNext(); ) {
					Printer2 known = iterator.next();
					if (printer.equals(known)) {
						if (((Printer) known).mergeFrom(printer)) {
							callback.onPrintersUpdated(foundPrinters);
						}
						add = false;
					}
				}
				if (!add) {
					for (int i = 0; i < foundPrinters.size(); i++) {
						for (int j = i + 1; j < foundPrinters.size(); j++) {
							if (foundPrinters.get(i).equals(foundPrinters.get(j))) {
								update = true;
								((Printer) foundPrinters.get(i)).mergeFrom(foundPrinters.get(j));
								foundPrinters.remove(j);
								j--;
							}
						}
					}
				}
				if (update) {
					callback.onPrintersUpdated(foundPrinters);
				}

				if (add) {

					foundPrinters.add(printer);
					callback.onPrintersUpdated(foundPrinters);

					// Sane driver logic.
					if (SaneNative.libStatus() == SaneNative.LS_OK && packByKeyword != null && driverPacks != null && printer.getType() == 0) {
						// Scanner matching runs only for newly added type 0 printers when the
						// native SANE library is ready and the packs are loaded. The first
						// keyword, in map iteration order, found in the lowercased title or model
						// picks the backend.
						Printer found = (Printer) printer;

						String modelLowerCase = found.model.toLowerCase();
						String titleLowerCase = found.getTitle().toLowerCase();
						SaneBackend backend = null;
						for (Map.Entry<String, SaneBackend> entry : packByKeyword.entrySet()) {
							if (titleLowerCase.contains(entry.getKey()) || modelLowerCase.contains(entry.getKey())) {
								backend = entry.getValue();
								break;
							}
						}
						if (backend != null) {
							try {
								// A null id from the backend only logs; printers that already have
								// a SANE device or whose model is blacklisted are left unchanged.
								String dev = backend.formatId(found.getPrimaryAddress());
								if (dev != null) {
									if (!found.hasSaneDevice()) {
										MemoryManager.log("TAG", "PrinterReceived scan saneopen, " + dev);
									}
									if (!found.hasSaneDevice() && !backend.isBlacklisted(modelLowerCase)
											&& found.mergeFrom(SaneNative.printerFromPID(new String("sane://" + dev + "|TITLE:" + found.title + "|VENDOR:" + backend.getName() + "|MODEL:" + found.model + "|" + ".scanner")))) {
										callback.onPrintersUpdated(foundPrinters);
									}
								} else {
									MemoryManager.log("TAG", "!!! PrintersManager PrinterReceived: name is NULL");
								}
							} catch (Exception e) {
								e.printStackTrace();
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					}
				}
				// Only a refreshDiscovery run has a 1000 ms timeout; after more than one printer
				// it stops the threads and sets -1 so this happens once.
				if (timeoutMs == 1000) {
					if (foundPrinters.size() > 1) {
						stopDiscoverThreads();
						timeoutMs = -1;
					}
				}
			}
		}

		/**
		 * Ends the run only when no thread is still running and every thread in discoverThreads
		 * has reported. Example: with five threads, {a:2, b:2} has size 2, so nothing happens
		 * until all five names are present with state 2.
		 */
		@Override
		public void onDiscoverEnd(String name) {
			synchronized (statusByName) {
				statusByName.put(name, 2);
				if (!statusByName.containsValue(0) && statusByName.size() == discoverThreads.size()) {
					// The driver packs are released before the caller hears OK, so scanner
					// matching ends with the scan.
					clearDriverPacks();
					callback.onFinished(PrintResult.OK);
				}
			}
		}

	}

	/**
	 * Reconnect callback for cloud printers. Every outcome, including a failed discovery or a
	 * printer that never appeared, is reported to the caller as OK.
	 */
	private class CloudDiscoverCallback implements CloudListener {

		private boolean initialized;
		private ProgressListener callback;
		private Printer2 printer;
		private boolean pending;

		public CloudDiscoverCallback(Printer2 printer, ProgressListener callback) {
			this.printer = printer;
			this.callback = callback;
		}

		/**
		 * Delegates to OAuthTokenClient to turn the refresh token into an access token.
		 */
		@Override
		public String getAccessToken(String refreshToken) {
			return OAuthTokenClient.getAccessToken(refreshToken);
		}

		@Override
		public void onStart() {
			initialized = false;
			pending = false;
		}

		@Override
		public void onPrintersUpdated(List<Printer2> list) {
			if (list.contains(printer)) {
				if (!initialized) {
					((Printer) printer).online = true;
					initialized = true;
					pending = true;
				}
				((Printer) printer).mergeFrom(list.get(list.indexOf(printer)));
			}
		}

		@Override
		public void onFinished(PrintResult result) {

			if (result == PrintResult.OK) {

				if (pending) {
					if (initialized && printer != null) {
						// Only the first transport whose name is one of the ids is set up, always
						// with forceRefresh false.
						for (ConnectionSpec connection : printer.getTransports()) {
							if (((Printer) printer).ids
									.contains(((Connection) connection).getName())) {
								startPrinterSetup((Connection) connection, (Printer) printer, false, callback);
								return;
							}
						}
						setCurrentPrinter(null);
						callback.onFinished(PrintResult.OK);
					}
				} else {
					setCurrentPrinter(null);
					callback.onFinished(PrintResult.OK);
				}
			} else {
				setCurrentPrinter(null);
				callback.onFinished(PrintResult.OK);
			}

			busy = true;

		}

		/**
		 * Clearing initialized stops onFinished from starting a setup after an intent was
		 * delivered.
		 */
		@Override
		public void onIntent(Intent intent) {
			initialized = false;
		}
	}

	/**
	 * Same flow as CloudDiscoverCallback, except the printer is not marked online when seen;
	 * messages and raw results are ignored.
	 */
	private class BusinessDiscoverCallback implements BusinessListener {

		private boolean initialized;
		private ProgressListener callback;
		private Printer2 printer;
		private boolean pending;

		public BusinessDiscoverCallback(Printer2 printer, ProgressListener callback) {
			this.printer = printer;
			this.callback = callback;
		}

		@Override
		public void onStart() {
			initialized = false;
			pending = false;
		}

		@Override
		public void onPrintersUpdated(List<Printer2> list) {
			if (list.contains(printer)) {
				if (!initialized) {
					initialized = true;
					pending = true;
				}
				((Printer) printer).mergeFrom(list.get(list.indexOf(printer)));
			}
		}

		@Override
		public void onFinished(PrintResult result) {

			if (result == PrintResult.OK) {

				if (pending) {
					if (initialized && printer != null) {
						for (ConnectionSpec connection : printer.getTransports()) {
							if (((Printer) printer).ids
									.contains(((Connection) connection).getName())) {
								startPrinterSetup((Connection) connection, (Printer) printer, false, callback);
								return;
							}
						}
						setCurrentPrinter(null);
						callback.onFinished(PrintResult.OK);
					}
				} else {
					setCurrentPrinter(null);
					callback.onFinished(PrintResult.OK);
				}
			} else {
				setCurrentPrinter(null);
				callback.onFinished(PrintResult.OK);
			}

			busy = true;
		}

		@Override
		public void onMessage(String message) {
		}

		@Override
		public void onResults(Map results) {
		}
	}
	
	/**
	 * Reconnect callback for the SmbDiscoveryTask. Each update that contains the printer and a
	 * transport named by one of its ids starts a setup on the first such transport.
	 */
	private class SearchListener implements DiscoveryCallback2 {

		private boolean initialized;
		private ProgressListener callback;
		private Printer2 printer;
		private boolean pending;
		private boolean forceRefresh;

		public SearchListener(Printer2 printer, boolean forceRefresh, ProgressListener callback) {
			this.printer = printer;
			this.callback = callback;
			this.forceRefresh = forceRefresh;
		}

		/**
		 * A cancelled search clears the current printer and still reports OK.
		 */
		@Override
		public void onCancel() {
			setCurrentPrinter(null);
			callback.onFinished(PrintResult.OK);
		}

		@Override
		public void onStart() {
			initialized = false;
			pending = false;
		}

		@Override
		public void onPrintersUpdated(List<Printer2> list) {
			if (list.contains(printer)) {
				if (!initialized) {
					((Printer) printer).online = true;
					initialized = true;
					pending = true;
				}
				((Printer) printer).mergeFrom(list.get(list.indexOf(printer)));
				for (ConnectionSpec connection : printer.getTransports()) {
					if (((Printer) printer).ids
							.contains(((Connection) connection).getName())) {
						// initialized is cleared so that onFinished does not start a second setup
						// for the same sighting.
						initialized = false;
						startPrinterSetup((Connection) connection, (Printer) printer, forceRefresh, callback);
						break;
					}
				}
			}

		}

		@Override
		public void onNotices(List<DiscoverNotice> notices) {

		}

		/**
		 * Non-OK results and a printer that never appeared are both reported as OK after clearing
		 * the current printer.
		 */
		@Override
		public void onFinished(PrintResult result) {

			if (result == PrintResult.OK) {

				if (pending) {
					if (initialized && printer != null) {
						for (ConnectionSpec connection : printer.getTransports()) {
							if (((Printer) printer).ids
									.contains(((Connection) connection).getName())) {
								startPrinterSetup((Connection) connection, (Printer) printer, forceRefresh, callback);
								return;
							}
						}
						setCurrentPrinter(null);
						callback.onFinished(PrintResult.OK);

					}
				} else {
					setCurrentPrinter(null);
					callback.onFinished(PrintResult.OK);
				}
			} else {
				setCurrentPrinter(null);
				callback.onFinished(PrintResult.OK);
			}

			busy = true;

		}
	}

	/**
	 * Passed by the callers of startDiscovery; only NORMAL_MODE and NO_DISCOVER are used here.
	 */
	private enum DiscoverMode {
		NO_DISCOVER, ONLY_SCAN, SCAN_PLUS_WIFI, NORMAL_MODE
	}

	/**
	 * Labels come from string resources through the static appContext, so they follow the device
	 * language; getValue returns the constant's name, e.g. "GENERAL".
	 */
	enum AdvancedCategory implements com.torrofen.printhandutils.settings.ParameterStore.Option2 {
		GENERAL {
			@Override
			public String getLabel() {
				return appContext.getString(R.string.advanced_category_general);
			}
		},
		DRIVER {
			@Override
			public String getLabel() {
				return appContext.getString(R.string.advanced_category_driver);
			}
		},
		TRANSPORT {
			@Override
			public String getLabel() {
				return appContext.getString(R.string.advanced_category_transport);
			}
		},
		SCAN {
			@Override
			public String getLabel() {
				return appContext.getString(R.string.advanced_category_scan);
			}
		};

		@Override
		public String getValue() {
			return toString();
		}

	}

	public static String getDeviceId2() {
		// Joins the telephony device id, Build.SERIAL and ANDROID_ID with spaces and backslashes
		// removed, each in its own try so one failure keeps the other parts. A null part is
		// appended as the text "null", so the installation id is used only when every part was
		// skipped or empty.
		String result = "";
		try {
			TelephonyManager manager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
			result += manager.getDeviceId();
			result = result.replace(" ", "");
			result = result.replace("\\", "");
			result = result.replace("\\\\", "");
		} catch (Throwable e) {
			e.printStackTrace();
			reportError(e);
		}
		try {
			result += Build.SERIAL;
			result = result.replace(" ", "");
			result = result.replace("\\", "");
			result = result.replace("\\\\", "");
		} catch (Throwable e) {
			e.printStackTrace();
			reportError(e);
		}
		try {
			result += Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			result = result.replace(" ", "");
			result = result.replace("\\", "");
			result = result.replace("\\\\", "");
		} catch (Throwable e) {
			e.printStackTrace();
			reportError(e);
		}
		if (result.equals("")) {
			try {
				result = getInstallationId();
			} catch (Throwable e) {
				e.printStackTrace();
				reportError(e);
			}
		}
		return result;
	}

	public static String getMacAddress() {

		try {
			// Uses the first interface that reports a hardware address, formatted as uppercase
			// colon-separated hex; e.g. bytes 0x0A and 0xFF give "0A:FF". An interface with an
			// empty address yields "", and no address at all or an exception gives the fixed
			// fallback string.
			List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface nif : all) {
				byte[] macBytes = nif.getHardwareAddress();
				if (macBytes == null) {
					continue;
				}

				StringBuilder res1 = new StringBuilder();
				for (byte b : macBytes) {

					res1.append(String.format("%02X:", b));
				}

				if (res1.length() > 0) {
					res1.deleteCharAt(res1.length() - 1);
				}
				return res1.toString();
			}

		} catch (Exception ex) {
		}
		return "02:00:00:00:00:00";

	}

	/**
	 * Synchronized so two first calls cannot both create the file. The id is a random UUID written
	 * once on first use, then read back and cached; any I/O failure is rethrown as a
	 * RuntimeException.
	 */
	public synchronized static String getInstallationId() {
		if (installationId == null) {
			File installation = new File(appContext.getFilesDir(), "INSTALLATION");
			try {
				if (!installation.exists())
					writeInstallationId(installation);
				installationId = readFileText(installation);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return installationId;
	}

	private static String readFileText(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		// The whole file is read and decoded with the platform default charset.
		byte[] bytes = new byte[(int) f.length()];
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
	 * A stored result of "255" or "0" reports OK synchronously and returns true. Any other stored
	 * value starts a server check on a new thread and returns false at once; that outcome reaches
	 * the caller only through the callback.
	 */
	private static boolean runLicenseCheck(final ISetLicenseCallback callback) {
		boolean result = false;
		final String ltid = PreferenceManager.getDefaultSharedPreferences(appContext).getString("ltid", null);
		try {
			if (callback != null) {
				callback.start();
			}
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
		String resultRet = PreferenceManager.getDefaultSharedPreferences(appContext).getString("result", "");
		if (resultRet != null) {
			if (!resultRet.equals("255") && !resultRet.equals("0")) {
				new Thread() {
					@Override
					public void run() {
						try {
							if (callback != null) {
								callback.serverCheck();
							}
						} catch (RemoteException e) {
							e.printStackTrace();
							reportError(e);
						}
						// Packages whose name lacks the given prefix are "limited": they use the
						// check endpoint and send no company id, while others use the license
						// endpoint and also send getCampaignId.
						boolean limited = !appContext.getApplicationInfo().packageName.contains("com.torrofen.printhand");
						String url = System.getProperty(SERVER_SETTING, "http://service.example") + "/php/CheckPrintLicense.php";
						if (!limited)
							url = System.getProperty(SERVER_SETTING, "http://service.example") + "/php/GetLicense.php";

						final Request httpClient = Request.create(appContext);
						httpClient.setTimeout(15000);
						try {
							httpClient.addFormParam("id", ltid);
							httpClient.addFormParam("devId", getDeviceId2());
							httpClient.addFormParam("mac", getMacAddress());

							if (!limited) {
								httpClient.addFormParam("company", getCampaignId());
							}

							httpClient.post(url);
							httpClient.logResponse();
							if (httpClient.isSuccessful()) {
								String responseString = null;
								BufferedReader br = new BufferedReader(new InputStreamReader(httpClient.getResponseStream()));
								responseString = br.readLine();
								br.close();
								// Only digits and '-' are kept, and only from lines longer than
								// one character. Example: "  255" gives "255", while a
								// one-character line such as "7" gives "".
								char[] ch = responseString.toCharArray();
								String result = "";
								if (ch.length > 1) {
									for (int i = 0; i < ch.length; i++) {
										if ((ch[i] >= '0' && ch[i] <= '9') || ch[i] == '-') {
											result += ch[i];
										}
									}
								}

								SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
								editor.putString("result", result);
								editor.commit();

								// "255" is accepted for every package, "0" only for packages that
								// are not limited; the filtered value is saved first, so the next
								// check can skip the server.
								if (result.equals("255") || (!limited && result.equals("0"))) {
									if (!limited) {
										// Marks this package as premium in preferences, together
										// with a fragment of its package name.
										editor.putString("dynamixsofware", appContext.getPackageName().substring(4, 19));
										editor.putBoolean("premium" + appContext.getPackageName(), true);
										editor.commit();
									}

									Result resultObj = Result.OK;
									resultObj.setType(ResultType.OK);
									try {
										if (callback != null) {
											callback.finish(resultObj);
										}
									} catch (RemoteException e) {
										reportError(e);
										e.printStackTrace();
									}

								} else {
									Result resultObj = Result.LICENSE_ERROR;
									ResultType type = ResultType.ERROR_LICENSE_CHECK;
									type.setMessage(result);
									resultObj.setType(type);
									try {
										if (callback != null) {
											callback.finish(resultObj);
										}
									} catch (RemoteException e) {
										e.printStackTrace();
										reportError(e);
									}
								}
							} else {
								Result resultObj = Result.LICENSE_ERROR;
								ResultType type = ResultType.ERROR_LICENSE_CHECK;
								type.setMessage(String.valueOf(httpClient.getResponseCode()));
								resultObj.setType(type);
								try {
									if (callback != null) {
										callback.finish(resultObj);
									}
								} catch (RemoteException e) {
									e.printStackTrace();
									reportError(e);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							reportError(e);

							Result resultObj = Result.LICENSE_ERROR;
							ResultType type = ResultType.ERROR_LICENSE_CHECK;
							type.setMessage(String.valueOf(e.getMessage()));
							resultObj.setType(type);
							try {
								if (callback != null) {
									callback.finish(resultObj);
								}
							} catch (RemoteException e1) {
								e.printStackTrace();
								reportError(e1);
							}

						} finally {
							if (httpClient != null) {
								httpClient.disconnect();
							}
						}
					}

				}.start();
			} else {
				Result resultObj = Result.OK;
				resultObj.setType(ResultType.OK);
				try {
					if (callback != null) {
						callback.finish(resultObj);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				result = true;
			}
		} else {
			Result resultObj = Result.LICENSE_ERROR;
			resultObj.setType(ResultType.ERROR_FREE_VERSION);
			try {
				if (callback != null) {
					callback.finish(resultObj);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				reportError(e);
			}
		}
		return result;
	}

	/**
	 * Stores the id and resets the saved result to "-1", which is neither "255" nor "0", so
	 * runLicenseCheck always asks the server.
	 */
	public void checkLicense(String ltid, ISetLicenseCallback callback) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
		editor.putString("ltid", ltid);
		editor.commit();

		editor.putString("result", "-1");
		editor.commit();
		runLicenseCheck(callback);
	}

	public static String getCampaignId() {
		// Looks for the id in order: the preference cache, the first line of the CID asset, then a
		// CID entry inside a matching app package under /system/app. Whatever is found, even "",
		// is saved, so later calls return the cached value without searching again.
		String result = PreferenceManager.getDefaultSharedPreferences(appContext).getString("campaign_id", null);

		if (result == null) {
			try {
				AssetManager assetManager = appContext.getAssets();
				InputStream ins = assetManager.open("CID");
				DataInputStream inputStream = new DataInputStream(ins);
				String str = inputStream.readLine();
				inputStream.close();
				if (str != null && str.length() > 0) {
					result = str;
				}

			} catch (FileNotFoundException e) {

			} catch (Exception e) {
				e.printStackTrace();
				reportError(e);
			}
		}

		if (result == null) {
			try {
				File[] files = new File("/system/app").listFiles();
				if (files != null) {
					for (File file : files) {
						// Only the first file whose lowercased name contains the given text is
						// opened, and only its first CID entry is read.
						if (file.getName().toLowerCase().indexOf("printhand") >= 0) {
							FileInputStream fis = new FileInputStream(file);
							ZipInputStream zis = new ZipInputStream(fis);
							ZipEntry ze = null;
							while ((ze = zis.getNextEntry()) != null) {
								if (ze.getName().endsWith("CID")) {
									DataInputStream inputStream = new DataInputStream(zis);
									String str = inputStream.readLine();
									inputStream.close();
									if (str != null && str.length() > 0) {
										result = str;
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
				reportError(e);
			}
		}

		if (result == null) {
			result = "";
		}

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
		editor.putString("campaign_id", result);
		editor.commit();
		return result;
	}

	public static synchronized void syncSls(final String id) {

		boolean tryToSync;
		if (slsIds.isEmpty() || !slsIds.contains(id)) {
			slsIds.add(id);
			SharedPreferences prefs = appContext.getSharedPreferences("SLS", Context.MODE_PRIVATE);
			long slsRenewTime;
			long curTime = System.currentTimeMillis();
			slsRenewTime = prefs.getLong("SLSRenewTime", curTime - 3660000L);
			tryToSync = (curTime - slsRenewTime) / 1000 > 3600;
			if (!tryToSync) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("SLSRenewTime", curTime);
				editor.commit();
			}
		} else {
			tryToSync = false;
		}

		if (!slsIds.isEmpty() && tryToSync) {
			new Thread() {
				@Override
				public void run() {

					Request httpClient = Request.create(appContext);
					httpClient.setTimeout(15000);
					try {
						StringBuilder sb = new StringBuilder();
						// The request body is a small XML document holding the id and the device
						// id from getDeviceId2.
						sb.append("<data xmlns=\"\">");
						sb.append("<id>").append(id).append("</id>");
						sb.append("<dev_id>").append(getDeviceId2()).append("</dev_id>");
						sb.append("</data>");
						httpClient.setRequestBytes(sb.toString().getBytes());
						httpClient.post(System.getProperty(SERVER_SETTING, "http://service.example") + "/php/CheckSls.php");
						httpClient.logResponse();
						if (httpClient.isSuccessful()) {
							BufferedReader br = new BufferedReader(new InputStreamReader(httpClient.getResponseStream()));
							StringBuilder responsSB = new StringBuilder();
							String c = null;
							while ((c = br.readLine()) != null) {
								responsSB.append(c);
							}
							String xml = responsSB.toString().replace("\n", "").replace("\t", "");
							SharedPreferences prefs = appContext.getSharedPreferences("SLS", Context.MODE_PRIVATE);
							// Every successful reply is appended to a numbered list in the SLS
							// preferences (keys xml0, xml1, ...) with its count under "xml",
							// before parsing.
							int xmlCount = prefs.getInt("xml", 0);
							List<String> xmlList = new ArrayList<String>();
							for (int i = 0; i < xmlCount; i++) {
								xmlList.add(prefs.getString("xml" + i, ""));
							}
							xmlList.add(xml);
							SharedPreferences.Editor editor = prefs.edit();

							editor.putInt("xml", xmlList.size());
							for (int i = 0; i < xmlList.size(); i++) {
								editor.putString("xml" + i, xmlList.get(i));
							}
							editor.commit();
							InputStream stream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
							NodeList childNodes = com.torrofen.printhandutils.XmlUtils.parse(stream).getChildNodes();
							for (int i = 0; i < childNodes.getLength(); i++) {
								Node node = childNodes.item(i);
								if (node.getNodeName().equals("response")) {
									NodeList responseChildNodes = node.getChildNodes();
									for (int j = 0; j < responseChildNodes.getLength(); j++) {
										Node item = responseChildNodes.item(j);
										// An error element ends processing at once, skipping the
										// remaining elements and onReady.
										if (item.getNodeName().equals("error")) {
											return;
										} else {
											if (item.getNodeName().equals("pages_available")) {
												editor.putInt("pages_allowed", Integer.valueOf(item.getTextContent()));
												editor.commit();
											}
											if (item.getNodeName().equals("welcome_text")) {
												editor.putString("welcome_text", item.getTextContent());
												editor.commit();
											}
										}
									}
									// Runs after each response element whose children held no
									// error.
									readyCallback.onReady();
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						reportError(e);
					} finally {
						if (httpClient != null) {
							httpClient.disconnect();
						}
					}
				}
			}.start();
		}
	}

	/**
	 * Keeps at most the first 255 characters of the value.
	 */
	private static String truncate255(String var) {
		if (var.length() > 255) {
			return new String(var.substring(0, 255));
		}
		return new String(var);
	}

	/**
	 * Posts the device model, OS release and app version plus every entry of data, each value cut
	 * to 255 characters, on a new thread; the outcome is only logged.
	 */
	public static void sendFeedback(final Map<String, String> data) {
		new Thread() {
			@Override
			public void run() {
				Request httpClient = Request.create(appContext);
				httpClient.setTimeout(15000);
				try {

					String printHandVer = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
					httpClient.addFormParam("phone_model", truncate255(android.os.Build.MODEL));
					httpClient.addFormParam("android_version", truncate255(android.os.Build.VERSION.RELEASE));
					httpClient.addFormParam("printhand_version", truncate255(printHandVer));
					for (Map.Entry<String, String> entry : data.entrySet()) {
						httpClient.addFormParam(entry.getKey(), truncate255(entry.getValue()));
					}
					httpClient.post(System.getProperty(SERVER_SETTING, "http://www.service.example") + "/php/ScanProblem.php");
					httpClient.logResponse();
					if (httpClient.isSuccessful()) {
						String responseString = httpClient.readBody();
						MemoryManager.log("PrintersManager", "Feedback sended succeussfully. Status line:" + httpClient.getResponseCode() + " " + httpClient.getReasonPhrase());
						MemoryManager.log("PrintersManager", "Feedback Result:" + responseString);
					} else {
						MemoryManager.log("PrintersManager", "Feedback send error");
					}
				} catch (Exception e) {
					e.printStackTrace();
					reportError(e);
				} finally {
					if (httpClient != null) {
						httpClient.disconnect();
					}
				}
			}
		}.start();
	}

    /**
     *
     * @return True if init was successfull, false otherwise.
     */
	public boolean initSaneLibrary() {
		// Installs the basic SANE pack silently, starts the native library only if it is not
		// already running, then loads the driver packs. Exceptions end in false; an
		// UnsatisfiedLinkError is an Error, not an Exception, so it is not caught here and reaches
		// startDiscovery.
		boolean result = true;
		boolean initialized = false;
		try {
			final SaneDriver driver = SaneDriver.loadBasicLibrary(appContext);
			if (installPack(driver, true)) {
				if (SaneNative.libStatus() != SaneNative.LS_OK) {
					SaneNative.saneInit(driver.getLibraryDir(), appContext);
				}
                /* Load driver packs successfully only if there is no error after SaneInit(). */
				if (SaneNative.libStatus() == SaneNative.LS_OK) {
					loadDriverPacks();
				} else {
					MemoryManager.log("PrintersManager", "discover SANE error: library not loaded");
                    result = false;
				}
			} else {
                result = false;
            }
			initialized = result;
		} catch (SaneNative.SaneException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

        return initialized;
	}

	/**
	 * Loads the installed driver packs and their keyword map into packByKeyword.
	 */
	private void loadDriverPacks() {
		// Packs that fail their silent install and the pack labelled "SANE" are removed before the
		// keyword map is built from the rest. An IOException leaves packByKeyword null, which
		// turns off scanner matching in onPrinterFound.
		try {
			driverPacks = SaneDriver.loadAllLibraries(appContext);
			for (Iterator<SaneDriver> iterator = driverPacks.iterator(); iterator.hasNext(); ) {
				SaneDriver pack = iterator.next();
				if (!installPackSilently(pack) || pack.getLabel().equals("SANE")) {
					iterator.remove();
				}
			}
			packByKeyword = SaneDriver.loadDiscoverMap(appContext, driverPacks);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears drivers packages data and sets {@code packByKeyword} to null.
	 */
	private void clearDriverPacks() {
		// Called from onDiscoverEnd, so the packs are loaded again at the next scan's
		// initSaneLibrary.
		if (packByKeyword != null) {
			packByKeyword.clear();
			packByKeyword = null;
		}
		if (driverPacks != null) {
			driverPacks.clear();
			driverPacks = null;
		}
	}

	/**
	 * @return name of Sane libraries used by driverManager.
	 */
	public String getLibraryName() {
		// Used in the error report when the native SANE library cannot be loaded.
		return driverManager.getSaneLibPack();
	}
}
