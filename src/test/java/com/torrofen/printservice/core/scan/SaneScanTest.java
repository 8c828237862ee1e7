package com.torrofen.printservice.core.scan;

import android.graphics.Bitmap;
import android.os.Looper;

import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.log.MemoryManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Scanning through the SANE Java side (SaneNative, the SANE scanner driver, its options and
 * transport) to the stand-in for the SANE library, from a scanner entry as the engine builds it
 * for a discovered printer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SaneScanTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Printer scanner;

	@Before
	public void setUp() throws Exception {
		MemoryManager.context = RuntimeEnvironment.getApplication();
		MemoryManager.storagePath = folder.newFolder("storage").getPath();
		// the pack's backend list, as the engine writes it for the installed SANE packs
		File pack = folder.newFolder("lib_sane");
		new File(pack, "sane/etc/sane.d").mkdirs();
		Files.write(new File(pack, "sane/etc/sane.d/dll.conf").toPath(), "test\n".getBytes());
		System.setProperty(SaneNative.STAND_IN_SETTING, "true");
		SaneNative.saneInit(pack.getPath(), RuntimeEnvironment.getApplication());
		assertEquals(SaneNative.LS_OK, SaneNative.libStatus());
		scanner = SaneNative.printerFromPID("sane://test:127.0.0.1|TITLE:Office|VENDOR:test|MODEL:flatbed|.scanner");
		assertTrue(scanner.isScannerReady());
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

	@Test
	public void aScanWritesThePageAtTheChosenResolution() throws Exception {
		assertTrue(scanner.setScanOption("resolution", scanner.findScanOption("resolution")));
		File page = new File(folder.getRoot(), "scan.jpg");
		Listener listener = new Listener();
		assertTrue(scanner.startScan(listener, page.getPath(), 100, 100, false));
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
		File page = new File(folder.getRoot(), "preview.jpg");
		Listener listener = new Listener();
		assertTrue(scanner.startPreviewScan(listener, page.getPath(), 100, 100, true));
		listener.await();
		assertEquals(0, listener.error);
		assertNotNull(listener.preview);
		assertFalse(page.exists());
	}

	@Test
	public void aScannerOfABackendNotInstalledEndsWithTheOpenError() throws Exception {
		Printer other = SaneNative.printerFromPID("sane://pixma:127.0.0.1|TITLE:Other|VENDOR:pixma|MODEL:flatbed|.scanner");
		assertFalse(other.isScannerReady());
		Listener listener = new Listener();
		assertTrue(other.startScan(listener, new File(folder.getRoot(), "none.jpg").getPath(), 100, 100, false));
		listener.await();
		assertEquals(9, listener.error);
	}
}
