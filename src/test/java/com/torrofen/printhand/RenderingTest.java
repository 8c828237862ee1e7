package com.torrofen.printhand;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.dynamixsofthui.printhandhui.R;

import com.torrofen.intentapi.IIntentAPI;
import com.torrofen.intentapi.IServiceCallback;
import com.torrofen.intentapi.Result;
import com.torrofen.printhand.rendering.PictureSource;
import com.torrofen.printhand.ui.widget.PageGridItemView;
import com.torrofen.printhand.ui.widget.PageItemView;
import com.torrofen.printservice.PrintPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app renders what another app hands it (an image, a document) into pages and prints them on
 * the stand-in printer; the preview's page and thumbnail schedulers draw pages into their views.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderingTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private StandInSetup setup;
	private IIntentAPI api;

	@Before
	public void setUp() throws Exception {
		setup = new StandInSetup(folder.newFolder("jobs"));
		api = IIntentAPI.Stub.asInterface(Robolectric.setupService(PrintingService.class)
				.onBind(new Intent("com.torrofen.printhand.PrintingService")));
		StandInSetup.setPaid();
	}

	@After
	public void tearDown() {
		setup.close();
	}

	private Result printRendered(String jobId, String mimeType, File file) throws Exception {
		IntentApiTest.Callback callback = new IntentApiTest.Callback();
		api.setPrintCallback(callback);
		api.printPHrendering(jobId, mimeType, Uri.fromFile(file));
		callback.await();
		assertEquals(String.valueOf(callback.type) + " " + callback.type.getMessage(), Result.OK, callback.result);
		return callback.result;
	}

	@Test
	public void anImageAndADocumentArePrintedAsPages() throws Exception {
		Bitmap image = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.BLACK);
		File png = folder.newFile("photo.png");
		FileOutputStream out = new FileOutputStream(png);
		image.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		assertEquals(Result.OK, printRendered("photo", "image/png", png));
		assertEquals(1, setup.standIn.awaitJobs(1, 5000).size());

		// The document renderer's pack as installed: its native library stands as any loadable
		// library, since the renderer's stand-in needs none.
		PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).edit()
				.putString("lib_k2render", "1.21").putString("lib_extra_fonts", "1.0.1").commit();
		Files.copy(Paths.get(System.getProperty("java.home"), "lib", "libzip.so"),
				new File(PrintHand.getCacheDir("lib_k2render"), "libk2renderJNI.so").toPath());
		new File(PrintHand.getFilesDir("lib_k2render"), "DroidSansFull.ttf").createNewFile();
		new File(PrintHand.getFilesDir("lib_extra_fonts"), "extra.ttf").createNewFile();
		api.setServiceCallback(new IServiceCallback.Stub() {
			public void onFileOpen(int page, int opened) {
			}

			public String onPasswordRequired() {
				return null;
			}

			public boolean onRenderLibraryCheck(boolean renderMissing, boolean fontsMissing) {
				return false;
			}

			public void onInstalled() {
			}

			public void onLibraryDownload(int percent) {
			}
		});
		File text = folder.newFile("notes.txt");
		Files.write(text.toPath(), "Shopping list\nbread\nmilk\n".getBytes("UTF-8"));
		assertEquals(Result.OK, printRendered("notes", "text/plain", text));
		assertEquals(2, setup.standIn.awaitJobs(2, 5000).size());
	}

	/** The colour the item's page surface shows, once the scheduler has drawn its preview. */
	private static int previewColour(View item) throws InterruptedException {
		Bitmap shot = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 100 && shot.getPixel(30, 40) == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			item.findViewById(R.id.item_surface).draw(new Canvas(shot));
		}
		return shot.getPixel(30, 40);
	}

	@Test
	public void previewPagesAndThumbnailsAreDrawnByTheirSchedulers() throws Exception {
		final Picture picture = new Picture();
		Paint black = new Paint();
		black.setColor(Color.BLACK);
		picture.beginRecording(612, 792).drawRect(0, 0, 612, 792, black);
		picture.endRecording();
		// a new preview: nothing cached from an earlier one
		PageRenderScheduler.clearCache();
		ThumbnailRenderScheduler.clearCache();
		PageGridItemView page = new PageGridItemView(PrintHand.getContext(), 0, 1, 60, 80, false, null);
		page.setPage(new PrintPage() {
			public Picture getPicture() {
				return picture;
			}

			public Bitmap getBitmap(Rect area) {
				return null;
			}
		}, 0);
		assertEquals(Color.BLACK, previewColour(page));
		PageItemView thumbnail = new PageItemView(PrintHand.getContext(), 0, 1, 60, 80);
		thumbnail.setPage(new PictureSource() {
			public Picture getPicture() {
				return picture;
			}
		}, 0);
		assertEquals(Color.BLACK, previewColour(thumbnail));
	}
}
