package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dashboard's files source: browse the storage's folders, open a file by its type, and print a
 * file's preview on the stand-in printer, unpaid (the free test page) and paid.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalFilesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private StandInPrinter standIn;

	@Before
	public void setUp() throws Exception {
		PrintPathTest.startEngine(folder.newFolder("storage"));
		standIn = new StandInPrinter(folder.newFolder("jobs"));
	}

	@After
	public void tearDown() {
		standIn.close();
		PrintPathTest.stopEngine();
	}

	private static int position(FileBrowserFragment list, String name) throws InterruptedException {
		// the folder is read in the background; its rows are shown once it is read
		PrintPathTest.await(name + " listed", () -> list.getListAdapter() != null && find(list, name) >= 0);
		return find(list, name);
	}

	private static int find(FileBrowserFragment list, String name) {
		for (int i = 0; i < list.fileList.size(); i++) {
			XFile file = list.fileList.get(i);
			if (file.url != null && new File(file.url).getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void aFolderIsBrowsedAndEachFileOpensByItsType() throws Exception {
		File docs = new File(Environment.getExternalStorageDirectory(), "docs");
		docs.mkdirs();
		Files.write(new File(docs, "note.txt").toPath(), "A note".getBytes("UTF-8"));
		PrintPathTest.image(docs, "photo.png", Color.RED);

		Intent intent = new Intent().setClass(RuntimeEnvironment.getApplication(), ActivityDetails.class).putExtra("type", "files");
		ActivityDetails details = PrintPathTest.start(ActivityDetails.class, intent);
		FileBrowserFragment list = (FileBrowserFragment) details.getSupportFragmentManager().findFragmentById(R.id.files_list);
		list.onListItemClick(list.getListView(), null, position(list, "docs"), 0);
		list.onListItemClick(list.getListView(), null, position(list, "note.txt"), 0);
		Intent text = shadowOf(details).getNextStartedActivity();
		assertEquals(ActivityPreviewFiles.class.getName(), text.getComponent().getClassName());
		assertTrue(text.getStringExtra("path").endsWith("docs/note.txt"));
		assertEquals("files", text.getStringExtra("type"));

		list.onListItemClick(list.getListView(), null, position(list, "photo.png"), 0);
		Intent image = shadowOf(details).getNextStartedActivity();
		assertEquals(ActivityPreviewImages.class.getName(), image.getComponent().getClassName());
		assertTrue(image.getStringExtra("path").endsWith("docs/photo.png"));
	}

	@Test
	public void anUnknownTypeCannotBeOpenedAndAnEmptyFolderListsOnlyItsParent() throws Exception {
		File docs = new File(Environment.getExternalStorageDirectory(), "docs");
		new File(docs, "empty").mkdirs();
		Files.write(new File(docs, "data.xyz").toPath(), new byte[] { 1, 2, 3 });

		Intent intent = new Intent().setClass(RuntimeEnvironment.getApplication(), ActivityDetails.class).putExtra("type", "files");
		ActivityDetails details = PrintPathTest.start(ActivityDetails.class, intent);
		FileBrowserFragment list = (FileBrowserFragment) details.getSupportFragmentManager().findFragmentById(R.id.files_list);
		list.onListItemClick(list.getListView(), null, position(list, "docs"), 0);
		// a file of a type the app doesn't take is listed, but its row can't be clicked
		int unknown = position(list, "data.xyz");
		PrintPathTest.await("rows shown", () -> list.getListAdapter() != null);
		assertFalse(list.getListAdapter().isEnabled(unknown));

		list.onListItemClick(list.getListView(), null, position(list, "empty"), 0);
		PrintPathTest.await("empty folder shown", () -> list.getListAdapter() != null && list.fileList.size() == 1);
		assertEquals("..", list.fileList.get(0).title);
		assertEquals(1, list.getListAdapter().getCount());
		assertNull(shadowOf(details).getNextStartedActivity());
	}

	/** A text file of the lines in docs, opened from the dashboard's files source, its pages laid out. */
	private ActivityPreviewFiles preview(int lines) throws Exception {
		File docs = new File(Environment.getExternalStorageDirectory(), "docs");
		docs.mkdirs();
		StringBuilder text = new StringBuilder();
		for (int i = 1; i <= lines; i++) {
			text.append("Line ").append(i).append('\n');
		}
		Files.write(new File(docs, "note.txt").toPath(), text.toString().getBytes("UTF-8"));
		// the document renderer's pack as installed (see RenderingTest): its stand-in needs no library
		PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).edit()
				.putString("lib_k2render", "1.21").putString("lib_extra_fonts", "1.0.1").commit();
		Files.copy(Paths.get(System.getProperty("java.home"), "lib", "libzip.so"),
				new File(PrintHand.getCacheDir("lib_k2render"), "libk2renderJNI.so").toPath());
		new File(PrintHand.getFilesDir("lib_k2render"), "DroidSansFull.ttf").createNewFile();
		PrintPathTest.setUpPrinter(standIn);

		ActivityMain main = PrintPathTest.start(ActivityMain.class, new Intent(RuntimeEnvironment.getApplication(), ActivityMain.class));
		shadowOf(main).getNextStartedActivityForResult(); // the splash
		main.findViewById(R.id.btn_holder).findViewWithTag("files").performClick();
		ActivityDetails details = PrintPathTest.start(ActivityDetails.class, shadowOf(main).getNextStartedActivity());
		FileBrowserFragment list = (FileBrowserFragment) details.getSupportFragmentManager().findFragmentById(R.id.files_list);
		list.onListItemClick(list.getListView(), null, position(list, "docs"), 0);
		list.onListItemClick(list.getListView(), null, position(list, "note.txt"), 0);
		ActivityPreviewFiles preview = PrintPathTest.start(ActivityPreviewFiles.class, shadowOf(details).getNextStartedActivity());
		HorizontalListView pages = (HorizontalListView) preview.findViewById(R.id.h_list_view);
		PrintPathTest.await("pages laid out", () -> pages.getCount() > 0);
		return preview;
	}

	@Test
	public void unpaidTheFreeTestPageIsPrintedAndTheNextPrintIsOfferedItAgain() throws Exception {
		ActivityPreviewFiles preview = preview(3);
		PrintPathTest.dashboard(preview, R.id.button_print).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog offer = PrintPathTest.dialog(preview, "DialogFragmentPrintTest");
		assertEquals(preview.getString(R.string.button_print_test), offer.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		PrintPathTest.click(offer, DialogInterface.BUTTON_NEUTRAL);
		// the test page reaches the printer, one page ending with its cut
		byte[] page = Files.readAllBytes(standIn.awaitJobs(1, 20000).get(0).toPath());
		assertEquals(1, PrintPathTest.count(page, new byte[] { 0x1d, 'V', 65, 0 }));

		// a release build gives no free pages: the next print is gated by the dialog again
		PrintPathTest.dashboard(preview, R.id.button_print).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog again = PrintPathTest.dialog(preview, "DialogFragmentPrintTest");
		assertTrue(again != offer && again.isShowing());
		assertNull(preview.getSupportFragmentManager().findFragmentByTag("dialog"));
		assertEquals(0, PrintHand.getPageCounter());
		assertEquals(1, standIn.getJobs().size());
	}

	@Test
	public void aPremiumUsersTwoPageDocumentIsPrinted() throws Exception {
		// the premium flag alone, as a purchase sets it; no licence answer is stored
		PrintPathTest.setPaid();
		ActivityPreviewFiles preview = preview(100);
		assertEquals(2, ((HorizontalListView) preview.findViewById(R.id.h_list_view)).getCount());
		PrintPathTest.dashboard(preview, R.id.button_print).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PrintPathTest.click(PrintPathTest.dialog(preview, "dialog"), DialogInterface.BUTTON_POSITIVE);
		byte[] job = Files.readAllBytes(standIn.awaitJobs(1, 20000).get(0).toPath());
		assertEquals(2, PrintPathTest.count(job, new byte[] { 0x1d, 'V', 65, 0 }));
	}
}
