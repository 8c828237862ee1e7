package com.torrofen.printhand.ui;

import android.content.Context;
import android.content.RestrictionsManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.os.Bundle;
import android.os.Looper;

import com.torrofen.printhand.AppState;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.StandInSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A web page's picture, as its WebView records it, laid out on the connected printer's pages.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebPagesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private StandInSetup setup;

	@Before
	public void setUp() throws Exception {
		setup = new StandInSetup(folder.newFolder("jobs"));
		shadowOf((RestrictionsManager) PrintHand.getContext().getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(new Bundle());
	}

	@After
	public void tearDown() {
		setup.close();
	}

	@Test
	public void aTallPageIsCutIntoPrinterPages() throws Exception {
		// 800 x 12000: at the printer's 237-pixel box (its 226-point roll at 96 dpi, less the
		// 1/3" margins) the page is 3555 pixels tall, three pages of 992 and a part
		Picture web = new Picture();
		web.beginRecording(800, 12000).drawColor(Color.BLACK);
		web.endRecording();
		ActivityPreviewWebPages.setPreviewPicture(web);
		// past the splash, which creates the app state
		PrintHand.imageCache = new AppState(PrintHand.getContext());
		ActivityPreviewWebPages activity = Robolectric.buildActivity(ActivityPreviewWebPages.class).setup().get();
		for (int i = 0; i < 100 && PrintPreviewActivity.pageCount != 4; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(4, PrintPreviewActivity.pageCount);

		// the last page: the rest of the content, then blank paper
		Picture last = activity.renderPageSized(3, 100, 130, 100, 130).getPicture();
		Bitmap drawn = Bitmap.createBitmap(last.getWidth(), last.getHeight(), Bitmap.Config.ARGB_8888);
		drawn.eraseColor(Color.WHITE);
		new Canvas(drawn).drawPicture(last);
		assertEquals(Color.BLACK, drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 4));
		assertEquals(Color.WHITE, drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() * 7 / 8));
	}
}
