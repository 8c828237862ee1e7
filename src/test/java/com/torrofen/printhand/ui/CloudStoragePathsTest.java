package com.torrofen.printhand.ui;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.cloudapi.CloudService;
import com.torrofen.printhand.services.CloudCredentials;
import com.torrofen.printhand.ui.phone.ActivityDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import standin.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * What the four cloud storage sources share past their sign-in: the search, which walks every
 * folder for names holding the text, and a sign-in the server no longer takes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudStoragePathsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private CloudServer server;

	@Before
	public void setUp() throws Exception {
		server = CloudStorageTest.serve(folder);
		PrintPathTest.startEngine(folder.newFolder("storage"));
	}

	@After
	public void tearDown() {
		CloudStorageTest.stop(server);
		PrintPathTest.stopEngine();
	}

	@Test
	public void theFoldersAreSearchedAndAFoundFileOpens() throws Exception {
		ActivityDetails details = CloudStorageTest.signedIn("box", server);
		((EditText) details.findViewById(R.id.item_search_text_h)).setText("TXT");
		details.findViewById(R.id.item_search_button_h).performClick();
		AbstractCloudFragment list = CloudStorageTest.list(details);
		assertTrue(list instanceof CloudSearchFragment);
		PrintPathTest.await("walked", () -> list.fileList.size() == 2 && details.findViewById(R.id.scanning).getVisibility() == android.view.View.GONE);
		assertEquals("a.txt", list.fileList.get(0).title);
		assertEquals("b.txt", list.fileList.get(1).title);

		CloudStorageTest.tap(list, "b.txt");
		Intent preview = CloudStorageTest.opened(details);
		assertEquals(ActivityPreviewFiles.class.getName(), preview.getComponent().getClassName());
		assertEquals("In the docs", new String(Files.readAllBytes(new File(preview.getStringExtra("path")).toPath()), "UTF-8"));
	}

	@Test
	public void aSignInNoLongerTakenSignsTheSourceOut() throws Exception {
		// Dropbox's sign-in brings no refresh token
		ActivityDetails details = CloudStorageTest.signedIn("dropbox", server);
		CloudStorageTest.tap(CloudStorageTest.list(details), "My Docs");
		server.expireAccessTokens();
		details.findViewById(R.id.button_cloud_storage_reload).performClick();
		CloudStorageFragment storage = (CloudStorageFragment) details.getSupportFragmentManager().findFragmentById(R.id.details_content);
		PrintPathTest.await("signed out", () -> !storage.loggedIn);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(!CloudService.create("dropbox", CloudCredentials.forProvider("dropbox"), details).isLoggedIn());
		assertEquals(details.getString(R.string.label_sign_in), ((Button) details.findViewById(R.id.button_cloud_storage_logout)).getText().toString());
		assertTrue(details.findViewById(R.id.button_cloud_storage_logout).isEnabled());
		assertTrue(!details.findViewById(R.id.button_cloud_storage_reload).isEnabled());
	}
}
