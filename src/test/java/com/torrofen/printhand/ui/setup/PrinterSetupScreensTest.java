package com.torrofen.printhand.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.ActivityDriversBrowser;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.PrintPathTest;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;
import com.torrofen.printhand.ui.phone.ActivitySetupPrinterFromService;
import com.torrofen.printservice.ConnectionSpec;
import com.torrofen.printservice.DriverHandleInfo;
import com.torrofen.printservice.ListListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.ProgressListener;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.connection.RawConnection;
import com.torrofen.printservice.log.Account;
import com.torrofen.printservice.smb.SambaServer;
import com.torrofen.stub.BusinessPrintServer;
import com.torrofen.stub.CloudPrintServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Printer setup as a user reaches it from the printer screen (ActivityPrinter), against the
 * engine and the stand-in printer on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterSetupScreensTest extends SetupScreens {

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

	@Test
	public void usbPrinterIsFoundAndSetUp() throws Exception {
		attachUsbPrinter("EPSON", "TM-T20");

		ActivityPrinterDetails usb = openType("usb");
		final ListView list = (ListView) usb.findViewById(android.R.id.list);
		idleUntil(() -> list.getAdapter().getCount() > 0, 5000);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// no driver matches its name: the user picks one in the driver browser
		chooseDriverByHand(usb);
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
		AlertDialog dialog = PrintPathTest.dialog(smb, "dialog");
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
		AlertDialog dialog = PrintPathTest.dialog(screen, "DialogFragmentPrinterManualSetup");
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
		AlertDialog dialog = PrintPathTest.dialog(wifi, "DialogFragmentPrinterManualSetup");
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
