package com.torrofen.printhand.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.ui.phone.ActivityOptionsV2;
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
import java.io.FileWriter;
import java.nio.file.Files;

import static com.torrofen.printhand.ui.PrintPathTest.await;
import static com.torrofen.printhand.ui.PrintPathTest.click;
import static com.torrofen.printhand.ui.PrintPathTest.count;
import static com.torrofen.printhand.ui.PrintPathTest.dialog;
import static com.torrofen.printhand.ui.PrintPathTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The second preview, for a document another app sends (PrintIntentHandler): paging, its options
 * (ActivityOptionsV2, OptionsFragment2), printing a range (PrintPagesDialogV2) and the licence gate
 * (PreviewUpgradeDialog).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewV2Test {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private StandInPrinter standIn;
	private ServiceServer server;

	@Before
	public void setUp() throws Exception {
		PrintPathTest.startEngine(folder.newFolder("storage"));
		standIn = new StandInPrinter(folder.newFolder("jobs"));
		server = new ServiceServer(folder.newFolder("reports"));
		server.start(0);
		System.setProperty(PrinterManager.SERVER_SETTING, server.getUrl());
		PrintPathTest.setUpPrinter(standIn);
	}

	@After
	public void tearDown() {
		System.clearProperty(PrinterManager.SERVER_SETTING);
		server.close();
		standIn.close();
		PrintPathTest.stopEngine();
	}

	/** A text file of three Letter pages, as a file browser sends it. */
	private ActivityPreviewV2 preview() throws Exception {
		File text = new File(folder.getRoot(), "notes.txt");
		FileWriter out = new FileWriter(text);
		for (int i = 0; i < 150; i++) {
			out.write("line " + i + "\n");
		}
		out.close();
		final ActivityPreviewV2 preview = start(ActivityPreviewV2.class, new Intent("com.torrofen.printhand.action.printobject", Uri.fromFile(text))
				.setClass(RuntimeEnvironment.getApplication(), ActivityPreviewV2.class).putExtra("type", "files"));
		await("document open", () -> preview.getController().getPageCount() > 0);
		return preview;
	}

	private static ViewGroup bar(Activity preview) {
		ViewGroup column = (ViewGroup) preview.findViewById(R.id.image_holder).getParent();
		return (ViewGroup) column.getChildAt(column.getChildCount() - 1);
	}

	@Test
	public void aDocumentIsPagedItsOptionsSetAndARangePrinted() throws Exception {
		PrintPathTest.setPaid();
		final ActivityPreviewV2 preview = preview();
		int pages = preview.getController().getPageCount();
		assertTrue(pages >= 3);
		bar(preview).getChildAt(2).performClick();
		assertEquals("2 / " + pages, ((CheckBox) bar(preview).getChildAt(1)).getText().toString());

		// an option changed in the options screen comes back with the controller
		bar(preview).getChildAt(3).performClick();
		Intent intent = shadowOf(preview).getNextStartedActivity();
		final ActivityOptionsV2 options = start(ActivityOptionsV2.class, intent);
		await("options shown", () -> ((ViewGroup) options.findViewById(R.id.document_options)).getChildCount() > 0);
		final int before = options.getController().getOptions().get(0).getIndex();
		((ViewGroup) options.findViewById(R.id.document_options)).getChildAt(0).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(before == 0 ? 1 : 0);
		options.finish();
		shadowOf(preview).receiveResult(intent, Activity.RESULT_OK, shadowOf(options).getResultIntent());
		// the document is opened again with the option chosen
		await("option kept", () -> preview.getController().getPageCount() > 0 && !preview.getController().getOptions().isEmpty()
				&& preview.getController().getOptions().get(0).getIndex() != before);

		bar(preview).getChildAt(4).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog range = dialog(preview, "dialog");
		((RadioButton) range.findViewById(R.id.print_range)).setChecked(true);
		((EditText) range.findViewById(R.id.print_pages)).setText("2-3");
		range.findViewById(R.id.print_copies_plus).performClick();
		click(range, DialogInterface.BUTTON_POSITIVE);
		await("result shown", () -> preview.getSupportFragmentManager().findFragmentByTag("DialogFragmentPrintSuccess") != null);
		// ESC/POS: a cut after each page, two pages twice
		assertEquals(4, count(Files.readAllBytes(standIn.awaitJobs(1, 5000).get(0).toPath()), new byte[] { 0x1d, 'V', 65, 0 }));
	}

	@Test
	public void unpaidTheUpgradeDialogOffersTheTestPage() throws Exception {
		ActivityPreviewV2 preview = preview();
		bar(preview).getChildAt(4).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog offer = dialog(preview, "DialogFragmentPrintTest");
		assertEquals(preview.getString(R.string.button_print_test), offer.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		click(offer, DialogInterface.BUTTON_NEUTRAL);
		// the free test page reaches the printer: one page, ending with its cut
		assertEquals(1, count(Files.readAllBytes(standIn.awaitJobs(1, 20000).get(0).toPath()), new byte[] { 0x1d, 'V', 65, 0 }));
	}
}
