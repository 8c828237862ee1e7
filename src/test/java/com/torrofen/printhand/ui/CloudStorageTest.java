package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.cloudapi.AuthActivity;
import com.torrofen.cloudapi.CloudServiceTest;
import com.torrofen.printhand.XFile;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.ui.widget.HorizontalListView;
import com.torrofen.stub.StandInPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

import standin.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A cloud storage source from the dashboard, for each service: sign in, list the root, enter a
 * folder, open a file (downloaded to the cache), print its preview on the stand-in printer, and
 * go back up.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudStorageTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> sources() {
		// the dashboard's source types; OneDrive's keeps its old name
		return Arrays.asList(new Object[][] { { "box" }, { "dropbox" }, { "skydrive" }, { "adobe" } });
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final String type;
	CloudServer server;
	StandInPrinter standIn;

	public CloudStorageTest(String type) {
		this.type = type;
	}

	@Before
	public void setUp() throws Exception {
		server = serve(folder);
		PrintPathTest.startEngine(folder.newFolder("storage"));
		standIn = new StandInPrinter(folder.newFolder("jobs"));
	}

	@After
	public void tearDown() {
		stop(server);
		standIn.close();
		PrintPathTest.stopEngine();
	}

	/** The storage servers' stand-in, serving a.txt, My Docs/b.txt and My Docs/photo.png, for the clients. */
	static CloudServer serve(TemporaryFolder folder) throws Exception {
		File root = folder.newFolder("cloud");
		Files.write(new File(root, "a.txt").toPath(), "top".getBytes("UTF-8"));
		File docs = new File(root, "My Docs");
		docs.mkdir();
		Files.write(new File(docs, "b.txt").toPath(), "In the docs".getBytes("UTF-8"));
		PrintPathTest.image(docs, "photo.png", Color.RED);
		CloudServer server = new CloudServer(root);
		System.setProperty("cloudapi.server", server.getUrl());
		return server;
	}

	static void stop(CloudServer server) {
		System.clearProperty("cloudapi.server");
		server.stop();
	}

	/** The source opened from the dashboard's button and signed in by its sign-in button. */
	static ActivityDetails signedIn(String type, CloudServer server) throws Exception {
		ActivityMain main = PrintPathTest.start(ActivityMain.class, new Intent(RuntimeEnvironment.getApplication(), ActivityMain.class));
		shadowOf(main).getNextStartedActivityForResult(); // the splash
		main.findViewById(R.id.btn_holder).findViewWithTag(type).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityDetails.class.getName(), open.getComponent().getClassName());
		ActivityDetails details = PrintPathTest.start(ActivityDetails.class, open);
		CloudStorageFragment storage = (CloudStorageFragment) details.getSupportFragmentManager().findFragmentById(R.id.details_content);
		assertTrue(!storage.loggedIn);
		details.findViewById(R.id.button_cloud_storage_logout).performClick();
		ShadowActivity.IntentForResult signIn = shadowOf(details).getNextStartedActivityForResult();
		shadowOf(details).getNextStartedActivity();
		ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, signIn.intent).setup();
		CloudServiceTest.signIn(storage.getArguments().getString("service"), auth, server);
		shadowOf(details).receiveResult(signIn.intent, shadowOf(auth.get()).getResultCode(), shadowOf(auth.get()).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(storage.loggedIn);
		return details;
	}

	static AbstractCloudFragment list(Activity details) {
		shadowOf(Looper.getMainLooper()).idle();
		return (AbstractCloudFragment) ((ActivityDetails) details).getSupportFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
	}

	/** Taps the named entry once the list shows it. */
	static void tap(AbstractCloudFragment list, String name) throws InterruptedException {
		PrintPathTest.await(name + " listed", () -> list.getListAdapter() != null && find(list, name) >= 0);
		list.onListItemClick(list.getListView(), null, find(list, name), 0);
	}

	private static int find(AbstractCloudFragment list, String name) {
		for (int i = 0; list.fileList != null && i < list.fileList.size(); i++) {
			XFile file = list.fileList.get(i);
			if (file.title.equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/** The preview the opened file starts, once downloaded. */
	static Intent opened(Activity details) throws InterruptedException {
		PrintPathTest.await("preview started", () -> shadowOf(details).peekNextStartedActivity() != null);
		return shadowOf(details).getNextStartedActivity();
	}

	@Test
	public void aFileInAFolderIsOpenedAndPrinted() throws Exception {
		PrintPathTest.setPaid();
		PrintPathTest.setUpPrinter(standIn);
		ActivityDetails details = signedIn(type, server);
		AbstractCloudFragment list = list(details);
		assertTrue(list instanceof CloudBrowserFragment);
		tap(list, "My Docs");
		tap(list, "photo.png");
		assertEquals("..", list.fileList.get(0).title);

		Intent preview = opened(details);
		assertEquals(ActivityPreviewImages.class.getName(), preview.getComponent().getClassName());
		assertEquals(type, preview.getStringExtra("type"));
		assertEquals(Color.RED, BitmapFactory.decodeFile(preview.getStringExtra("path")).getPixel(0, 0));
		ActivityPreviewImages images = PrintPathTest.start(ActivityPreviewImages.class, preview);
		assertEquals(1, ((HorizontalListView) images.findViewById(R.id.h_list_view)).getCount());
		PrintPathTest.dashboard(images, R.id.button_print).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PrintPathTest.click(PrintPathTest.dialog(images, "dialog"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, standIn.awaitJobs(1, 10000).size());

		tap(list, "..");
		PrintPathTest.await("back at the root", () -> list.getListAdapter() != null && find(list, "a.txt") >= 0);
		assertEquals("My Docs", list.fileList.get(0).title);
	}
}
