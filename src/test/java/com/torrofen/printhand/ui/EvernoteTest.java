package com.torrofen.printhand.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.os.Looper;
import android.text.Html;
import android.webkit.WebView;
import android.widget.EditText;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.phone.ActivityDetails;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import standin.EvernoteServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Evernote source: sign in, list notebooks and notes, open a note as a page and print it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = EvernoteTest.ShadowNoteView.class)
public class EvernoteTest {

	/** Robolectric's WebView draws nothing: the page it was given is drawn as its plain text. */
	@Implements(WebView.class)
	public static class ShadowNoteView extends ShadowWebView {
		@Implementation
		protected Picture capturePicture() {
			Picture picture = new Picture();
			Canvas canvas = picture.beginRecording(400, 300);
			canvas.drawColor(Color.WHITE);
			Paint paint = new Paint();
			paint.setTextSize(24);
			canvas.drawText(Html.fromHtml(getLastLoadDataWithBaseURL().data).toString().trim(), 10, 40, paint);
			picture.endRecording();
			return picture;
		}

		@Implementation
		protected boolean zoomOut() {
			return false;
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private StandInPrinter standIn;
	private ServiceServer service;
	private EvernoteServer server;

	@Before
	public void setUp() throws Exception {
		PrintPathTest.startEngine(folder.newFolder("storage"));
		standIn = new StandInPrinter(folder.newFolder("jobs"));
		// push registration and problem reports go to the service stand-in
		service = new ServiceServer(folder.newFolder("reports"));
		service.start(0);
		System.setProperty(PrinterManager.SERVER_SETTING, service.getUrl());
		server = new EvernoteServer();
		System.setProperty("evernote.server", server.getUrl());
	}

	@After
	public void tearDown() {
		System.clearProperty("evernote.server");
		EvernoteFragment.textFilter = "";
		server.stop();
		System.clearProperty(PrinterManager.SERVER_SETTING);
		service.close();
		standIn.close();
		PrintPathTest.stopEngine();
	}

	/** The list the Evernote pane shows once it holds the title, and the title's row. */
	private static FileListFragment list(ActivityDetails details, String title, int[] row) throws InterruptedException {
		PrintPathTest.await(title + " listed", () -> {
			FileListFragment list = (FileListFragment) details.getSupportFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
			row[0] = list == null || list.adapter == null ? -1 : find(list, title);
			return row[0] >= 0;
		});
		return (FileListFragment) details.getSupportFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
	}

	@Test
	public void aNoteIsListedOpenedAndPrinted() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap photo = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		photo.compress(Bitmap.CompressFormat.PNG, 100, png);
		String hash = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(png.toByteArray())));
		String recipes = server.addNotebook("Recipes", null);
		server.addNotebook("Italy", "Trips");
		String bread = server.addNote(recipes, "Bread", "<en-note><div>Flour and water</div><en-todo checked=\"true\"></en-todo>"
				+ "<en-media type=\"image/png\" hash=\"" + hash + "\"></en-media></en-note>");
		server.addResource(bread, "image/png", "loaf.png", png.toByteArray());
		PrintPathTest.setPaid();
		PrintPathTest.setUpPrinter(standIn);

		ActivityDetails details = PrintPathTest.start(ActivityDetails.class,
				new Intent().setClass(RuntimeEnvironment.getApplication(), ActivityDetails.class).putExtra("type", "evernote"));
		details.findViewById(R.id.button_cloud_storage_logout).performClick();
		int[] row = new int[1];
		FileListFragment list = list(details, "Trips", row);
		// the stack's row holds its notebooks
		assertEquals(11, list.files.get(row[0]).type);
		list = list(details, "Recipes", row);
		list.onListItemClick(list.getListView(), null, row[0], 0);
		list = list(details, "Bread", row);
		list.onListItemClick(list.getListView(), null, row[0], 0);
		PrintPathTest.await("note opened", () -> shadowOf(details).peekNextStartedActivity() != null);
		Intent note = shadowOf(details).getNextStartedActivity();
		assertEquals(ActivityEvernoteBrowse.class.getName(), note.getComponent().getClassName());
		// the note as HTML: the ticked box and the attachment's picture from the cache
		String html = note.getStringExtra("evernote_content");
		assertTrue(html, html.contains("editor_check_on.png") && html.contains("src=\"file://") && html.contains(hash + "\""));

		ActivityEvernoteBrowse page = PrintPathTest.start(ActivityEvernoteBrowse.class, note);
		page.findViewById(R.id.button_print).performClick();
		Intent web = shadowOf(page).getNextStartedActivity();
		assertEquals(ActivityPreviewWebPages.class.getName(), web.getComponent().getClassName());
		// the attachment, fetched by its hash into the cache, opens as a picture to print
		File cached = new File(PrintHand.getCacheDirectory(false), hash);
		assertArrayEquals(png.toByteArray(), Files.readAllBytes(cached.toPath()));
		WebView view = (WebView) page.findViewById(R.id.web_view);
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, cached.getPath() + "?file_name=loaf.png&content_type=image/png");
		Intent picture = shadowOf(page).getNextStartedActivity();
		assertEquals(ActivityPreviewImages.class.getName(), picture.getComponent().getClassName());
		assertEquals(cached.getPath(), picture.getStringExtra("path"));

		ActivityPreviewWebPages preview = PrintPathTest.start(ActivityPreviewWebPages.class, web);
		PrintPathTest.await("page laid out", () -> PrintPreviewActivity.pageCount > 0);
		PrintPathTest.dashboard(preview, R.id.button_print).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PrintPathTest.click(PrintPathTest.dialog(preview, "dialog"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, standIn.awaitJobs(1, 10000).size());
	}

	@Test
	public void aStackOpensToItsNotebooksAndASearchFindsNotesByTitle() throws Exception {
		String italy = server.addNotebook("Italy", "Trips");
		server.addNotebook("France", "Trips");
		server.addNote(italy, "Rome", "<en-note>Forum</en-note>");
		server.addNote(italy, "Milan", "<en-note>Duomo</en-note>");
		server.addNote(server.addNotebook("Books", null), "Romance", "<en-note>Novels</en-note>");
		ActivityDetails details = PrintPathTest.start(ActivityDetails.class,
				new Intent().setClass(RuntimeEnvironment.getApplication(), ActivityDetails.class).putExtra("type", "evernote"));
		details.findViewById(R.id.button_cloud_storage_logout).performClick();
		int[] row = new int[1];
		FileListFragment list = list(details, "Trips", row);
		assertEquals(-1, find(list, "Italy"));
		list.onListItemClick(list.getListView(), null, row[0], 0);
		list = list(details, "Italy", row);
		list.onListItemClick(list.getListView(), null, row[0], 0);
		list = list(details, "Rome", row);
		assertEquals("..", list.files.get(0).title);
		assertEquals(3, list.files.size());

		// a search lists the notes whose titles begin with the text, in every notebook
		((EditText) details.findViewById(R.id.item_search_text_h)).setText("rom");
		details.findViewById(R.id.item_search_button_h).performClick();
		list = list(details, "Romance", row);
		assertTrue(find(list, "Rome") >= 0);
		assertEquals(2, list.files.size());
	}

	@Test
	public void theSearchCanBeUsedOnceSignedIn() throws Exception {
		server.addNotebook("Recipes", null);
		ActivityDetails details = PrintPathTest.start(ActivityDetails.class,
				new Intent().setClass(RuntimeEnvironment.getApplication(), ActivityDetails.class).putExtra("type", "evernote"));
		details.findViewById(R.id.button_cloud_storage_logout).performClick();
		list(details, "Recipes", new int[1]);
		assertTrue(details.findViewById(R.id.item_search_text_h).isEnabled());
		assertTrue(details.findViewById(R.id.item_search_button_h).isEnabled());
	}

	private static int find(FileListFragment list, String title) {
		for (int i = 0; i < list.files.size(); i++) {
			if (title.equals(list.files.get(i).title)) {
				return i;
			}
		}
		return -1;
	}
}
