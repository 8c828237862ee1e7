package com.torrofen.printhand.ui;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.ui.phone.ActivityGalleryDetails;
import com.torrofen.printhand.ui.widget.HorizontalListView;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Photos from the media store: a bucket, several images picked in its grid, previewed and printed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	StandInPrinter standIn;

	@Before
	public void setUp() throws Exception {
		PrintPathTest.startEngine(folder.newFolder("storage"));
		standIn = new StandInPrinter(folder.newFolder("jobs"));
		Robolectric.setupContentProvider(TableProvider.class, MediaStore.AUTHORITY);
		image(7, "Camera", 1000, Color.RED);
		image(7, "Camera", 2000, Color.GREEN);
		image(7, "Camera", 3000, Color.BLUE);
		image(8, "Screenshots", 4000, Color.BLACK);
	}

	@After
	public void tearDown() {
		standIn.close();
		PrintPathTest.stopEngine();
	}

	private void image(int bucket, String name, long taken, int color) throws Exception {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.BUCKET_ID, bucket);
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, name);
		values.put(MediaStore.Images.Media.DATE_TAKEN, taken);
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		final File png = PrintPathTest.image(folder.getRoot(), uri.getLastPathSegment() + ".png", color);
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
			try {
				return new FileInputStream(png);
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void photosPickedInABucketArePrinted() throws Exception {
		PrintPathTest.setPaid();
		PrintPathTest.setUpPrinter(standIn);
		ActivityDetails details = PrintPathTest.start(ActivityDetails.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityDetails.class).putExtra("type", "gallery"));
		BucketListFragment buckets = (BucketListFragment) details.getSupportFragmentManager().findFragmentById(R.id.gallery_dashboard2);
		assertEquals(2, buckets.buckets.size());
		buckets.dashboardView.findViewWithTag(7).performClick();
		Intent bucket = shadowOf(details).getNextStartedActivity();
		assertEquals(ActivityGalleryDetails.class.getName(), bucket.getComponent().getClassName());
		assertEquals("Camera", bucket.getStringExtra("bucket"));

		ActivityGalleryDetails gallery = PrintPathTest.start(ActivityGalleryDetails.class, bucket);
		GridView grid = (GridView) gallery.findViewById(R.id.images);
		PrintPathTest.await("images listed", () -> grid.getCount() == 3);
		// newest first: 3, 2, 1; the newest and the oldest are picked
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 2, 0);
		gallery.findViewById(R.id.button_print_h).performClick();
		PrintPathTest.await("preview started", () -> shadowOf(gallery).peekNextStartedActivity() != null);
		Intent intent = shadowOf(gallery).getNextStartedActivity();
		assertEquals(ActivityPreviewImages.class.getName(), intent.getComponent().getClassName());
		assertEquals(new ArrayList<Long>(Arrays.asList(3L, 1L)), intent.getSerializableExtra("image_id"));

		ActivityPreviewImages preview = PrintPathTest.start(ActivityPreviewImages.class, intent);
		assertEquals(2, ((HorizontalListView) preview.findViewById(R.id.h_list_view)).getCount());
		PrintPathTest.dashboard(preview, R.id.button_print).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PrintPathTest.click(PrintPathTest.dialog(preview, "dialog"), DialogInterface.BUTTON_POSITIVE);
		// ESC/POS: each page ends with a cut
		assertEquals(2, PrintPathTest.count(Files.readAllBytes(standIn.awaitJobs(1, 10000).get(0).toPath()), new byte[] { 0x1d, 'V', 65, 0 }));
	}

	@Test
	public void printingWithNothingPickedSaysSo() throws Exception {
		Intent bucket = new Intent(RuntimeEnvironment.getApplication(), ActivityGalleryDetails.class)
				.putExtra("type", "gallery").putExtra("bucket_id", 8);
		ActivityGalleryDetails gallery = PrintPathTest.start(ActivityGalleryDetails.class, bucket);
		GridView grid = (GridView) gallery.findViewById(R.id.images);
		PrintPathTest.await("images listed", () -> grid.getCount() == 1);
		gallery.findViewById(R.id.button_print_h).performClick();
		PrintPathTest.await("told", () -> ShadowToast.getLatestToast() != null);
		assertEquals(gallery.getString(R.string.toast_nothing_selected), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(gallery).getNextStartedActivity());
	}
}
