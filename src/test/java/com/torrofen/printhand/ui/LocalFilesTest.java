package com.torrofen.printhand.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.XFile;
import com.torrofen.printhand.ui.phone.ActivityDetails;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard's files source: browse the storage's folders and open a file by its type. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalFilesTest {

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
}
