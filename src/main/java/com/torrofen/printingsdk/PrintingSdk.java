package com.torrofen.printingsdk;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;

/**
 * Encapsulates all operations of the PrintHand library.
 */
public class PrintingSdk {

	/**
	 * Used both as the bind action and as the class name isServiceRunning looks for.
	 */
	private static final String ACTION_PRINTER_LAUNCH_SERVICE = "com.torrofen.printservice.PrintingService";

	/** Entry point for all functions of the library. */
	private IPrintingSdk mService = null;

	private IServiceCallback serviceCallback;

	protected Context context;

	/**
	 * Initializes a new instance of the {@link PrintingSdk} class.
	 * 
	 * @param context
	 *            The context for launching service.
	 */
	public PrintingSdk(Context context) {
		this.context = context;
	}

	/**
	 * Checked that the library service is running or not.
	 * 
	 * @return The flag defining that library service is running or not.
	 */
	public boolean isServiceRunning() {
		// Only the class name is compared, so a service with that class name in any package counts
		// as running.
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service the system reports.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (ACTION_PRINTER_LAUNCH_SERVICE.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Implement {@link IServiceCallback} on your class to know the moment of
	 * service launching.
	 * 
	 * @param serviceCallback
	 *            The instance of {@link IServiceCallback} class which obtains
	 *            the callback when PrintingService is launched.
	 */
	public void startService(IServiceCallback serviceCallback) {
		// Stored before binding so onServiceConnected can notify it.
		this.serviceCallback = serviceCallback;
		Intent intent = new Intent(ACTION_PRINTER_LAUNCH_SERVICE);

		// first try to connect with the free version of PrintHand
		intent.setClassName("com.torrofen.printhand", "com.torrofen.printservice.PrintingService");
		intent.setPackage("com.torrofen.printhand");
		// bindService returns false when no matching service can be bound; the next package is
		// tried then.
		if (!context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
			// then try to connect with the premium version of PrintHand
			intent.setClassName("com.torrofen.printhand.premium", "com.torrofen.printservice.PrintingService");
			intent.setPackage("com.torrofen.printhand.premium");
			context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}

		// The third package is tried based on this new bindService call, which uses whichever
		// intent the steps above left.
		if (!context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
			// then try to connect with the service of PrintHand
			intent.setClassName("com.torrofen.printhand.service", "com.torrofen.printservice.PrintingService");
			intent.setPackage("com.torrofen.printhand.service");
			context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Stops and unbinds library service.
	 */
	public void stopService() {
		// unbindService throws IllegalArgumentException when mConnection is not currently bound.
		context.unbindService(mConnection);
	}

	/**
	 * ServiceConnection callbacks arrive on the main thread.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		/**
		 * New connection is established.
		 * 
		 * @param className
		 *            The concrete component name of the service which runs in
		 *            the target process.
		 * @param service
		 *            The IBinder of the service's communication channel.
		 */
		public void onServiceConnected(ComponentName className, IBinder service) {
			// mService stays null until this runs; calls made earlier throw NullPointerException.
			mService = IPrintingSdk.Stub.asInterface(service);
			if (null != serviceCallback) {
				serviceCallback.onServiceConnected();
			}
		}

		/**
		 * This is called when the connection with the service has been
		 * unexpectedly disconnected --- that is, its process crashed.
		 * 
		 * @param className
		 *            The concrete component name of the service that has been
		 *            disconnected.
		 */
		public void onServiceDisconnected(ComponentName className) {
			// Only a lost connection clears mService; the BIND_AUTO_CREATE binding remains, so
			// onServiceConnected can run again when the service comes back.
			mService = null;
			if (null != serviceCallback)
				serviceCallback.onServiceDisconnected();
		}

	};

	/**
	 * Initializes printer configuration manager and restores the latest printer
	 * settings. The configuration management is necessary for further work with
	 * the printer configuration. You can initialize the configuration with the
	 * previous settings but only for the printer you have selected the last
	 * time. It is impossible to initialize the configuration for the printer
	 * only.
	 * 
	 * @param callback
	 *            Callback {@link ISetupPrinterListener} to notify your
	 *            application on configuration updates.
	 * @throws RemoteException
	 *             if communication fails between this library and Android
	 *             operation system.
	 */
	public void initRecentPrinters(ISetupPrinterListener callback) throws RemoteException {
		// The explicit check raises NullPointerException before any IPC when no service is
		// connected.
		if (mService == null) {
			throw new NullPointerException();
		}
		mService.initRecentPrinters(callback);
	}

	/**
	 * Gets the current printer configuration. You can access to the printer
	 * configuration only if the configuration of the last printer is
	 * initialized before.
	 * 
	 * @return The {@link Printer} instance with the current printer
	 *         configuration.
	 * @throws RemoteException
	 *             if communication fails between this library and Android
	 *             operation system.
	 */
	public Printer getCurrentPrinter() throws RemoteException {
		if (mService == null) {
			throw new NullPointerException();
		}
		return mService.getCurrentPrinter();
	}

	/**
	 * Gets the list of the recent printers used with PrintHand on this device.
	 * The list contains the printers configurations you used recently. Each
	 * printer processes into {@link Printer} class instance.
	 * 
	 * @return The list of the recent printers.
	 * @throws RemoteException
	 *             if communication fails between this library and Android
	 *             operation system.
	 */
	public List<Printer> getRecentPrintersList() throws RemoteException {
		if (mService == null) {
			throw new NullPointerException();
		}
		return mService.getRecentPrintersList();
	}

	/**
	 * Starts the search for the printers available via Wi-Fi. If you use the
	 * search callback, all found printers are returned one-by-one.
	 * 
	 * @param callback
	 *            Callback {@link IDiscoverListener} for notification when a
	 *            printer is found.
	 * @return The flag whether the printer discovery task is running or not.
	 * @throws RemoteException
	 *             if communication fails between this library and Android
	 *             operation system.
	 */
	public boolean startDiscoverWiFi(IDiscoverListener callback) throws RemoteException {
		// No null check here: before connection or after a disconnect this throws
		// NullPointerException, as do the other forwarding methods below.
		return mService.startDiscoverWiFi(callback);
	}

	/**
	 * Starts quick search for the printers available via Wi-Fi. If you use
	 * the search callback, all found printers are returned one-by-one.
	 * 
	 * @param callback
	 *            Callback {@link IDiscoverListener} for notification when the
	 *            printer is found.
	 * @return The flag whether the printer discovery task is running or not.
	 * @throws RemoteException
	 *             if communication fails between this library and Android
	 *             operation system.
	 */
	public boolean startQuickDiscoverWiFi(IDiscoverListener callback) throws RemoteException {
		return mService.startQuickDiscoverWiFi(callback);
	}

	/**
	 * Stops the printer discovery on the Wi-Fi network.
	 * 
	 * @throws RemoteException
	 *             if communication fails between this library and Android
	 *             operation system.
	 */
	public void stopDiscoverWiFi() throws RemoteException {
		mService.stopDiscoverWiFi();
	}

	/**
	 * Gets the list of the user printers from the Cloud.
	 * 
	 * @param email
	 *            The user's account for the Cloud.
	 * @param callback
	 *            Callback {@link IDiscoverCloudListener} for notification on
	 *            the printer found.
	 * @throws RemoteException
	 *             if communication fails between this library and Android
	 *             operation system.
	 */
	public void startDiscoverCloud(String email, IDiscoverCloudListener callback) throws RemoteException {
		mService.startDiscoverCloud(email, callback);
	}
	
	/**
	 * Starts the printer discovery for the printer available via Bluetooth.
	 * 
	 * @param callback
	 *            Callback {@link IDiscoverListener} to notify your application
	 *            when the printer is found.
	 * @return The flag whether the printer discovery task is started or not.
	 * @throws RemoteException
	 */
	public boolean startDiscoverBluetooth(IDiscoverListener callback) throws RemoteException {
		return mService.startDiscoverBluetooth(callback);
	}
	
	/**
	 * Stops the printer discovery for the Bluetooth.
	 * 
	 * @see #startDiscoverBluetooth(IDiscoverListener)
	 * @throws RemoteException
	 */
	public void stopDiscoverBluetooth() throws RemoteException {
		mService.stopDiscoverBluetooth();
	}
	
	/**
     * Starts the search for the printers using SMB protocol available via Wi-Fi. 
     * If you use the search callback, all found printers are returned one-by-one.
     * 
     * @param callback Callback {@link IDiscoverSmbListener} to notify your application on the printer found.
     * @return object for monitoring discovering progress
     * @throws RemoteException
     */
    public IDiscoverSmb startDiscoverSmb(IDiscoverSmbListener callback) throws RemoteException {
    	return mService.startDiscoverSmb(callback);
    }
    
    /**
     * Start the search for the printers. If you use the search callback, all found printers are returned one-by-one.
     *
     * @param callback Callback {@link IDiscoverListener} to notify your application on the printer found.
     * @throws RemoteException
     */
    public void startDiscoverUSB(IDiscoverListener callback) throws RemoteException {
    	mService.startDiscoverUSB(callback);
    }

	/**
	 * This method finds the compatible drivers available in the library,
	 * depending on the printer.
	 * 
	 * @param printer
	 *            The printer for which the manager finds all installed drivers.
	 * @param callback
	 *            Callback {@link IFindDriversListener} for notification when
	 *            list of drivers is generated.
	 * @throws RemoteException
	 *             if communication fails between this library and Android
	 *             operation system.
	 */
	public void findDrivers(Printer printer, IFindDriversListener callback) throws RemoteException {
		mService.findDrivers(printer, callback);
	}

	/**
	 * Gets the list of the drivers for the printer and the transport type.
	 * 
	 * @param printer
	 *            The printer for which the drivers are listed.
	 * @param type
	 *            The transport type.
	 * @param callback
	 *            Callback {@link IGetDriversListener} for notification on
	 *            downloading drivers list.
	 * @throws RemoteException
	 *             if communication fails between this library and Android
	 *             operation system.
	 */
	public void getDriversList(Printer printer, TransportType type, IGetDriversListener callback) throws RemoteException {
		mService.getDriversList(printer, type, callback);
	}

	/**
	 * Performs printer installation. It is necessary to load the driver
	 * processing of print data before printing.
	 * 
	 * @param printer
	 *            The printer selected for printing.
	 * @param isSaveConf
	 *            The flag defining whether the configuration should be saved to
	 *            the history of configured printers.
	 * @param callback
	 *            Callback {@link ISetupPrinterListener} for notification when
	 *            this method operation is finished.
	 * @throws RemoteException
	 *             if communication fails between this library and Android
	 *             operation system.
	 */
	public void setup(Printer printer, boolean isSaveConf, ISetupPrinterListener callback) throws RemoteException {
		// This overload forwards to setupRecent, not setup.
		mService.setupRecent(printer, isSaveConf, callback);
	}

	/**
	 * Performs installation of the printer described by the {@link Printer}
	 * instance. It is necessary to load the driver which processes print data
	 * before printing.
	 * 
	 * @param printer
	 *            The {@link Printer} instance with the printer configuration.
	 * @param driver
	 *            The internal driver identifier.
	 * @param type
	 * 			  Transport type which supports by printer and will be use in printing process.
	 * @param needSaveConfiguration
	 *            The flag defining whether the configuration should be saved to
	 *            the history of configured printers.
	 * @param callback
	 *            Callback interface {@link ISetupPrinterListener} to notify
	 *            when this method operation is finished.
	 * @throws RemoteException
	 *             if communication fails between this library and Android
	 *             operation system.
	 */
	public void setup(Printer printer, DriverHandle driver, TransportType type, boolean needSaveConfiguration, ISetupPrinterListener callback) throws RemoteException {
		mService.setup(printer, driver, type, needSaveConfiguration, callback);
	}

	/**
	 * Launches the printing on the printer selected after the initialization
	 * via the {@link #setup} method.
	 * 
	 * @param pages
	 *            The pages to print.
	 * @param jobCount
	 *            The number of print jobs.
	 * @param callback
	 *            Callback {@link IPrintListener} to notify when this method
	 *            operation is finished.
	 * @throws RemoteException
	 *             if communication fails between this library and Android
	 *             operation system.
	 */
	public void print(List<IPage> pages, int jobCount, IPrintListener callback) throws RemoteException {

		// The service pulls page bitmaps back by index through this stub; pages is read on each
		// call, not copied, so changes to the list after print() returns are seen by later
		// requests.
		IPrintPage.Stub pagesCallback = new IPrintPage.Stub() {

			@Override
			public Bitmap getPage(int i, Rect clip) {
				// The index from the service must be within 0..size-1 of the count sent below;
				// clip is passed through unchanged.
				return pages.get(i).getBitmapFragment(clip);
			}

		};

		// Only the page count crosses here; page content is fetched one page at a time through
		// getPage.
		mService.print(pages.size(), jobCount, pagesCallback, callback);
	}

	/**
	 * Sets new value for the printer option specified by the {@link #setup}
	 * method.
	 * 
	 * @param newOption
	 *            The option to change.
	 * @param newOptionValue
	 *            The value of the new option specified.
	 * @return The flag defining whether the new option value should be applied.
	 * @throws RemoteException
	 *             if communication fails between this library and Android
	 *             operation system.
	 */
	public boolean setCurrentPrinterOptionValue(PrinterOption newOption, PrinterOptionValue newOptionValue) throws RemoteException {
		return mService.setCurrentPrinterOption(newOption, newOptionValue);
	}

	/**
	 * Activates the library.
	 * 
	 * @param email
	 *            The license data passed to the service.
	 * @param callback
	 *            Callback {@link ISetLicenseCallback} to notify your
	 *            application on activation launching and completion.
	 */
	public void setLicense(String email, ISetLicenseCallback callback) {
		// Every exception, including RemoteException and the NullPointerException of an
		// unconnected service, is printed and dropped, so the caller gets no signal and the
		// callback may never run.
		try {
			mService.setLicense(email, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
