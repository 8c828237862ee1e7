package com.torrofen.printhand.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.RadioButton;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.AppStart;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.ActivityMain;
import com.torrofen.printhand.ui.dialog.TryAgainDialog;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.stub.ServiceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Purchase and activation from the dashboard's purchase button, against the billing stand-ins
 * (unpaid) and the licence server's stand-in (refuses): premium stays off on every path.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	private ServiceServer server;
	private ActivityMain main;

	@Before
	public void setUp() throws Exception {
		server = AppStart.prepare();
		main = AppStart.start();
	}

	@After
	public void tearDown() {
		System.clearProperty(PrinterManager.SERVER_SETTING);
		server.close();
	}

	private AlertDialog choose(int choice) throws Exception {
		main.findViewById(R.id.button_purchase).performClick();
		idle(200);
		DialogFragment upgrade = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DialogFragmentPayment");
		assertNotNull("upgrade dialog", upgrade);
		AlertDialog dialog = (AlertDialog) upgrade.getDialog();
		((RadioButton) dialog.findViewById(choice)).setChecked(true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(200);
		return dialog;
	}

	private void idle(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
	}

	/** The Play store, as the payment dialog looks for it: an installed package. */
	private void playStore() {
		install("com.android.vending");
	}

	/** The build of campaign "cloudlink" on a device with its e-store installed and no Play store. */
	private void cloudlinkStore() {
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("campaign_id", "cloudlink").commit();
		install("com.app47.estore");
	}

	private void install(String packageName) {
		PackageInfo store = new PackageInfo();
		store.packageName = packageName;
		store.applicationInfo = new ApplicationInfo();
		store.applicationInfo.packageName = store.packageName;
		shadowOf(main.getPackageManager()).installPackage(store);
	}

	/** Idles until the dialog fragment of the tag shows (at most 20 s), and returns it. */
	private DialogFragment shown(String tag) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		DialogFragment fragment = null;
		while ((fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing()) && System.currentTimeMillis() < end) {
			idle(100);
			fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
		}
		assertTrue(tag, fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing());
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse("Processing… still shown", d instanceof ProgressDialog && d.isShowing());
		}
		return fragment;
	}

	@Test
	public void buyWithThePlayStoreOffersTheCampaignsChoices() throws Exception {
		playStore();
		choose(R.id.new_upgrade);
		AlertDialog buy = (AlertDialog) shown("DialogFragmentPaymentUpgrade").getDialog();
		// the default campaign's choice is the store, whose purchase flow ends with no purchase
		assertTrue(((RadioButton) buy.findViewById(R.id.upgrade_google_play)).isChecked());
		buy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(200);
		assertFalse(PrintHand.isPremium());
	}

	@Test
	public void restoreWithThePlayStoreFindsNoPurchase() throws Exception {
		playStore();
		choose(R.id.restore_upgrade);
		AlertDialog restore = (AlertDialog) shown("DialogFragmentPaymentRestore").getDialog();
		assertTrue(((RadioButton) restore.findViewById(R.id.restore_google_play)).isChecked());
		restore.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(200);
		assertEquals(main.getString(R.string.error_restore_failed), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertFalse(PrintHand.isPremium());
	}

	@Test
	public void buyWithTheCloudlinkStoreFails() throws Exception {
		cloudlinkEndsOn(R.id.new_upgrade, "DialogFragmentPaymentUpgrade", R.id.upgrade_cloudlink, R.string.error_upgrade_failed);
	}

	@Test
	public void restoreWithTheCloudlinkStoreFindsNoPurchase() throws Exception {
		cloudlinkEndsOn(R.id.restore_upgrade, "DialogFragmentPaymentRestore", R.id.restore_cloudlink, R.string.error_restore_failed);
	}

	/** Buy or Restore on the cloudlink build: its channel is offered on and checked, and Continue ends unpaid on the message. */
	private void cloudlinkEndsOn(int choice, String tag, int channel, int message) throws Exception {
		cloudlinkStore();
		choose(choice);
		AlertDialog dialog = (AlertDialog) shown(tag).getDialog();
		RadioButton cloudlink = (RadioButton) dialog.findViewById(channel);
		assertTrue(cloudlink.isShown() && cloudlink.isEnabled() && cloudlink.isChecked());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(200);
		assertEquals(main.getString(message), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertFalse(PrintHand.isPremium());
	}

	@Test
	public void licenceCodeIsRefused() throws Exception {
		AlertDialog upgrade = choose(R.id.upgrade_restore_promo);
		AlertDialog code = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(code != upgrade);
		((EditText) code.findViewById(R.id.password_edit)).setText("ABCD-1234");
		code.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(2000);
		assertFalse(PrintHand.isPremium());
		AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(error != code);
	}

	@Test
	public void offlineActivationIsRefused() throws Exception {
		PrintHand.offlineActivationEnabled = true;
		try {
			AlertDialog upgrade = choose(R.id.upgrade_restore_offline);
			AlertDialog code = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(code != upgrade);
			((EditText) code.findViewById(R.id.password_edit)).setText("0123456789ABCDEF");
			((EditText) code.findViewById(R.id.edit_activation)).setText("ACT-1");
			code.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle(1000);
			assertFalse(PrintHand.isPremium());
			assertTrue(ShadowAlertDialog.getLatestAlertDialog() != code);
		} finally {
			PrintHand.offlineActivationEnabled = false;
		}
	}

	@Test
	public void tryAgainRetriesAndIsRefused() throws Exception {
		new TryAgainDialog().show(main.getSupportFragmentManager(), TryAgainDialog.TAG);
		idle(200);
		AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(TryAgainDialog.TAG)).getDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(2000);
		assertFalse(PrintHand.isPremium());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != dialog);
	}
}
