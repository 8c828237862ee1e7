package com.torrofen.printhand.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.dialog.ManualPrinterSetupDialog;
import com.torrofen.printhand.ui.ActivityDriversBrowser;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;
import com.torrofen.printhand.ui.phone.ActivitySetupPrinterFromService;
import com.torrofen.printhand.ui.wizard.ActivityWizard;
import com.torrofen.printservice.ConnectionSpec;
import com.torrofen.printservice.DriverHandleInfo;
import com.torrofen.printservice.ListListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.ProgressListener;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.connection.RawConnection;
import com.torrofen.printservice.log.Account;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.discover.DiscoverBase;
import com.torrofen.printservice.log.MemoryManager;
import com.torrofen.printservice.log.TreeNode;
import com.torrofen.printservice.smb.SambaServer;
import com.torrofen.stub.BusinessPrintServer;
import com.torrofen.stub.CloudPrintServer;
import com.torrofen.stub.StandInPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;

/**
 * Printer setup as a user reaches it from the printer screen (ActivityPrinter), against the
 * engine and the stand-in printer on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterSetupScreensTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private StandInPrinter standIn;
	private int rawPort;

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
	private void pickDriver(android.app.Activity from, String folder, String name) throws Exception {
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

	private <T extends android.app.Activity> T open(Intent intent, Class<T> type) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Opens the printer screen and taps the dashboard button of the type; phones get its own screen. */
	private ActivityPrinterDetails openType(String type) {
		ActivityPrinter printerScreen = Robolectric.setupActivity(ActivityPrinter.class);
		printerScreen.findViewById(R.id.printer_dashboard).findViewWithTag(type).performClick();
		Intent next = shadowOf(printerScreen).getNextStartedActivity();
		while (next != null && !ActivityPrinterDetails.class.getName().equals(next.getComponent().getClassName())) {
			next = shadowOf(printerScreen).getNextStartedActivity();
		}
		assertNotNull(next);
		return open(next, ActivityPrinterDetails.class);
	}

	/** A receipt printer on the stand-in's raw port, set up by the engine as the manual dialog would. */
	private Printer2 setUpPrinter(String title) throws Exception {
		final Printer printer = new Printer(6);
		printer.title = title;
		printer.model = "Epson TM-P80";
		printer.owner = new Account();
		printer.ids.add(title + "._pdl-datastream._tcp.local.");
		printer.addTransport(new RawConnection(title + "._pdl-datastream._tcp.local.", "pdl://127.0.0.1:" + rawPort));
		final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		PrintHand.printServiceManager.loadDriverOptions(printer, new ListListener() {
			public void onStart() {
			}

			public void onResults(java.util.LinkedHashMap<ConnectionSpec, java.util.List<DriverHandleInfo>> drivers) {
				PrintHand.printServiceManager.setupDriver(printer, drivers.get(printer.getTransports().get(0)).get(0), printer.getTransports().get(0), true,
						new ProgressListener() {
							public void onStart() {
							}

							public void onProgress(int percent) {
							}

							public void onFinished(PrintResult result) {
								done.countDown();
							}
						});
			}
		});
		assertTrue(done.await(10, java.util.concurrent.TimeUnit.SECONDS));
		assertEquals(printer, PrintHand.printServiceManager.getConnectedPrinter());
		return printer;
	}

	@Test
	public void recentPrinterIsPickedAndRemoved() throws Exception {
		Printer2 first = setUpPrinter("First");
		Printer2 second = setUpPrinter("Second");
		Printer2 third = setUpPrinter("Third");
		ActivityPrinterDetails recent = openType("recent");
		ListView list = (ListView) recent.findViewById(android.R.id.list);
		// the recent printers, then the current one
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(third, list.getAdapter().getItem(2));
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		// the free edition shows its banner first
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof com.torrofen.printhand.ui.dialog.BannerAdDialog, 5000);
		pressOk();
		assertTrue(recent.isFinishing());
		assertEquals(first, PrintHand.printServiceManager.getConnectedPrinter());
		assertEquals(1, shadowOf(recent).getResultCode());

		// the screen again: the current printer has no remove button, a recent one goes
		recent = openType("recent");
		list = (ListView) recent.findViewById(android.R.id.list);
		View firstRow = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		assertEquals(View.GONE, firstRow.findViewById(R.id.bt_remove_recent_printer).getVisibility());
		View row = list.getAdapter().getView(0, null, list);
		Printer2 removed = (Printer2) list.getAdapter().getItem(0);
		row.findViewById(R.id.bt_remove_recent_printer).performClick();
		assertFalse(PrintHand.printServiceManager.getRecentPrinters().contains(removed));
		assertEquals(2, list.getAdapter().getCount());
	}

	/** A USB printer attached to the device, as Android's USB service reports it. */
	private static void attachUsbPrinter(String maker, String product) throws Exception {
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

	}

	@Test
	public void wizardSetsUpAUsbPrinterAndPrintsItsTestPage() throws Exception {
		attachUsbPrinter("Epson", "TM-P80");
		ActivityPrinter printerScreen = Robolectric.setupActivity(ActivityPrinter.class);
		printerScreen.findViewById(R.id.button_wizard).performClick();
		ActivityWizard wizard = open(shadowOf(printerScreen).getNextStartedActivity(), ActivityWizard.class);
		((android.widget.RadioButton) wizard.findViewById(R.id.via_usb)).setChecked(true);
		wizard.findViewById(R.id.next_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final ListView list = (ListView) wizard.findViewById(android.R.id.list);
		idleUntil(() -> list.getAdapter().getCount() > 0, 5000);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		idleUntil(() -> "test_print".equals(step(wizard)), 5000);
		((android.widget.RadioButton) wizard.findViewById(R.id.print_test)).setChecked(true);
		wizard.findViewById(R.id.next_button).performClick();
		idleUntil(() -> "print_result".equals(step(wizard)), 10000);
	}

	@Test
	public void wizardSetsUpABusinessPrinterThroughItsTestPrint() throws Exception {
		BusinessPrintServer business = new BusinessPrintServer("alice", "secret");
		business.addPrinter("Floor2-Color", "Acme Color 500", true);
		try {
			ActivityPrinter printerScreen = Robolectric.setupActivity(ActivityPrinter.class);
			printerScreen.findViewById(R.id.button_wizard).performClick();
			ActivityWizard wizard = open(shadowOf(printerScreen).getNextStartedActivity(), ActivityWizard.class);
			((android.widget.RadioButton) wizard.findViewById(R.id.somewhere_else)).setChecked(true);
			wizard.findViewById(R.id.next_button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			((android.widget.RadioButton) wizard.findViewById(R.id.business)).setChecked(true);
			wizard.findViewById(R.id.next_button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// the business step asks for the account first
			idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.auth_login) != null, 5000);
			AlertDialog signIn = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) signIn.findViewById(R.id.auth_login)).setText("alice");
			((EditText) signIn.findViewById(R.id.auth_password)).setText("secret");
			((EditText) signIn.findViewById(R.id.auth_server)).setText(business.getUrl());
			pressOk();
			final ListView list = (ListView) wizard.findViewById(android.R.id.list);
			idleUntil(() -> list.getAdapter().getCount() > 0, 5000);
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			idleUntil(() -> "test_print".equals(step(wizard)), 5000);
			assertEquals(8, PrintHand.printServiceManager.getConnectedPrinter().getType());
			((android.widget.RadioButton) wizard.findViewById(R.id.print_test)).setChecked(true);
			wizard.findViewById(R.id.next_button).performClick();
			idleUntil(() -> "print_result".equals(step(wizard)), 10000);
		} finally {
			business.close();
		}
	}

	/** The wizard's step on top. */
	private static String step(ActivityWizard wizard) {
		android.support.v4.app.FragmentManager fm = wizard.getSupportFragmentManager();
		return fm.getBackStackEntryCount() == 0 ? "" : fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
	}

	@Test
	public void usbPrinterIsFoundAndSetUp() throws Exception {
		attachUsbPrinter("EPSON", "TM-T20");

		ActivityPrinterDetails usb = openType("usb");
		final ListView list = (ListView) usb.findViewById(android.R.id.list);
		idleUntil(() -> list.getAdapter().getCount() > 0, 5000);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// no driver matches its name: the user picks one in the driver browser
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& usb.getString(R.string.dialog_driver_not_found_text).equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())), 5000);
		pressOk();
		pickDriver(usb, "Generic", "Generic OKI ML (9 pin dot matrix)");
		assertTrue(PrintHand.printServiceManager.getConnectedPrinter().getTransports().get(0).getUri().startsWith("usb://"));
	}

	@Test
	public void windowsSharedPrinterIsSetUpWithAndWithoutPassword() throws Exception {
		SambaServer samba = new SambaServer();
		try {
			assertTrue(setUpSmbPrinter("", "").getTransports().get(0).getUri().endsWith("@127.0.0.1:" + samba.port + "/smbtest/"));
			assertTrue(setUpSmbPrinter(samba.user, SambaServer.PASSWORD).getTransports().get(0).getUri()
					.contains("%3B" + samba.user + "%3A" + SambaServer.PASSWORD + "@127.0.0.1"));
		} finally {
			samba.stop();
		}
	}

	/** Windows printers: the share's server and workgroup typed in by hand, its printer picked with a driver. */
	private Printer2 setUpSmbPrinter(String login, String password) throws Exception {
		ActivityPrinterDetails smb = openType("smb");
		smb.findViewById(R.id.button_manual_setup).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.printer_path)).setText("127.0.0.1");
		((EditText) dialog.findViewById(R.id.printer_domain)).setText("TESTGRP");
		((EditText) dialog.findViewById(R.id.edit_login)).setText(login);
		((EditText) dialog.findViewById(R.id.edit_password)).setText(password);
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		final ListView list = (ListView) smb.findViewById(android.R.id.list);
		idleUntil(() -> list.getAdapter().getCount() > 0 && list.getAdapter().getItem(list.getAdapter().getCount() - 1) instanceof Printer2, 10000);
		int last = list.getAdapter().getCount() - 1;
		list.performItemClick(list.getAdapter().getView(last, null, list), last, last);
		pickDriver(smb, "Generic", "Generic OKI ML (9 pin dot matrix)");
		return PrintHand.printServiceManager.getConnectedPrinter();
	}

	@Test
	public void printerPickedInAndroidsPrintDialogIsSetUp() throws Exception {
		// what the print service's discovery session hands on: the picked printer and the action
		Printer printer = new Printer(6);
		printer.title = "Picked";
		printer.model = "Epson TM-P80";
		printer.owner = new Account();
		printer.ids.add("Picked._pdl-datastream._tcp.local.");
		printer.addTransport(new RawConnection("Picked._pdl-datastream._tcp.local.", "pdl://127.0.0.1:" + rawPort));
		ActivityPrinter.selectedPrinter = printer;
		Intent intent = new Intent("com.torrofen.printhand.action.setup.printer.from.service");
		assertEquals(ActivitySetupPrinterFromService.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		ActivitySetupPrinterFromService setup = open(intent, ActivitySetupPrinterFromService.class);
		// its driver is set up, and the print service is told
		idleUntil(setup::isFinishing, 5000);
		assertEquals(printer, PrintHand.printServiceManager.getConnectedPrinter());
		boolean told = false;
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			told |= "printer_setup".equals(sent.getAction());
		}
		assertTrue(told);
	}

	@Test
	public void cloudPrinterIsSetUp() throws Exception {
		CloudPrintServer cloud = new CloudPrintServer("refresh-1");
		cloud.addPrinter("p1", "Acme Jet 100", "Office Jet", "0");
		System.setProperty("printservice.cloudprint", cloud.getUrl() + "/cloudprint");
		System.setProperty("printservice.oauth", cloud.getUrl() + "/o/oauth2/token");
		// signed in earlier: the account's refresh token is kept
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("cloudprint_refresh_token", "refresh-1").commit();
		try {
			ActivityPrinterDetails screen = openType("cloud");
			final ListView list = (ListView) screen.findViewById(android.R.id.list);
			idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 5000);
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			idleUntil(() -> ShadowDialog.getLatestDialog() instanceof com.torrofen.printhand.ui.dialog.BannerAdDialog, 5000);
			pressOk();
			assertTrue(screen.isFinishing());
			assertEquals("Office Jet", PrintHand.printServiceManager.getConnectedPrinter().getTitle());
		} finally {
			cloud.close();
			System.clearProperty("printservice.cloudprint");
			System.clearProperty("printservice.oauth");
		}
	}

	@Test
	public void businessPrinterIsSetUpAfterSigningIn() throws Exception {
		BusinessPrintServer business = new BusinessPrintServer("alice", "secret");
		business.addPrinter("Floor2-Color", "Acme Color 500", true);
		try {
			ActivityPrinterDetails screen = openType("business");
			screen.findViewById(R.id.button_accounts).performClick();
			AlertDialog signIn = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) signIn.findViewById(R.id.auth_login)).setText("alice");
			((EditText) signIn.findViewById(R.id.auth_password)).setText("secret");
			((EditText) signIn.findViewById(R.id.auth_server)).setText(business.getUrl());
			pressOk();
			final ListView list = (ListView) screen.findViewById(android.R.id.list);
			idleUntil(() -> list.getAdapter().getCount() > 0, 5000);
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			idleUntil(() -> ShadowDialog.getLatestDialog() instanceof com.torrofen.printhand.ui.dialog.BannerAdDialog, 5000);
			pressOk();
			assertTrue(screen.isFinishing());
			assertEquals(8, PrintHand.printServiceManager.getConnectedPrinter().getType());
		} finally {
			business.close();
		}
	}

	@Test
	public void manualSetupConnectsByEachProtocolAndRefusesABadAddress() throws Exception {
		int[] ports = { rawPort, standIn.startLpd(0), standIn.startIpp(0), standIn.startBjnp(0), standIn.startWprt(0) };
		String[] schemes = { "pdl://", "lpd://", "ipp://", "bjnp://", "wprt://" };
		ActivityPrinterDetails wifi = openType("wifi");
		for (int i = 0; i < ports.length; i++) {
			ActivityPrinter.selectedPrinter = null;
			submitManualSetup(wifi, i, "127.0.0.1", ports[i]);
			idleUntil(() -> ActivityPrinter.selectedPrinter != null, 5000);
			assertTrue(ActivityPrinter.printerSettings.getUri().startsWith(schemes[i] + "127.0.0.1:" + ports[i]));
			assertEquals(ActivityDriversBrowser.class.getName(), shadowOf(wifi).getNextStartedActivity().getComponent().getClassName());
		}
		// a malformed address, or an empty one (this device itself, where no printer listens), does
		// not connect: the transport error is shown and no printer is taken
		ActivityPrinter.selectedPrinter = null;
		for (String address : new String[] { "127.0.0.1:x", "" }) {
			int shown = ShadowDialog.getShownDialogs().size();
			submitManualSetup(wifi, 0, address, address.isEmpty() ? 1 : rawPort);
			idleUntil(() -> ShadowDialog.getShownDialogs().size() > shown + 2 && ShadowDialog.getLatestDialog().isShowing(), 5000);
			assertEquals(wifi.getString(R.string.error_transport), String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
			assertNull(ActivityPrinter.selectedPrinter);
		}
	}

	private static void submitManualSetup(ActivityPrinterDetails screen, int protocol, String address, int port) {
		screen.findViewById(R.id.button_manual_setup).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.printer_name)).setText("Office");
		((EditText) dialog.findViewById(R.id.ip_address)).setText(address);
		((Spinner) dialog.findViewById(R.id.protocol)).setSelection(protocol);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) dialog.findViewById(R.id.port_number)).setText(Integer.toString(port));
		// LPD names a queue
		((EditText) dialog.findViewById(R.id.queue)).setText(protocol == 1 ? "lp" : "");
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void bluetoothPrinterIsFoundAndGoesToTheDriverChoice() throws Exception {
		android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
		adapter.enable();
		android.bluetooth.BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(paired).setName("Receipt Printer");
		shadowOf(adapter).setBondedDevices(java.util.Collections.singleton(paired));
		ActivityPrinterDetails bluetooth = openType("bluetooth");
		final ListView list = (ListView) bluetooth.findViewById(android.R.id.list);
		idleUntil(() -> list.getAdapter().getCount() > 0, 5000);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& bluetooth.getString(R.string.dialog_driver_not_found_text).equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())), 5000);
		pressOk();
		// the driver is chosen for the printer's Bluetooth connection
		assertEquals("00:11:22:33:44:55", ActivityPrinter.printerSettings.getUri());
		assertEquals(ActivityDriversBrowser.class.getName(), shadowOf(bluetooth).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pdfPrinterIsSelected() throws Exception {
		// the PDF printer is offered in debug builds only
		PrintHand.debugBuild = true;
		ActivityPrinter printerScreen = Robolectric.setupActivity(ActivityPrinter.class);
		printerScreen.findViewById(R.id.printer_dashboard).findViewWithTag("print_pdf").performClick();
		assertTrue(printerScreen.isFinishing());
		assertEquals(11, PrintHand.printServiceManager.getConnectedPrinter().getType());
		PrintHand.debugBuild = false;
	}

	@Test
	public void printerAddedByIpAddressGetsADriver() throws Exception {
		ActivityPrinterDetails wifi = openType("wifi");
		wifi.findViewById(R.id.button_manual_setup).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.printer_name)).setText("Office");
		((EditText) dialog.findViewById(R.id.ip_address)).setText("127.0.0.1");
		((Spinner) dialog.findViewById(R.id.protocol)).setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) dialog.findViewById(R.id.port_number)).setText(Integer.toString(rawPort));
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> ActivityPrinter.selectedPrinter != null && "Office".equals(ActivityPrinter.selectedPrinter.getTitle()), 5000);

		pickDriver(wifi, "Generic", "Generic OKI ML (9 pin dot matrix)");
		assertEquals("Office", PrintHand.printServiceManager.getConnectedPrinter().getTitle());
	}
}
