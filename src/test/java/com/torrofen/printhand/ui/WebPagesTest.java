package com.torrofen.printhand.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.AppState;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.StandInSetup;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web pages source: a page from a typed address, a viewed link or shared HTML, its picture as
 * the WebView records it (GmailDriveTest.DrawnWebView stands in for the renderer) laid out on the
 * connected printer's pages and printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GmailDriveTest.DrawnWebView.class)
public class WebPagesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private StandInSetup setup;
	private HttpServer site;

	@Before
	public void setUp() throws Exception {
		setup = new StandInSetup(folder.newFolder("jobs"));
		shadowOf((RestrictionsManager) PrintHand.getContext().getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(new Bundle());
		// past the splash, which creates the app state
		PrintHand.imageCache = new AppState(PrintHand.getContext());
		PrintPreviewActivity.pageCount = 0;
		// a page served on loopback
		site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/hours.html", exchange -> {
			byte[] page = "<html><body><h1>Opening hours</h1><p>Nine to five, weekdays.</p></body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		site.start();
	}

	@After
	public void tearDown() {
		site.stop(0);
		setup.close();
	}

	private String address() {
		return "http://127.0.0.1:" + site.getAddress().getPort() + "/hours.html";
	}

	/** The source's print button: the preview it starts, laid out, or null when none starts. */
	private static ActivityPreviewWebPages print(ActivityDetails details) throws Exception {
		details.findViewById(R.id.button_print).performClick();
		Intent intent = shadowOf(details).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		assertEquals(ActivityPreviewWebPages.class.getName(), intent.getComponent().getClassName());
		assertEquals("web_pages", intent.getStringExtra("type"));
		ActivityPreviewWebPages preview = PrintPathTest.start(ActivityPreviewWebPages.class, intent);
		PrintPathTest.await("pages laid out", () -> PrintPreviewActivity.pageCount > 0);
		return preview;
	}

	@Test
	public void aTypedAddressIsPreviewedAndPrinted() throws Exception {
		StandInSetup.setPaid();
		ActivityMain main = PrintPathTest.start(ActivityMain.class, new Intent(RuntimeEnvironment.getApplication(), ActivityMain.class));
		main.findViewById(R.id.btn_holder).findViewWithTag("web_pages").performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityDetails.class.getName(), open.getComponent().getClassName());
		ActivityDetails details = PrintPathTest.start(ActivityDetails.class, open);
		((EditText) details.findViewById(R.id.web_address)).setText(address());
		details.findViewById(R.id.button_go).performClick();
		ActivityPreviewWebPages preview = print(details);
		assertEquals(address(), preview.getIntent().getStringExtra("path"));

		// the page's text is drawn on the first page
		Picture first = preview.renderPageSized(0, 100, 130, 100, 130).getPicture();
		Bitmap drawn = Bitmap.createBitmap(first.getWidth(), first.getHeight(), Bitmap.Config.ARGB_8888);
		drawn.eraseColor(Color.WHITE);
		new Canvas(drawn).drawPicture(first);
		boolean inked = false;
		for (int y = 0; y < drawn.getHeight() && !inked; y++) {
			for (int x = 0; x < drawn.getWidth() && !inked; x++) {
				inked = Color.red(drawn.getPixel(x, y)) < 128;
			}
		}
		assertTrue(inked);

		PrintPathTest.dashboard(preview, R.id.button_print).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PrintPathTest.click(PrintPathTest.dialog(preview, "dialog"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, setup.standIn.awaitJobs(1, 10000).size());
	}

	@Test
	public void sharedHtmlAndAViewedAddressReachThePreview() throws Exception {
		// a text page sent to the photo preview goes on as shared HTML
		ActivityPreviewImages images = PrintPathTest.start(ActivityPreviewImages.class, new Intent("com.sec.android.app.mobileprint.PRINT")
				.setClass(RuntimeEnvironment.getApplication(), ActivityPreviewImages.class)
				.putExtra(Intent.EXTRA_SUBJECT, "Note").putExtra(Intent.EXTRA_TEXT, "Buy milk"));
		Intent html = shadowOf(images).getNextStartedActivity();
		assertEquals(ActivityDetails.class.getName(), html.getComponent().getClassName());
		assertEquals("text/html", html.getType());
		assertTrue(print(PrintPathTest.start(ActivityDetails.class, html)) != null);

		PrintPreviewActivity.pageCount = 0;
		ActivityDetails view = PrintPathTest.start(ActivityDetails.class, new Intent(Intent.ACTION_VIEW, Uri.parse(address()))
				.setClass(RuntimeEnvironment.getApplication(), ActivityDetails.class));
		assertEquals(address(), ((EditText) view.findViewById(R.id.web_address)).getText().toString());
		assertEquals(address(), print(view).getIntent().getStringExtra("path"));
	}

	@Test
	public void anEmptyAddressGetsTheErrorAndNoPreview() throws Exception {
		ActivityDetails details = PrintPathTest.start(ActivityDetails.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityDetails.class).putExtra("type", "web_pages"));
		details.findViewById(R.id.button_go).performClick();
		assertEquals(details.getString(R.string.error_cant_load_webpage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.reset();
		assertNull(print(details));
		assertEquals(details.getString(R.string.error_cant_load_webpage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aTallPageIsCutIntoPrinterPages() throws Exception {
		// 800 x 12000: at the printer's 237-pixel box (its 226-point roll at 96 dpi, less the
		// 1/3" margins) the page is 3555 pixels tall, three pages of 992 and a part
		Picture web = new Picture();
		web.beginRecording(800, 12000).drawColor(Color.BLACK);
		web.endRecording();
		ActivityPreviewWebPages.setPreviewPicture(web);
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
