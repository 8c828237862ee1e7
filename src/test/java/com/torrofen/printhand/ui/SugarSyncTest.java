package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.ui.phone.ActivitySugarSyncDetails;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The SugarSync source: sign in, browse a place's folders, open a text file and print it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SugarSyncTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private StandInPrinter standIn;
	private ServiceServer service;
	private CloudServer server;

	@Before
	public void setUp() throws Exception {
		PrintPathTest.startEngine(folder.newFolder("storage"));
		standIn = new StandInPrinter(folder.newFolder("jobs"));
		// push registration and problem reports go to the service stand-in
		service = new ServiceServer(folder.newFolder("reports"));
		service.start(0);
		System.setProperty(PrinterManager.SERVER_SETTING, service.getUrl());
		File files = folder.newFolder("sugarsync");
		new File(files, "docs").mkdir();
		Files.write(new File(files, "docs/note.txt").toPath(), "A synced note".getBytes("UTF-8"));
		server = new CloudServer(files);
		server.setPassword("secret");
		System.setProperty("sugarsync.server", server.getUrl());
	}

	@After
	public void tearDown() {
		System.clearProperty("sugarsync.server");
		server.stop();
		System.clearProperty(PrinterManager.SERVER_SETTING);
		service.close();
		standIn.close();
		PrintPathTest.stopEngine();
	}

	/** The browser of the place's screen once it lists the name, and the name's row. */
	private static SugarSyncFileBrowser list(ActivitySugarSyncDetails place, String name, int[] row) throws InterruptedException {
		PrintPathTest.await(name + " listed", () -> {
			SugarSyncFileBrowser list = (SugarSyncFileBrowser) place.getSupportFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
			for (int i = 0; list != null && list.getListAdapter() != null && i < list.files.size(); i++) {
				if (name.equals(list.files.get(i).title)) {
					row[0] = i;
					return true;
				}
			}
			return false;
		});
		return (SugarSyncFileBrowser) place.getSupportFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
	}

	/** The source from the dashboard, and its sign-in with the password. */
	private static ActivityDetails signIn(String password) {
		ActivityDetails details = PrintPathTest.start(ActivityDetails.class,
				new Intent().setClass(RuntimeEnvironment.getApplication(), ActivityDetails.class).putExtra("type", "sugarsync"));
		AlertDialog signIn = PrintPathTest.dialog(details, "DialogFragmentSugarSyncAuth");
		((EditText) signIn.findViewById(R.id.login_edit)).setText("ann@example.com");
		((EditText) signIn.findViewById(R.id.password_edit)).setText(password);
		PrintPathTest.click(signIn, DialogInterface.BUTTON_POSITIVE);
		return details;
	}

	@Test
	public void aWrongPasswordIsRefusedAndSignInOfferedAgain() throws Exception {
		ActivityDetails details = signIn("wrong");
		PrintPathTest.await("refusal shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& details.getString(R.string.error_cloud_authorization_failed).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		assertEquals(details.getString(R.string.label_sign_in), ((Button) details.findViewById(R.id.button_sugarsync_log)).getText().toString());
		assertEquals(0, ((ViewGroup) details.findViewById(R.id.places_holder)).getChildCount());
	}

	@Test
	public void aFileIsBrowsedOpenedAndPrinted() throws Exception {
		PrintPathTest.setPaid();
		PrintPathTest.setUpPrinter(standIn);
		// the document renderer's pack as installed (see RenderingTest): its stand-in needs no library
		PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).edit()
				.putString("lib_k2render", "1.21").putString("lib_extra_fonts", "1.0.1").commit();
		Files.copy(Paths.get(System.getProperty("java.home"), "lib", "libzip.so"),
				new File(PrintHand.getCacheDir("lib_k2render"), "libk2renderJNI.so").toPath());
		new File(PrintHand.getFilesDir("lib_k2render"), "DroidSansFull.ttf").createNewFile();

		ActivityDetails details = signIn("secret");
		PrintPathTest.await("places listed", () -> details.findViewById(R.id.places_holder) != null
				&& ((ViewGroup) details.findViewById(R.id.places_holder)).getChildCount() == 1);
		((ViewGroup) details.findViewById(R.id.places_holder)).getChildAt(0).performClick();
		Intent placeIntent = shadowOf(details).getNextStartedActivity();
		assertEquals("My SugarSync", placeIntent.getStringExtra("place"));

		ActivitySugarSyncDetails place = PrintPathTest.start(ActivitySugarSyncDetails.class, placeIntent);
		int[] row = new int[1];
		SugarSyncFileBrowser list = list(place, "docs", row);
		list.onListItemClick(list.getListView(), null, row[0], 0);
		list = list(place, "note.txt", row);
		list.onListItemClick(list.getListView(), null, row[0], 0);
		PrintPathTest.await("file opened", () -> shadowOf(place).peekNextStartedActivity() != null);
		Intent open = shadowOf(place).getNextStartedActivity();
		assertEquals(ActivityPreviewFiles.class.getName(), open.getComponent().getClassName());
		assertEquals("A synced note", new String(Files.readAllBytes(Paths.get(open.getStringExtra("path"))), "UTF-8"));

		ActivityPreviewFiles preview = PrintPathTest.start(ActivityPreviewFiles.class, open);
		HorizontalListView pages = (HorizontalListView) preview.findViewById(R.id.h_list_view);
		PrintPathTest.await("pages laid out", () -> pages.getCount() > 0);
		PrintPathTest.dashboard(preview, R.id.button_print).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PrintPathTest.click(PrintPathTest.dialog(preview, "dialog"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, standIn.awaitJobs(1, 20000).size());
	}
}
