package com.torrofen.printservice.core.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.PrinterCallback;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.ProgressListener;
import com.torrofen.printservice.core.DriverPackManager;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.internal.SaneDriver;
import com.torrofen.printservice.discover.DiscoverBase;
import com.torrofen.printservice.log.MemoryManager;
import com.torrofen.stub.PackServer;
import com.torrofen.stub.SnmpAgent;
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

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Scanning through the SANE Java side: the engine installs the SANE packs (from the stand-in pack
 * server) and sets the library up, discovery joins a scanner to the printer it finds, and the
 * scanner driver scans through SaneNative to the stand-in for the SANE library.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SaneScanTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Context context;
	private PrinterManager manager;
	private PackServer packServer;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		MemoryManager.storagePath = folder.newFolder("storage").getPath();
		MemoryManager.loadPrinters(new File(MemoryManager.storagePath + "/PrintHand/printers.xml"));
		File packs = folder.newFolder("packs");
		String suffix = DriverPackManager.getLibSuffix(context, false, true);
		pack(new File(packs, "lib_sane_0_6_" + suffix + ".zip"), "sane/etc/sane.d/dll.conf", "");
		pack(new File(packs, "lib_sane_pixma_0_6_" + suffix + ".zip"), "sane/etc/sane.d/pixma.conf", "bjnp://127.0.0.1\n");
		packServer = new PackServer(packs);
		packServer.start(0);
		System.setProperty("printservice.libpacks", packServer.getUrl());
		System.setProperty(SaneNative.STAND_IN_SETTING, "true");

		manager = new PrinterManager(context, null);
		assertTrue(manager.installPackage(SaneDriver.loadBasicLibrary(context), true, new Progress()));
		assertTrue(manager.installPackage(SaneDriver.findLibrary(context, "Canon MP Series"), true, new Progress()));
		assertTrue(manager.initSaneLibrary());
	}

	@After
	public void tearDown() {
		packServer.close();
		System.clearProperty("printservice.libpacks");
	}

	/** A pack as the pack server serves it: its folders, then its file, under "phone/". */
	private static void pack(File zip, String name, String content) throws Exception {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		for (int i = name.indexOf('/'); i > 0; i = name.indexOf('/', i + 1)) {
			out.putNextEntry(new ZipEntry("phone/" + name.substring(0, i + 1)));
			out.closeEntry();
		}
		// stored, so that each entry's header gives its size, as the pack reader needs
		byte[] bytes = content.getBytes();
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

	static class Progress implements ProgressListener {
		public void onStart() {
		}

		public void onProgress(int percent) {
		}

		public void onFinished(PrintResult result) {
		}
	}

	static class Listener implements ScanListener {
		final CountDownLatch done = new CountDownLatch(1);
		volatile Bitmap preview;
		volatile int progress = -1;
		volatile String fileName;
		volatile int error = -1;

		public void onPreviewBitmap(Bitmap bitmap) {
			preview = bitmap;
		}

		public void onProgress(int percent) {
			progress = percent;
		}

		public void onScanFinished(String fileName, int error) {
			this.fileName = fileName;
			this.error = error;
			done.countDown();
		}

		/** The driver reports on the main looper. */
		void await() throws InterruptedException {
			long end = System.currentTimeMillis() + 20000;
			while (done.getCount() > 0 && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertEquals("scan finished", 0, done.getCount());
		}
	}

	private static Printer scanner(String device) {
		return SaneNative.printerFromPID("sane://" + device + "|TITLE:Office|VENDOR:Canon MP Series|MODEL:PIXMA MP560|.scanner");
	}

	@Test
	public void aDiscoveredPrinterScansAPage() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(DiscoverBase.HOSTS_SETTING, "127.0.0.1").commit();
		StandInPrinter standIn = new StandInPrinter(folder.newFolder("jobs"));
		SnmpAgent agent = new SnmpAgent(161, "office", "MFG:Canon;MDL:PIXMA MP560;", Collections.singletonMap("raw", standIn.startRaw(0)));
		final AtomicReference<Printer> found = new AtomicReference<>();
		final CountDownLatch joined = new CountDownLatch(1);
		try {
			manager.discoverPrinters(new PrinterCallback() {
				public void onStart() {
				}

				public void onPrintersUpdated(List<Printer2> printers) {
					for (Printer2 printer : printers) {
						if (((Printer) printer).hasSaneDevice() && found.compareAndSet(null, (Printer) printer)) {
							joined.countDown();
						}
					}
				}

				public void onFinished(PrintResult result) {
				}
			});
			assertTrue("scanner joined to the printer", joined.await(15, TimeUnit.SECONDS));
			manager.stopDiscoverThreads();
		} finally {
			agent.close();
			standIn.close();
		}

		Printer printer = found.get();
		assertTrue(printer.isScannerReady());
		assertTrue(printer.setScanOption("resolution", printer.findScanOption("resolution")));
		File page = new File(folder.getRoot(), "scan.jpg");
		Listener listener = new Listener();
		assertTrue(printer.startScan(listener, page.getPath(), 100, 100, false));
		listener.await();
		assertEquals(0, listener.error);
		assertEquals(page.getPath(), listener.fileName);
		assertEquals(100, listener.progress);
		// 215.9 x 297 mm at 75 dpi
		assertEquals(637, ImageIO.read(page).getWidth());
		assertEquals(876, ImageIO.read(page).getHeight());
	}

	@Test
	public void aPreviewScanSendsTheBitmapAndDropsTheFile() throws Exception {
		Printer printer = scanner("pixma:127.0.0.1");
		assertTrue(printer.isScannerReady());
		File page = new File(folder.getRoot(), "preview.jpg");
		Listener listener = new Listener();
		assertTrue(printer.startPreviewScan(listener, page.getPath(), 100, 100, true));
		listener.await();
		assertEquals(0, listener.error);
		assertNotNull(listener.preview);
		assertFalse(page.exists());
	}

	@Test
	public void aScannerOfABackendNotInstalledEndsWithTheOpenError() throws Exception {
		Printer printer = scanner("test:127.0.0.1");
		assertFalse(printer.isScannerReady());
		Listener listener = new Listener();
		assertTrue(printer.startScan(listener, new File(folder.getRoot(), "none.jpg").getPath(), 100, 100, false));
		listener.await();
		assertEquals(9, listener.error);
	}
}
