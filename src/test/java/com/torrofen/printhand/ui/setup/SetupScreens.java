package com.torrofen.printhand.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.RadioButton;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.ActivityDriversBrowser;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;
import com.torrofen.printhand.ui.wizard.ActivityWizard;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.discover.DiscoverBase;
import com.torrofen.printservice.log.TreeNode;
import com.torrofen.stub.StandInPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;

/**
 * What the printer setup tests share: the engine and the stand-in printer on loopback, a fresh
 * start for each test, and the taps a user makes.
 */
public abstract class SetupScreens {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected StandInPrinter standIn;
	protected int rawPort;

	@Before
	public void setUp() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(DiscoverBase.HOSTS_SETTING, "127.0.0.1").commit();
		// a device with no managed restrictions answers with an empty bundle
		shadowOf((android.content.RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.RESTRICTIONS_SERVICE))
				.setApplicationRestrictions(new android.os.Bundle());
		// discovery stays on loopback: SMB names are resolved by DNS only, NetBIOS asks 127.0.0.1
		jcifs.Config.setProperty("jcifs.resolveOrder", "DNS");
		jcifs.Config.setProperty("jcifs.netbios.baddr", "127.0.0.1");
		android.content.pm.FeatureInfo wifiDirect = new android.content.pm.FeatureInfo();
		wifiDirect.name = "android.hardware.wifi.direct";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(wifiDirect);
		// searches of an earlier start are gone
		ActivityPrinter.printersListener = ActivityPrinter.addPrinterListener = ActivityPrinter.discoveryListener = ActivityPrinter.driverListener = null;
		// a new engine for each test, as at each start of the app
		PrintHand.printServiceManager = new PrinterManager(RuntimeEnvironment.getApplication(), null);
		System.setProperty(PrinterManager.SERVER_SETTING, "http://127.0.0.1:9");
		standIn = new StandInPrinter(folder.newFolder("jobs"));
		rawPort = standIn.startRaw(0);
	}

	@After
	public void tearDown() {
		PrintHand.printServiceManager.stopDiscoverThreads();
		standIn.close();
		System.clearProperty(PrinterManager.SERVER_SETTING);
	}

	static void idleUntil(java.util.function.BooleanSupplier done, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				StringBuilder shown = new StringBuilder();
				for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
					shown.append(d instanceof AlertDialog ? shadowOf((AlertDialog) d).getMessage() : d).append("; ");
				}
				throw new AssertionError("timed out; dialogs " + shown);
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Opens the driver browser the screen started, and picks a driver by its folder and name. */
	void pickDriver(android.app.Activity from, String folder, String name) throws Exception {
		Intent browser = shadowOf(from).getNextStartedActivity();
		assertEquals(ActivityDriversBrowser.class.getName(), browser.getComponent().getClassName());
		ActivityDriversBrowser drivers = open(browser, ActivityDriversBrowser.class);
		final ListView list = (ListView) drivers.findViewById(android.R.id.list);
		idleUntil(() -> list.getAdapter().getCount() > 0, 10000);
		clickRow(list, folder);
		clickRow(list, name);
		idleUntil(drivers::isFinishing, 10000);
		assertEquals(1, shadowOf(drivers).getResultCode());
	}

	/** Waits for the answer that no driver was found, and chooses to pick one by hand. */
	static void chooseDriverByHand(android.app.Activity screen) throws InterruptedException {
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& screen.getString(R.string.dialog_driver_not_found_text).equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())), 5000);
		pressOk();
	}

	/** Presses OK (the positive button) on the dialog shown last. */
	static void pressOk() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the list row that shows the given name, as a tap on it does. */
	static void clickRow(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(String.valueOf(((TreeNode) list.getAdapter().getItem(i)).name))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	<T extends android.app.Activity> T open(Intent intent, Class<T> type) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Opens the printer screen and taps the dashboard button of the type; phones get its own screen. */
	ActivityPrinterDetails openType(String type) {
		ActivityPrinter printerScreen = Robolectric.setupActivity(ActivityPrinter.class);
		printerScreen.findViewById(R.id.printer_dashboard).findViewWithTag(type).performClick();
		Intent next = shadowOf(printerScreen).getNextStartedActivity();
		while (next != null && !ActivityPrinterDetails.class.getName().equals(next.getComponent().getClassName())) {
			next = shadowOf(printerScreen).getNextStartedActivity();
		}
		assertNotNull(next);
		return open(next, ActivityPrinterDetails.class);
	}

	/** A USB printer attached to the device, as Android's USB service reports it. */
	static void attachUsbPrinter(String maker, String product) throws Exception {
		UsbInterface printerInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
		printerInterface.setEndpoints(new Parcelable[] { new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
		configuration.setInterfaces(new Parcelable[] { printerInterface });
		Class<?> serialReader = Class.forName("android.hardware.usb.IUsbSerialReader");
		Object noSerial = Proxy.newProxyInstance(serialReader.getClassLoader(), new Class<?>[] { serialReader }, (p, m, a) -> null);
		UsbDevice device = ReflectionHelpers.callConstructor(UsbDevice.class, ClassParameter.from(String.class, "/dev/bus/usb/001/002"),
				ClassParameter.from(int.class, 0x04b8), ClassParameter.from(int.class, 0x0e15), ClassParameter.from(int.class, 0),
				ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(String.class, maker),
				ClassParameter.from(String.class, product), ClassParameter.from(String.class, "1.0"),
				ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[] { configuration }), ClassParameter.from(serialReader, noSerial),
				ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
				ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false));
		shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
		UsbPrinter.received.reset();
	}

	/**
	 * Robolectric's USB request only reads what a test feeds it; here a request the engine queues
	 * sends its bytes, kept as the printer's USB port would receive them.
	 */
	@Implements(android.hardware.usb.UsbRequest.class)
	public static class UsbPrinter extends org.robolectric.shadows.ShadowUsbRequest {
		static final java.io.ByteArrayOutputStream received = new java.io.ByteArrayOutputStream();

		@Implementation
		protected boolean queue(java.nio.ByteBuffer buffer, int length) {
			received.write(buffer.array(), buffer.position(), length);
			buffer.position(buffer.position() + length);
			return true;
		}
	}

	/**
	 * Robolectric's Bluetooth device hands out one socket for all connections, and a closed one
	 * stays closed; here each connection gets a socket of its own, and what is written to it is
	 * kept as the printer's serial port would receive it.
	 */
	@Implements(android.bluetooth.BluetoothDevice.class)
	public static class SerialPrinter extends ShadowBluetoothDevice {
		static final java.io.ByteArrayOutputStream received = new java.io.ByteArrayOutputStream();

		@Implementation
		protected android.bluetooth.BluetoothSocket createRfcommSocketToServiceRecord(java.util.UUID uuid) {
			android.bluetooth.BluetoothSocket socket = Shadow.newInstanceOf(android.bluetooth.BluetoothSocket.class);
			final java.io.InputStream in = shadowOf(socket).getOutputStreamSink();
			Thread reader = new Thread(() -> {
				try {
					for (int b; (b = in.read()) >= 0;) {
						received.write(b);
					}
				} catch (java.io.IOException e) {
					// the connection is closed
				}
			});
			reader.setDaemon(true);
			reader.start();
			return socket;
		}
	}

	/** A printer paired with the device over Bluetooth (use with the SerialPrinter shadow). */
	static void pairPrinter(String name) {
		SerialPrinter.received.reset();
		android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
		adapter.enable();
		android.bluetooth.BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(paired).setName(name);
		// imaging major class, printer minor class
		shadowOf(paired).setBluetoothClass(ReflectionHelpers.callConstructor(android.bluetooth.BluetoothClass.class, ClassParameter.from(int.class, 0x0680)));
		shadowOf(paired).setBondState(android.bluetooth.BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(java.util.Collections.singleton(paired));
	}

	/** A pack as the pack server serves it: its folders, then its one file, stored, as the pack reader needs. */
	static void writePack(java.io.File zip, String name, String content) throws Exception {
		try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
			// its folders first
			for (int i = name.indexOf('/'); i > 0; i = name.indexOf('/', i + 1)) {
				out.putNextEntry(new java.util.zip.ZipEntry(name.substring(0, i + 1)));
				out.closeEntry();
			}
			byte[] data = content.getBytes("US-ASCII");
			java.util.zip.ZipEntry entry = new java.util.zip.ZipEntry(name);
			java.util.zip.CRC32 crc = new java.util.zip.CRC32();
			crc.update(data);
			entry.setMethod(java.util.zip.ZipEntry.STORED);
			entry.setSize(data.length);
			entry.setCrc(crc.getValue());
			out.putNextEntry(entry);
			out.write(data);
		}
	}

	/** The device joins a Wi-Fi network. */
	static void connectWifi() {
		android.content.Context context = RuntimeEnvironment.getApplication();
		((android.net.wifi.WifiManager) context.getSystemService(android.content.Context.WIFI_SERVICE)).setWifiEnabled(true);
		shadowOf((android.net.ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				android.net.ConnectivityManager.TYPE_WIFI, org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
						android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
	}

	/** Opens the wizard from the printer screen's wizard button. */
	ActivityWizard openWizard() {
		ActivityPrinter printerScreen = Robolectric.setupActivity(ActivityPrinter.class);
		printerScreen.findViewById(R.id.button_wizard).performClick();
		return open(shadowOf(printerScreen).getNextStartedActivity(), ActivityWizard.class);
	}

	/** Checks the option on the step shown and presses its Next button. */
	static void choose(ActivityWizard wizard, int option) {
		shadowOf(Looper.getMainLooper()).idle();
		((RadioButton) wizard.findViewById(option)).setChecked(true);
		wizard.findViewById(R.id.next_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The wizard's step on top. */
	static String step(ActivityWizard wizard) {
		android.support.v4.app.FragmentManager fm = wizard.getSupportFragmentManager();
		return fm.getBackStackEntryCount() == 0 ? "" : fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
	}

}
