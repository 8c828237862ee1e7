package com.torrofen.printhand.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.wizard.ActivityWizard;
import com.torrofen.stub.BusinessPrintServer;
import com.torrofen.stub.SnmpAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/**
 * The printer setup wizard (ActivityWizard) from the printer screen's wizard button, through each
 * branch of its steps, with the test print on the stand-in printer.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardTest extends SetupScreens {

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

	/** Opens the wizard from the printer screen's wizard button. */
	private ActivityWizard openWizard() {
		ActivityPrinter printerScreen = Robolectric.setupActivity(ActivityPrinter.class);
		printerScreen.findViewById(R.id.button_wizard).performClick();
		return open(shadowOf(printerScreen).getNextStartedActivity(), ActivityWizard.class);
	}

	/** Checks the option on the step shown and presses its Next button. */
	private static void choose(ActivityWizard wizard, int option) {
		shadowOf(Looper.getMainLooper()).idle();
		((RadioButton) wizard.findViewById(option)).setChecked(true);
		wizard.findViewById(R.id.next_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void log(String s) {
		try (java.io.FileWriter w = new java.io.FileWriter("/tmp/p11b.log", true)) { w.write(s + "\n"); } catch (java.io.IOException e) { }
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
			// the test page goes to the printer found
			// printing is behind the licence check: this test stands for a paid edition
			com.torrofen.printhand.ui.PrintPathTest.setPaid();
			choose(wizard, R.id.print_test);
			idleUntil(() -> "print_result".equals(step(wizard)), 20000);
			assertEquals(1, standIn.awaitJobs(1, 5000).size());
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
}
