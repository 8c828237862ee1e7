package com.torrofen.printhand.ui;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.ui.widget.HorizontalListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * What other apps send in: ActivityDetails sorts a shared stream, text with image URLs, HTML and
 * a URL; the previews open what they are handed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharedIntentsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		PrintPathTest.startEngine(folder.newFolder("storage"));
	}

	@After
	public void tearDown() {
		PrintPathTest.stopEngine();
	}

	private static Intent send(String type) {
		return new Intent(Intent.ACTION_SEND).setType(type).setClass(RuntimeEnvironment.getApplication(), ActivityDetails.class);
	}

	@Test
	public void aSharedStreamGoesToTheFilePreview() throws Exception {
		File text = folder.newFile("note.txt");
		Files.write(text.toPath(), "A shared note".getBytes("UTF-8"));
		ActivityDetails details = PrintPathTest.start(ActivityDetails.class,
				send("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(text)));
		Intent next = shadowOf(details).getNextStartedActivity();
		assertEquals(ActivityPreviewFiles.class.getName(), next.getComponent().getClassName());
		assertEquals(Uri.fromFile(text), next.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void sharedTextWithAnImageUrlGoesToTheImagePreview() throws Exception {
		ActivityDetails details = PrintPathTest.start(ActivityDetails.class,
				send("text/plain").putExtra(Intent.EXTRA_TEXT, "http://127.0.0.1/a.png"));
		Intent next = shadowOf(details).getNextStartedActivity();
		assertEquals(ActivityPreviewImages.class.getName(), next.getComponent().getClassName());
		assertEquals("gallery", next.getStringExtra("type"));
		assertNull(next.getAction());
		ArrayList<String> urls = next.getStringArrayListExtra("image_url");
		assertEquals("http://127.0.0.1/a.png", urls.get(0));
	}

	@Test
	public void sharedHtmlOrAUrlOpensWebPages() throws Exception {
		ActivityDetails html = PrintPathTest.start(ActivityDetails.class,
				send("text/html").putExtra(Intent.EXTRA_TEXT, "<p>a.png</p>"));
		assertNull(shadowOf(html).getNextStartedActivity());
		assertFalse(html.isFinishing());
		assertEquals("web_pages", html.getSupportFragmentManager().findFragmentById(R.id.details_content).getArguments().getString("type"));

		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/page.html"))
				.setClass(RuntimeEnvironment.getApplication(), ActivityDetails.class);
		ActivityDetails url = PrintPathTest.start(ActivityDetails.class, view);
		assertEquals("http://127.0.0.1/page.html", url.getSupportFragmentManager().findFragmentById(R.id.details_content).getArguments().getString("intentData"));
		assertEquals("web_pages", url.getSupportFragmentManager().findFragmentById(R.id.details_content).getArguments().getString("type"));
	}

	@Test
	public void aViewedImageIsPreviewed() throws Exception {
		File png = PrintPathTest.image(folder.getRoot(), "v.png", Color.RED);
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(png), "image/png")
				.setClass(RuntimeEnvironment.getApplication(), ActivityPreviewImages.class);
		ActivityPreviewImages preview = PrintPathTest.start(ActivityPreviewImages.class, view);
		HorizontalListView pages = (HorizontalListView) preview.findViewById(R.id.h_list_view);
		assertEquals(1, pages.getCount());
		assertNotNull(pages.getAdapter().getView(0, null, pages));
	}

	@Test
	public void aViewedTextFileIsPreviewed() throws Exception {
		// the document renderer's pack as installed (see RenderingTest): its stand-in needs no library
		PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).edit()
				.putString("lib_k2render", "1.21").putString("lib_extra_fonts", "1.0.1").commit();
		Files.copy(Paths.get(System.getProperty("java.home"), "lib", "libzip.so"),
				new File(PrintHand.getCacheDir("lib_k2render"), "libk2renderJNI.so").toPath(), StandardCopyOption.REPLACE_EXISTING);
		new File(PrintHand.getFilesDir("lib_k2render"), "DroidSansFull.ttf").createNewFile();
		File text = folder.newFile("note.txt");
		Files.write(text.toPath(), "A shared note".getBytes("UTF-8"));
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(text), "text/plain")
				.setClass(RuntimeEnvironment.getApplication(), ActivityPreviewFiles.class);
		ActivityPreviewFiles preview = PrintPathTest.start(ActivityPreviewFiles.class, view);
		HorizontalListView pages = (HorizontalListView) preview.findViewById(R.id.h_list_view);
		PrintPathTest.await("pages laid out", () -> pages.getCount() > 0);
		assertEquals(1, pages.getCount());
	}

	@Test
	public void sharedTextWithWordsAndTwoImageUrlsGivesEachUrl() throws Exception {
		ActivityDetails details = PrintPathTest.start(ActivityDetails.class,
				send("text/plain").putExtra(Intent.EXTRA_TEXT, "see http://127.0.0.1/a.png and http://127.0.0.1/b.jpg"));
		ArrayList<String> urls = shadowOf(details).getNextStartedActivity().getStringArrayListExtra("image_url");
		assertEquals(Arrays.asList("http://127.0.0.1/a.png", "http://127.0.0.1/b.jpg"), urls);
	}
}
