package com.torrofen.printhand.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.dialog.FileDialogActivity;
import com.torrofen.printhand.ui.phone.ActivityOptionsScan;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.ProgressListener;
import com.torrofen.printservice.core.DriverPackManager;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.internal.SaneDriver;
import com.torrofen.printservice.core.scan.SaneNative;
import com.torrofen.stub.PackServer;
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
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.torrofen.printhand.ui.PrintPathTest.await;
import static com.torrofen.printhand.ui.PrintPathTest.click;
import static com.torrofen.printhand.ui.PrintPathTest.dashboard;
import static com.torrofen.printhand.ui.PrintPathTest.dialog;
import static com.torrofen.printhand.ui.PrintPathTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Scanning from the scan screen through the engine's SANE side and its stand-in for the SANE
 * library: the free preview scan, the gate on scanning to a file, scanning to the folder chosen in
 * the scan options, and printing the scanned page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private StandInPrinter standIn;
	private PackServer packServer;
	private File scans;
	private ServiceServer server;

	@Before
	public void setUp() throws Exception {
		PrintPathTest.startEngine(folder.newFolder("storage"));
		File packs = folder.newFolder("packs");
		String suffix = DriverPackManager.getLibSuffix(RuntimeEnvironment.getApplication(), false, true);
		pack(new File(packs, "lib_sane_0_6_" + suffix + ".zip"), "sane/etc/sane.d/dll.conf");
		pack(new File(packs, "lib_sane_pixma_0_6_" + suffix + ".zip"), "sane/etc/sane.d/pixma.conf");
		packServer = new PackServer(packs);
		packServer.start(0);
		System.setProperty("printservice.libpacks", packServer.getUrl());
		System.setProperty(SaneNative.STAND_IN_SETTING, "true");
		PrinterManager manager = PrintHand.printServiceManager;
		assertTrue(manager.installPackage(SaneDriver.loadBasicLibrary(RuntimeEnvironment.getApplication()), true, NONE));
		assertTrue(manager.installPackage(SaneDriver.findLibrary(RuntimeEnvironment.getApplication(), "Canon MP Series"), true, NONE));
		assertTrue(manager.initSaneLibrary());

		// the printer, with the scanner that discovery joins to it
		standIn = new StandInPrinter(folder.newFolder("jobs"));
		Printer printer = PrintPathTest.setUpPrinter(standIn);
		printer.mergeFrom(SaneNative.printerFromPID("sane://pixma:127.0.0.1|TITLE:Office|VENDOR:Canon MP Series|MODEL:PIXMA MP560|.scanner"));
		scans = folder.newFolder("scans");
		// scan reports go to the service server's stand-in
		server = new ServiceServer(folder.newFolder("reports"));
		server.start(0);
		System.setProperty(PrinterManager.SERVER_SETTING, server.getUrl());
		PrintHand.setScanPath(folder.getRoot().getPath());
	}

	private static final ProgressListener NONE = new ProgressListener() {
		public void onStart() {
		}

		public void onProgress(int percent) {
		}

		public void onFinished(PrintResult result) {
		}
	};

	@After
	public void tearDown() {
		System.clearProperty(PrinterManager.SERVER_SETTING);
		server.close();
		packServer.close();
		standIn.close();
		PrintPathTest.stopEngine();
		System.clearProperty("printservice.libpacks");
	}

	/** A pack as the pack server serves it: its folders, then its file, under "phone/". */
	private static void pack(File zip, String name) throws Exception {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		for (int i = name.indexOf('/'); i > 0; i = name.indexOf('/', i + 1)) {
			out.putNextEntry(new ZipEntry("phone/" + name.substring(0, i + 1)));
			out.closeEntry();
		}
		byte[] bytes = "bjnp://127.0.0.1\n".getBytes();
		CRC32 crc = new CRC32();
		crc.update(bytes);
		ZipEntry entry = new ZipEntry("phone/" + name);
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(bytes.length);
		entry.setCrc(crc.getValue());
		out.putNextEntry(entry);
		out.write(bytes);
		out.closeEntry();
		out.close();
	}

	private ActivityScan scanScreen() throws Exception {
		final ActivityScan scan = start(ActivityScan.class, new Intent(RuntimeEnvironment.getApplication(), ActivityScan.class).putExtra("type", "scan"));
		// the scan options are read in the background before the buttons are enabled
		await("scanner ready", () -> dashboard(scan, R.id.button_scanimage).isEnabled());
		return scan;
	}

	private String[] scanned() {
		return scans.list((dir, name) -> name.startsWith("scanimage_"));
	}

	@Test
	public void unpaidThePreviewScanIsFreeAndScanningToAFileOffersIt() throws Exception {
		final ActivityScan scan = scanScreen();
		dashboard(scan, R.id.button_print).performClick();
		await("preview scanned", () -> scan.getSupportFragmentManager().findFragmentByTag("DialogFragmentPrintSuccess") != null);
		assertEquals(0, scanned().length);

		dashboard(scan, R.id.button_scanimage).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(scan.getString(R.string.btn_scan_preview),
				dialog(scan, "DialogFragmentPrintTest").getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		assertEquals(0, scanned().length);
	}

	@Test
	public void theScanOptionsChooseTheFolderAndAPaidScanIsWrittenThereAndPrinted() throws Exception {
		PrintPathTest.setPaid();
		final ActivityScan scan = scanScreen();
		dashboard(scan, R.id.button_options).performClick();
		Intent intent = shadowOf(scan).getNextStartedActivity();
		assertEquals(ActivityOptionsScan.class.getName(), intent.getComponent().getClassName());
		ActivityOptionsScan options = start(ActivityOptionsScan.class, intent);

		// resolution, the second scanner row after the printer's own, takes its second value
		ViewGroup rows = (ViewGroup) options.findViewById(R.id.printer_options);
		Printer printer = (Printer) PrintHand.printServiceManager.getConnectedPrinter();
		String resolution = printer.findScanOption("resolution").getId();
		rows.getChildAt(2).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertFalse(resolution.equals(printer.findScanOption("resolution").getId()));

		// the folder row opens the folder chooser, which keeps the folder entered
		ViewGroup folderRows = (ViewGroup) options.findViewById(R.id.driver_options);
		folderRows.getChildAt(folderRows.getChildCount() - 1).performClick();
		intent = shadowOf(options).getNextStartedActivity();
		assertEquals(FileDialogActivity.class.getName(), intent.getComponent().getClassName());
		FileDialogActivity chooser = start(FileDialogActivity.class, intent);
		final FileBrowserFragment3 browser = (FileBrowserFragment3) chooser.getSupportFragmentManager().findFragmentByTag("fragment_explorer");
		await("folder listed", () -> browser.getListAdapter() != null && browser.files.size() > 0);
		for (int i = 0; i < browser.files.size(); i++) {
			if ("scans".equals(browser.files.get(i).title)) {
				browser.onListItemClick(browser.getListView(), null, i, i);
			}
		}
		chooser.findViewById(R.id.button_ok).performClick();
		assertEquals(scans.getPath(), PrintHand.getScanPath());
		options.finish();

		dashboard(scan, R.id.button_scanimage).performClick();
		await("scanned to a file", () -> scan.getSupportFragmentManager().findFragmentByTag("DialogFragmentPrintSuccess") != null);
		assertEquals(1, scanned().length);
		assertEquals("scanimage_0.jpg", scanned()[0]);

		// the scanned page is printed from the photo preview
		File page = new File(scans, scanned()[0]);
		ActivityPreviewImages preview = start(ActivityPreviewImages.class, new Intent(Intent.ACTION_SEND)
				.setClass(RuntimeEnvironment.getApplication(), ActivityPreviewImages.class).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(page)));
		dashboard(preview, R.id.button_print).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		click(dialog(preview, "dialog"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, standIn.awaitJobs(1, 10000).size());
	}
}
