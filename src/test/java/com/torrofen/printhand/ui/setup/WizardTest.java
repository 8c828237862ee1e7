package com.torrofen.printhand.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.PrintPathTest;
import com.torrofen.printhand.ui.wizard.ActivityWizard;
import com.torrofen.printservice.smb.SambaServer;
import com.torrofen.stub.BusinessPrintServer;
import com.torrofen.stub.CloudPrintServer;
import com.torrofen.stub.PackServer;
import com.torrofen.stub.SnmpAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/**
 * The printer setup wizard (ActivityWizard) from the printer screen's wizard button, through each
 * branch of its steps, with the test print on the stand-in printer.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardTest extends SetupScreens {

	@Test
	@Config(shadows = SetupScreens.UsbPrinter.class)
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
		// ESC/POS: the page ends with a cut
		assertEquals(1, PrintPathTest.count(UsbPrinter.received.toByteArray(), new byte[] { 0x1d, 'V', 65, 0 }));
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

	@Test
	public void wizardFindsAWifiPrinterAndItsTestPagePrints() throws Exception {
		connectWifi();
		SnmpAgent agent = new SnmpAgent(161, "standin", "MFG:Epson;MDL:TM-P80;", Collections.singletonMap("raw", rawPort));
		try {
			final ActivityWizard wizard = openWizard();
			choose(wizard, R.id.wifi);
			assertEquals("wifi", step(wizard));
			final ListView list = (ListView) wizard.findViewById(android.R.id.list);
			idleUntil(() -> list.getAdapter().getCount() > 0, 10000);
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			idleUntil(() -> "test_print".equals(step(wizard)), 10000);
			// the test page goes to the printer found; printing is behind the licence check: this
			// test stands for a paid edition
			PrintPathTest.setPaid();
			printTestPage(wizard, 1);
			assertTrue(standIn.getJobs().get(0).length() > 0);
			choose(wizard, R.id.good_page);
			assertEquals("finish", step(wizard));
			wizard.findViewById(R.id.next_button).performClick();
			assertTrue(wizard.isFinishing());
			assertEquals(1, shadowOf(wizard).getResultCode());
		} finally {
			agent.close();
		}
	}

	@Test
	public void wizardSetsUpAWindowsSharedPrinterAndItsTestPageReachesTheShare() throws Exception {
		PrintPathTest.setPaid();
		connectWifi();
		SambaServer samba = new SambaServer();
		try {
			final ActivityWizard wizard = openWizard();
			choose(wizard, R.id.with_cable);
			choose(wizard, R.id.windows);
			assertEquals("smb", step(wizard));
			// the share's server typed in by hand, its printer picked
			wizard.findViewById(R.id.button_manual_setup).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog server = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) server.findViewById(R.id.printer_path)).setText("127.0.0.1");
			((EditText) server.findViewById(R.id.printer_domain)).setText("TESTGRP");
			pressOk();
			final ListView list = (ListView) wizard.findViewById(android.R.id.list);
			idleUntil(() -> list.getAdapter().getCount() > 0 && list.getAdapter().getItem(list.getAdapter().getCount() - 1) instanceof com.torrofen.printservice.Printer2, 10000);
			int last = list.getAdapter().getCount() - 1;
			list.performItemClick(list.getAdapter().getView(last, null, list), last, last);
			shadowOf(Looper.getMainLooper()).idle();
			// its driver is picked in the wizard's driver browser
			pickDriver(wizard);
			choose(wizard, R.id.print_test);
			idleUntil(() -> "print_result".equals(step(wizard)), 20000);
			// samba's print command has the job spooled on the share
			byte[] job = samba.awaitJob();
			assertTrue(job != null && job.length > 0);
			choose(wizard, R.id.good_page);
			assertEquals("finish", step(wizard));
			wizard.findViewById(R.id.next_button).performClick();
			assertTrue(wizard.isFinishing());
		} finally {
			samba.stop();
		}
	}

	/** "I don't see my printer" on the step shown, then the option given on the no-printer step. */
	private static void noPrinter(ActivityWizard wizard, String noPrinterStep, int option) {
		wizard.findViewById(R.id.dont_see_my_printer_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(noPrinterStep, step(wizard));
		choose(wizard, option);
	}

	@Test
	public void eachBranchWithoutItsPrinterLeadsBackToTheConnectionChoice() throws Exception {
		connectWifi();
		android.bluetooth.BluetoothAdapter.getDefaultAdapter().enable();
		shadowOf(android.accounts.AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new android.accounts.Account("alice@example.com", "com.google"));
		final ActivityWizard wizard = openWizard();
		// a printer on a Linux computer is looked for on Wi-Fi: looking again goes back to the
		// printer list, another way back to the first step
		choose(wizard, R.id.with_cable);
		choose(wizard, R.id.linux);
		noPrinter(wizard, "wifi_no_printer", R.id.check_wifi);
		assertEquals("wifi", step(wizard));
		noPrinter(wizard, "wifi_no_printer", R.id.connect_to_computer);
		assertEquals("connection", step(wizard));
		assertEquals(1, wizard.getSupportFragmentManager().getBackStackEntryCount());
		// a printer shared by a Windows computer
		choose(wizard, R.id.with_cable);
		assertEquals("computer", step(wizard));
		choose(wizard, R.id.windows);
		assertEquals("smb", step(wizard));
		noPrinter(wizard, "smb_no_printer", R.id.connect_to_computer);
		assertEquals("connection", step(wizard));
		choose(wizard, R.id.bluetooth);
		assertEquals("bluetooth", step(wizard));
		noPrinter(wizard, "bluetooth_no_printer", R.id.connect_to_computer);
		assertEquals("connection", step(wizard));
		choose(wizard, R.id.via_usb);
		assertEquals("usb", step(wizard));
		noPrinter(wizard, "usb_no_printer", R.id.connect_to_computer);
		assertEquals("connection", step(wizard));
		// remote printers: business, then the cloud (signed in earlier)
		choose(wizard, R.id.somewhere_else);
		choose(wizard, R.id.business);
		assertEquals("business", step(wizard));
		noPrinter(wizard, "business_no_printer", R.id.another_printing);
		assertEquals("connection", step(wizard));
		choose(wizard, R.id.somewhere_else);
		choose(wizard, R.id.google_cloud);
		// the cloud asks for the account first: one of the device's Google accounts
		assertEquals("google_cloud_acc", step(wizard));
		ViewGroup accounts = (ViewGroup) wizard.findViewById(R.id.accounts_panel);
		assertEquals(1, accounts.getChildCount());
		accounts.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("google_cloud", step(wizard));
		assertEquals("alice@example.com", PreferenceManager.getDefaultSharedPreferences(wizard).getString("GoogleCloudAccount", null));
		noPrinter(wizard, "google_cloud_no_printer", R.id.another_printing);
		assertEquals("connection", step(wizard));
		assertEquals(1, wizard.getSupportFragmentManager().getBackStackEntryCount());
	}

	/** Picks the generic OKI driver in the wizard's driver browser, which leads to the test print. */
	private static void pickDriver(ActivityWizard wizard) throws Exception {
		android.support.v4.app.DialogFragment browser = (android.support.v4.app.DialogFragment) wizard.getSupportFragmentManager().findFragmentByTag("dialog");
		final ListView drivers = (ListView) browser.getDialog().findViewById(android.R.id.list);
		idleUntil(() -> drivers.getAdapter().getCount() > 0, 10000);
		clickRow(drivers, "Generic");
		clickRow(drivers, "Generic OKI ML (9 pin dot matrix)");
		idleUntil(() -> "test_print".equals(step(wizard)), 10000);
	}

	/** Prints the test page on the test print step and waits for the question how it came out. */
	private void printTestPage(ActivityWizard wizard, int jobs) throws Exception {
		choose(wizard, R.id.print_test);
		idleUntil(() -> "print_result".equals(step(wizard)), 20000);
		assertEquals(jobs, standIn.awaitJobs(jobs, 5000).size());
	}

	@Test
	public void wizardOffersTheGenericDriverThenOneChosenByHand() throws Exception {
		PrintPathTest.setPaid();
		connectWifi();
		// a printer that a generic driver serves
		SnmpAgent agent = new SnmpAgent(161, "standin", "MFG:Canon;MDL:PIXMA Office;CMD:IVEC;", Collections.singletonMap("raw", rawPort));
		try {
			final ActivityWizard wizard = openWizard();
			choose(wizard, R.id.wifi);
			final ListView list = (ListView) wizard.findViewById(android.R.id.list);
			idleUntil(() -> list.getAdapter().getCount() > 0, 10000);
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			idleUntil(() -> "choose_driver".equals(step(wizard)), 10000);
			choose(wizard, R.id.use_generic);
			idleUntil(() -> "test_print".equals(step(wizard)), 10000);
			printTestPage(wizard, 1);
			// a poor page: the driver is chosen again, by hand this time
			choose(wizard, R.id.driver_manually);
			assertEquals("choose_driver", step(wizard));
			choose(wizard, R.id.select_manually);
			pickDriver(wizard);
			printTestPage(wizard, 2);
			choose(wizard, R.id.good_page);
			assertEquals("finish", step(wizard));
		} finally {
			agent.close();
		}
	}

	@Test
	public void afterAPoorPageTheWizardOffersOurDriverOrTheCloud() throws Exception {
		PrintPathTest.setPaid();
		connectWifi();
		SnmpAgent agent = new SnmpAgent(161, "standin", "MFG:Epson;MDL:TM-P80;", Collections.singletonMap("raw", rawPort));
		CloudPrintServer cloud = new CloudPrintServer("refresh-1");
		cloud.addPrinter("p1", "Acme Jet 100", "Office Jet", "0");
		System.setProperty("printservice.cloudprint", cloud.getUrl() + "/cloudprint");
		System.setProperty("printservice.oauth", cloud.getUrl() + "/o/oauth2/token");
		// signed in to the cloud earlier
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("cloudprint_refresh_token", "refresh-1").commit();
		try {
			final ActivityWizard wizard = openWizard();
			choose(wizard, R.id.wifi);
			for (int i = 1; i <= 2; i++) {
				final ListView list = (ListView) wizard.findViewById(android.R.id.list);
				idleUntil(() -> list.getAdapter().getCount() > 0, 10000);
				list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
				idleUntil(() -> "test_print".equals(step(wizard)), 10000);
				printTestPage(wizard, i);
				if (i == 1) {
					// our own driver: the wizard tells where to get it and goes back to the Wi-Fi printers
					choose(wizard, R.id.install_our);
					assertEquals("install_our", step(wizard));
					wizard.findViewById(R.id.next_button).performClick();
					shadowOf(Looper.getMainLooper()).idle();
					assertEquals("wifi", step(wizard));
					assertEquals(2, wizard.getSupportFragmentManager().getBackStackEntryCount());
				}
			}
			// the cloud: its printers are listed, and one is taken
			choose(wizard, R.id.google_cloud);
			assertEquals("google_cloud", step(wizard));
			final ListView list = (ListView) wizard.findViewById(android.R.id.list);
			idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000);
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			idleUntil(() -> "test_print".equals(step(wizard)), 10000);
			assertEquals("Office Jet", PrintHand.printServiceManager.getConnectedPrinter().getTitle());
			choose(wizard, R.id.skip);
			assertEquals("finish", step(wizard));
		} finally {
			agent.close();
			cloud.close();
			System.clearProperty("printservice.cloudprint");
			System.clearProperty("printservice.oauth");
		}
	}

	@Test
	public void wizardInstallsTheDriverPackThePrinterNeeds() throws Exception {
		connectWifi();
		// the driver pack server, with the ESC/P-R pack (a stand-in renderer: the real one is a
		// native executable that can't be had)
		java.io.File packs = folder.newFolder("packs");
		String name = "drv_escpr_1_0_" + com.torrofen.printservice.core.DriverPackManager.getLibSuffix(RuntimeEnvironment.getApplication(), true, false) + ".zip";
		writePack(new java.io.File(packs, name), "phone/escpr", "#!/bin/sh\ncat\n");
		PackServer server = new PackServer(packs);
		server.start(0);
		System.setProperty("printservice.libpacks", server.getUrl());
		SnmpAgent agent = new SnmpAgent(161, "standin", "MFG:EPSON;MDL:XP-410 Series;", Collections.singletonMap("raw", rawPort));
		try {
			final ActivityWizard wizard = openWizard();
			choose(wizard, R.id.wifi);
			final ListView list = (ListView) wizard.findViewById(android.R.id.list);
			idleUntil(() -> list.getAdapter().getCount() > 0, 10000);
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			// its driver needs a pack: the wizard asks before it is downloaded
			idleUntil(() -> "driver".equals(step(wizard)), 10000);
			wizard.findViewById(R.id.next_button).performClick();
			idleUntil(() -> "test_print".equals(step(wizard)), 10000);
			assertTrue(((com.torrofen.printservice.core.Printer) PrintHand.printServiceManager.getConnectedPrinter()).driverName.startsWith("drv_escpr"));
		} finally {
			agent.close();
			server.close();
			System.clearProperty("printservice.libpacks");
		}
	}

	@Test
	public void wizardStartsFromThePrinterScreenAndAfterAQuickDiscovery() throws Exception {
		// asked for by the printer screen's caller; a finished wizard closes the printer screen too
		ActivityPrinter printerScreen = Robolectric.buildActivity(ActivityPrinter.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityPrinter.class).putExtra("start_wizard", true)).setup().get();
		Intent started = shadowOf(printerScreen).getNextStartedActivity();
		assertEquals(ActivityWizard.class.getName(), started.getComponent().getClassName());
		shadowOf(printerScreen).receiveResult(started, 1, null);
		assertTrue(printerScreen.isFinishing());
		// after the start's quick discovery found printers, the wizard opens on the Wi-Fi printers,
		// and back leads to the connection step with Wi-Fi chosen
		final ActivityWizard wizard = open(new Intent(RuntimeEnvironment.getApplication(), ActivityWizard.class).putExtra("QuickDiscover", true), ActivityWizard.class);
		assertEquals("wifi", step(wizard));
		wizard.onKeyUp(android.view.KeyEvent.KEYCODE_BACK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("connection", step(wizard));
		assertTrue(((RadioButton) wizard.findViewById(R.id.wifi)).isChecked());
		// back on the first step closes the wizard
		wizard.onKeyUp(android.view.KeyEvent.KEYCODE_BACK, null);
		assertTrue(wizard.isFinishing());
	}
}
