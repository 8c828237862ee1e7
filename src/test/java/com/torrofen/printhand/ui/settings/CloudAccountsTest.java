package com.torrofen.printhand.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.UserManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.cloudapi.AuthActivity;
import com.torrofen.cloudapi.CloudResources;
import com.torrofen.printhand.AppStart;
import com.torrofen.printhand.ui.phone.ActivitySettingsDetails;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.stub.ServiceServer;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.CloudServer;

/** Cloud accounts linked and unlinked on the settings' cloud page, against the sign-in stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ServiceServer server;
	private CloudServer cloud;
	private ActivitySettingsDetails details;

	@Before
	public void setUp() throws Exception {
		server = AppStart.prepare();
		AppStart.start();
		cloud = new CloudServer(folder.newFolder("cloud"));
		cloud.setPassword("secret");
		System.setProperty("cloudapi.server", cloud.getUrl());
		System.setProperty("sugarsync.server", cloud.getUrl());
		details = open();
	}

	@After
	public void tearDown() {
		System.clearProperty("cloudapi.server");
		System.clearProperty("sugarsync.server");
		cloud.stop();
		System.clearProperty(PrinterManager.SERVER_SETTING);
		server.close();
	}

	private static ActivitySettingsDetails open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySettingsDetails.class).putExtra("type", "cloud");
		ActivitySettingsDetails details = Robolectric.buildActivity(ActivitySettingsDetails.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return details;
	}

	private Button button(String service) {
		View row = details.findViewById(R.id.details_content).findViewWithTag(service);
		return (Button) row.findViewById(R.id.button_auth);
	}

	/** Linked as the row shows it, and as the page opened afresh shows it. */
	private void assertLinked(String service, boolean linked) {
		assertEquals(service, linked, button(service).getTag(R.id.cloud_auth_id));
		ActivitySettingsDetails again = open();
		View row = again.findViewById(R.id.details_content).findViewWithTag(service);
		assertEquals(service, linked, row.findViewById(R.id.button_auth).getTag(R.id.cloud_auth_id));
		again.finish();
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void storageServicesSignInAndOut() throws Exception {
		for (String service : new String[] { "box", "skydrive", "dropbox", "adobe" }) {
			assertLinked(service, false);
			button(service).performClick();
			// the sign-in screen the row starts, as the user goes through it
			ShadowActivity.IntentForResult started = shadowOf(details).getNextStartedActivityForResult();
			ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, started.intent).setup();
			if (!service.equals("dropbox") && !service.equals("adobe")) {
				WebView web = (WebView) auth.get().findViewById(CloudResources.ViewIds.cloudapi_web_oauth);
				ShadowWebView page = shadowOf(web);
				HttpURLConnection signIn = (HttpURLConnection) new URL(page.getLastLoadedUrl().replaceFirst("^https://[^/]+", cloud.getUrl())).openConnection();
				signIn.setInstanceFollowRedirects(false);
				page.getWebViewClient().shouldOverrideUrlLoading(web, signIn.getHeaderField("Location"));
			} else if (service.equals("dropbox")) {
				Activity dropbox = Robolectric.buildActivity(com.torrofen.cloudapi.dropbox.AuthActivity.class, shadowOf(auth.get()).getNextStartedActivity()).setup().get();
				await(dropbox::isFinishing);
				auth.pause().resume();
			}
			await(auth.get()::isFinishing);
			shadowOf(details).receiveResult(started.intent, shadowOf(auth.get()).getResultCode(), shadowOf(auth.get()).getResultIntent());
			assertLinked(service, true);
			button(service).performClick();
			assertLinked(service, false);
		}
	}

	@Test
	public void sessionServicesSignInAndOut() throws Exception {
		for (String service : new String[] { "evernote", "facebook" }) {
			assertLinked(service, false);
			button(service).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertLinked(service, true);
			assertTrue(button(service).isEnabled());
			button(service).performClick();
			assertLinked(service, false);
		}
	}

	@Test
	public void sugarSyncSignsInWithNameAndPassword() throws Exception {
		assertLinked("sugarsync", false);
		button("sugarsync").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.login_edit)).setText("user@example.com");
		((EditText) dialog.findViewById(R.id.password_edit)).setText("secret");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> Boolean.TRUE.equals(button("sugarsync").getTag(R.id.cloud_auth_id)));
		assertLinked("sugarsync", true);
		button("sugarsync").performClick();
		assertLinked("sugarsync", false);
		assertNull(details.getSharedPreferences("CLOUD", 0).getString("SugarSyncRefreshToken", null));
	}

	@Test
	public void driveSignsInThroughTheWebWhereManagedSettingsKeepPlayServicesOut() throws Exception {
		// a managed configuration that doesn't allow Play services for Drive: the page offers Drive's web sign-in
		Bundle managed = new Bundle();
		managed.putBoolean("sourceDrive", false);
		shadowOf((UserManager) details.getSystemService(Context.USER_SERVICE)).setApplicationRestrictions(details.getPackageName(), managed);
		System.setProperty("printservice.oauth", cloud.getUrl() + "/o/oauth2/token");
		try {
			details = open();
			assertLinked("google_docs", false);
			button("google_docs").performClick();
			shadowOf(Looper.getMainLooper()).idle();
			WebView web = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.web_oauth);
			// the user signs in; the page goes back to the app with a code
			HttpURLConnection signIn = (HttpURLConnection) new URL(cloud.getUrl() + "/authorize?redirect_uri=http://localhost").openConnection();
			signIn.setInstanceFollowRedirects(false);
			shadowOf(web).getWebViewClient().onPageFinished(web, signIn.getHeaderField("Location"));
			await(() -> Boolean.TRUE.equals(button("google_docs").getTag(R.id.cloud_auth_id)));
			assertLinked("google_docs", true);
			button("google_docs").performClick();
			assertLinked("google_docs", false);
		} finally {
			System.clearProperty("printservice.oauth");
		}
	}
}
