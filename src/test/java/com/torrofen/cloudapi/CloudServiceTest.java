package com.torrofen.cloudapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.torrofen.cloudapi.callback.DownloadCallback;
import com.torrofen.cloudapi.callback.ErrorType;
import com.torrofen.cloudapi.callback.FileListener;
import com.torrofen.cloudapi.callback.Status;
import com.torrofen.cloudapi.exception.CloudException;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until PrintHand is in the build
public class CloudServiceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private CloudServer server;

	/** What a listing or download reported. */
	static class Recorder implements FileListener, DownloadCallback {
		final List<CloudFile> files = new ArrayList<>();
		final List<String> errors = new ArrayList<>();
		Status status;

		public void onFile(CloudFile file) {
			files.add(file);
		}

		public void onProgress(int percent) {
		}

		public void onError(ErrorType type, CloudException error) {
			errors.add(type + " " + error.getMessage());
		}

		public void onStatus(Status status) {
			this.status = status;
		}
	}

	@Before
	public void startServer() throws Exception {
		File root = folder.newFolder("cloud");
		Files.write(new File(root, "a.txt").toPath(), "top".getBytes(StandardCharsets.UTF_8));
		new File(root, "My Docs").mkdir();
		Files.write(new File(root, "My Docs/b.txt").toPath(), "inside docs".getBytes(StandardCharsets.UTF_8));
		server = new CloudServer(root);
		System.setProperty("cloudapi.server", server.getUrl());
	}

	@After
	public void stopServer() {
		System.clearProperty("cloudapi.server");
		server.stop();
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(10);
		}
	}

	/** The sign-in page: the user signs in, the page redirects with a code. */
	private static String signInPage(CloudServer server, String url) throws Exception {
		HttpURLConnection page = (HttpURLConnection) new URL(url.replaceFirst("^https://[^/]+", server.getUrl())).openConnection();
		page.setInstanceFollowRedirects(false);
		return page.getHeaderField("Location");
	}

	/** The user's part of the sign-in AuthActivity runs for the service, until it finishes. */
	public static void signIn(String name, ActivityController<AuthActivity> auth, CloudServer server) throws Exception {
		if (name.equals("box") || name.equals("onedrive")) {
			WebView web = (WebView) auth.get().findViewById(CloudResources.ViewIds.cloudapi_web_oauth);
			ShadowWebView shadow = shadowOf(web);
			shadow.getWebViewClient().shouldOverrideUrlLoading(web, signInPage(server, shadow.getLastLoadedUrl()));
		} else if (name.equals("dropbox")) {
			final Activity dropbox = Robolectric.buildActivity(com.torrofen.cloudapi.dropbox.AuthActivity.class, shadowOf(auth.get()).getNextStartedActivity()).setup().get();
			await(dropbox::isFinishing);
			auth.pause().resume();
		}
		await(auth.get()::isFinishing);
	}

	/** Signs in as the app does: startAuthActivity from a fragment, the result back to the service. */
	private CloudService signIn(String name) throws Exception {
		CloudService service = CloudService.create(name, new AppCredentials("app-id", "app-secret"), RuntimeEnvironment.getApplication());
		FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
		Fragment fragment = new Fragment();
		host.getSupportFragmentManager().beginTransaction().add(fragment, "cloud").commit();
		host.getSupportFragmentManager().executePendingTransactions();
		service.startAuthActivity(fragment);
		ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		final ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, started.intent).setup();
		signIn(name, auth, server);
		service.onActivityResult(started.requestCode & 0xffff, shadowOf(auth.get()).getResultCode(), shadowOf(auth.get()).getResultIntent());
		assertTrue(name, service.isLoggedIn());
		return service;
	}

	private static Recorder list(CloudService service, CloudFile dir) throws InterruptedException {
		final Recorder listing = new Recorder();
		service.listFiles(dir, listing);
		await(() -> listing.status != null);
		return listing;
	}

	private static Recorder download(CloudService service, CloudFile file, File target) throws InterruptedException {
		final Recorder download = new Recorder();
		service.download(file, target, download);
		await(() -> download.status != null);
		return download;
	}

	private void signInListAndDownload(String name) throws Exception {
		CloudService service = signIn(name);
		Recorder root = list(service, service.getRootFolder());
		assertEquals(name, Status.OK, root.status);
		assertEquals(name, 2, root.files.size());
		CloudFile docs = root.files.get(0);
		assertEquals(name, "My Docs", docs.getName());
		assertTrue(name, docs.isFolder());
		assertTrue(name, root.files.get(1).isFile());

		Recorder sub = list(service, docs);
		assertEquals(name, Status.OK, sub.status);
		assertEquals(name, 1, sub.files.size());
		CloudFile b = sub.files.get(0);
		assertEquals(name, "b.txt", b.getName());

		File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "b.txt");
		Recorder download = download(service, b, target);
		assertEquals(name, Status.OK, download.status);
		assertEquals(name, "inside docs", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void boxSignsInListsAndDownloads() throws Exception {
		signInListAndDownload("box");
	}

	@Test
	public void oneDriveSignsInListsAndDownloads() throws Exception {
		signInListAndDownload("onedrive");
	}

	@Test
	public void dropboxSignsInListsAndDownloads() throws Exception {
		signInListAndDownload("dropbox");
	}

	@Test
	public void adobeSignsInListsAndDownloads() throws Exception {
		signInListAndDownload("adobe");
	}

	@Test
	public void refusedListingAndDownloadEndInTheServersError() throws Exception {
		// Box, OneDrive and Dropbox share AbstractCloudClient's error path; Adobe has its own
		for (String name : new String[] {"box", "adobe"}) {
			server.setRefusing(false);
			CloudService service = signIn(name);
			CloudFile a = list(service, service.getRootFolder()).files.get(1);
			server.setRefusing(true);

			Recorder listing = list(service, service.getRootFolder());
			assertEquals(name, Status.ERROR, listing.status);
			assertTrue(name + listing.errors, listing.files.isEmpty() && listing.errors.get(0).startsWith("ERROR") && listing.errors.get(0).contains("403"));

			Recorder download = download(service, a, new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.txt"));
			assertEquals(name, Status.ERROR, download.status);
			assertTrue(name + download.errors, download.errors.get(0).startsWith("ERROR") && download.errors.get(0).contains("403"));
		}
	}

	@Test
	public void expiredTokenIsRefreshedOrEndsInAuthError() throws Exception {
		CloudService box = signIn("box");
		CloudService dropbox = signIn("dropbox");
		server.expireAccessTokens();
		assertEquals(Status.OK, list(box, box.getRootFolder()).status);
		// Dropbox's token comes without a refresh token
		Recorder refused = list(dropbox, dropbox.getRootFolder());
		assertEquals(Status.ERROR, refused.status);
		assertTrue(refused.errors.toString(), refused.errors.get(0).startsWith("AUTH"));
	}

	@Test
	public void dropboxSignInThatCannotStartEndsCancelled() {
		// the Dropbox sign-in cannot start for an app without a key
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthActivity.class)
				.putExtra("service", "dropbox").putExtra("credentials", new AppCredentials("", ""));
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
		assertTrue(auth.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(auth).getResultCode());
	}
}
