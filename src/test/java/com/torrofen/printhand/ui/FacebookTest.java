package com.torrofen.printhand.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.GridView;

import com.dynamixsofthui.printhandhui.R;
import com.facebook.login.LoginManager;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.ui.phone.ActivityGalleryDetails;
import com.torrofen.printhand.ui.widget.HorizontalListView;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.stub.ServiceServer;
import com.torrofen.stub.StandInPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import standin.FacebookServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The Facebook source: sign in, list the albums, open one and print its photos. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FacebookTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private StandInPrinter standIn;
	private ServiceServer service;
	private FacebookServer server;

	@Before
	public void setUp() throws Exception {
		PrintPathTest.startEngine(folder.newFolder("storage"));
		standIn = new StandInPrinter(folder.newFolder("jobs"));
		// push registration and problem reports go to the service stand-in
		service = new ServiceServer(folder.newFolder("reports"));
		service.start(0);
		System.setProperty(PrinterManager.SERVER_SETTING, service.getUrl());
		server = new FacebookServer();
		System.setProperty("facebook.server", server.getUrl());
	}

	@After
	public void tearDown() {
		LoginManager.getInstance().logOut();
		System.clearProperty("facebook.server");
		server.stop();
		System.clearProperty(PrinterManager.SERVER_SETTING);
		service.close();
		standIn.close();
		PrintPathTest.stopEngine();
	}

	private static byte[] png(int color) {
		Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void anAlbumIsOpenedAndItsPhotosPrinted() throws Exception {
		// more albums and photos than one page of the Graph answers holds
		for (int i = 1; i <= 6; i++) {
			server.addAlbum("Album " + i);
		}
		long beach = server.addAlbum("Beach");
		for (int i = 0; i < 7; i++) {
			server.addPhoto(beach, png(i % 2 == 0 ? Color.BLUE : Color.YELLOW), 60, 80);
		}
		PrintPathTest.setPaid();
		PrintPathTest.setUpPrinter(standIn);

		ActivityFacebook facebook = PrintPathTest.start(ActivityFacebook.class, new Intent()
				.setClass(RuntimeEnvironment.getApplication(), ActivityFacebook.class).putExtra("type", "facebook"));
		// the first click signs in, the next opens the albums
		facebook.findViewById(R.id.btn_holder).findViewWithTag("fb_albums").performClick();
		facebook.findViewById(R.id.btn_holder).findViewWithTag("fb_albums").performClick();
		Intent albumsIntent = shadowOf(facebook).getNextStartedActivity();
		assertEquals("fb_albums", albumsIntent.getStringExtra("type"));
		ActivityDetails albums = PrintPathTest.start(ActivityDetails.class, albumsIntent);
		PrintPathTest.await("albums listed", () -> albums.findViewById(R.id.buckets_holder) != null
				&& albums.findViewById(R.id.buckets_holder).findViewWithTag(beach) != null);
		albums.findViewById(R.id.buckets_holder).findViewWithTag(beach).performClick();
		Intent album = shadowOf(albums).getNextStartedActivity();
		assertEquals(ActivityGalleryDetails.class.getName(), album.getComponent().getClassName());
		assertEquals(7, album.getIntExtra("count", 0));

		ActivityGalleryDetails photos = PrintPathTest.start(ActivityGalleryDetails.class, album);
		GridView grid = (GridView) photos.findViewById(R.id.images);
		PrintPathTest.await("photos listed", () -> grid.getAdapter().getCount() == 7);
		photos.findViewById(R.id.button_mark_all_h).performClick();
		photos.findViewById(R.id.button_print_h).performClick();
		PrintPathTest.await("preview started", () -> shadowOf(photos).peekNextStartedActivity() != null);
		Intent print = shadowOf(photos).getNextStartedActivity();
		assertEquals(ActivityPreviewImages.class.getName(), print.getComponent().getClassName());
		assertEquals(7, ((ArrayList<?>) print.getSerializableExtra("image_url")).size());

		ActivityPreviewImages preview = PrintPathTest.start(ActivityPreviewImages.class, print);
		assertEquals(7, ((HorizontalListView) preview.findViewById(R.id.h_list_view)).getCount());
		PrintPathTest.dashboard(preview, R.id.button_print).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PrintPathTest.click(PrintPathTest.dialog(preview, "dialog"), DialogInterface.BUTTON_POSITIVE);
		// ESC/POS: a cut after each photo's page
		byte[] job = Files.readAllBytes(standIn.awaitJobs(1, 20000).get(0).toPath());
		assertEquals(7, PrintPathTest.count(job, new byte[] { 0x1d, 'V', 65, 0 }));
	}
}
