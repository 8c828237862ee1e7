package com.torrofen.printservice;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;
import android.preference.PreferenceManager;

import com.torrofen.printservice.core.DriverEntry;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.connection.RawConnection;
import com.torrofen.printservice.core.internal.EscPosPrinterFamily;
import com.torrofen.printservice.discover.DiscoverBase;
import com.torrofen.printservice.log.Account;
import com.torrofen.printservice.log.MemoryManager;
import com.torrofen.stub.ServiceServer;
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
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The engine's jobs through PrinterManager: printers set up by hand and from discovery, printing,
 * options, the PDF printer and the printers store (printers.xml) with the recent and current
 * printers. The printer is the stand-in printer on a loopback raw port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PrinterManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Context context;
	private StandInPrinter standIn;
	private int port;
	private PrinterManager manager;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		MemoryManager.storagePath = folder.newFolder("storage").getPath();
		MemoryManager.loadPrinters(printersFile());
		standIn = new StandInPrinter(folder.newFolder("jobs"));
		port = standIn.startRaw(0);
		manager = new PrinterManager(context, null);
	}

	@After
	public void tearDown() {
		standIn.close();
	}

	private File printersFile() {
		return new File(MemoryManager.storagePath + "/PrintHand/printers.xml");
	}

	/** A receipt printer set up by hand (type 6), as the manual setup dialog builds it. */
	private Printer manualPrinter(String title) {
		Printer printer = new Printer(6);
		printer.title = title;
		printer.model = "Epson TM-P80";
		printer.owner = new Account();
		printer.ids.add("pdl://127.0.0.1:" + port);
		printer.addTransport(new RawConnection("pdl://127.0.0.1:" + port, "pdl://127.0.0.1:" + port));
		return printer;
	}

	/** The ESC/POS driver the manager offers for the printer's first connection. */
	private DriverHandleInfo escPosDriver(Printer2 printer) throws InterruptedException {
		final AtomicReference<LinkedHashMap<ConnectionSpec, List<DriverHandleInfo>>> found = new AtomicReference<>();
		final CountDownLatch done = new CountDownLatch(1);
		manager.loadDriverOptions(printer, new ListListener() {
			public void onStart() {
			}

			public void onResults(LinkedHashMap<ConnectionSpec, List<DriverHandleInfo>> drivers) {
				found.set(drivers);
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		for (DriverHandleInfo info : found.get().get(printer.getTransports().get(0))) {
			if (((DriverEntry) info).getFamily() instanceof EscPosPrinterFamily) {
				return info;
			}
		}
		throw new AssertionError("no ESC/POS driver offered");
	}

	private PrintResult setUp(Printer2 printer) throws InterruptedException {
		Progress progress = new Progress();
		manager.setupDriver(printer, escPosDriver(printer), printer.getTransports().get(0), false, progress);
		return progress.await();
	}

	static class Progress implements ProgressListener {
		final CountDownLatch done = new CountDownLatch(1);
		volatile PrintResult result;

		public void onStart() {
		}

		public void onProgress(int percent) {
		}

		public void onFinished(PrintResult result) {
			this.result = result;
			done.countDown();
		}

		PrintResult await() throws InterruptedException {
			assertTrue("finished", done.await(20, TimeUnit.SECONDS));
			return result;
		}
	}

	public static class Job implements PrintProgressListener {
		public final CountDownLatch done = new CountDownLatch(1);
		public volatile PrintResult result;
		volatile int pages;

		public void onStart() {
		}

		public void onSending() {
		}

		public void onPageStart(int page) {
		}

		public void onPageProgress(int page, int percent) {
		}

		public boolean isCancelled() {
			return false;
		}

		public void onSendingFinished() {
		}

		public void onFinish(PrintResult result, int pageCount, int printedPages) {
			this.result = result;
			this.pages = printedPages;
			done.countDown();
		}
	}

	public static Vector<PrintPage> pages(int count) {
		Vector<PrintPage> pages = new Vector<PrintPage>();
		for (int i = 0; i < count; i++) {
			pages.add(new PrintPage() {
				public Bitmap getBitmap(Rect area) {
					Bitmap bitmap = Bitmap.createBitmap(area.width(), area.height(), Bitmap.Config.ARGB_8888);
					bitmap.eraseColor(Color.BLACK);
					return bitmap;
				}

				public Picture getPicture() {
					return null;
				}
			});
		}
		return pages;
	}

	private static int count(byte[] data, byte[] part) {
		int n = 0;
		outer: for (int i = 0; i + part.length <= data.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j]) continue outer;
			}
			n++;
		}
		return n;
	}

	@Test
	public void aPrinterSetUpByHandPrintsTwoPages() throws Exception {
		Printer printer = manualPrinter("Counter");
		assertEquals(PrintResult.OK, setUp(printer));
		assertSame(printer, manager.getConnectedPrinter());

		Job job = new Job();
		manager.getConnectedPrinter().submitPrintJob("job", pages(2), 1, job);
		assertTrue(job.done.await(20, TimeUnit.SECONDS));
		assertEquals(PrintResult.OK, job.result);
		List<File> jobs = standIn.awaitJobs(1, 5000);
		assertEquals(1, jobs.size());
		// ESC/POS: each page ends with a cut (GS V 65 0)
		assertEquals(2, count(Files.readAllBytes(jobs.get(0).toPath()), new byte[] { 0x1d, 'V', 65, 0 }));
	}

	@Test
	public void theEngineReloadsItsPrintersAndRestoresTheLastOne() throws Exception {
		assertEquals(PrintResult.OK, setUp(manualPrinter("Counter")));
		assertTrue(printersFile().exists());

		// A new engine reads printers.xml and sets the last printer up again.
		MemoryManager.loadPrinters(new File(folder.getRoot(), "none.xml"));
		PrinterManager restarted = new PrinterManager(context, null);
		Progress progress = new Progress();
		restarted.refreshPrinters(progress);
		assertEquals(PrintResult.OK, progress.await());
		Printer2 restored = restarted.getConnectedPrinter();
		assertNotNull(restored);
		assertEquals("Counter", restored.getTitle());
		assertEquals("pdl://127.0.0.1:" + port, restored.getTransports().get(0).getUri());
	}

	@Test
	public void aDiscoveredPrinterIsSetUpWithADriver() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(DiscoverBase.HOSTS_SETTING, "127.0.0.1").commit();
		SnmpAgent agent = new SnmpAgent(161, "counter", "MFG:Epson;MDL:TM-P80;CMD:ESCPOS;", Collections.singletonMap("raw", port));
		try {
			final int port = this.port;
			final AtomicReference<Printer2> found = new AtomicReference<>();
			final CountDownLatch seen = new CountDownLatch(1);
			assertTrue(manager.discoverPrinters(new PrinterCallback() {
				public void onStart() {
				}

				public void onPrintersUpdated(List<Printer2> printers) {
					for (Printer2 printer : printers) {
						if (printer.getTransports().size() > 0 && printer.getTransports().get(0).getUri().contains(":" + port)
								&& found.compareAndSet(null, printer)) {
							seen.countDown();
						}
					}
				}

				public void onFinished(PrintResult result) {
				}
			}));
			assertTrue("printer found", seen.await(15, TimeUnit.SECONDS));
			manager.stopDiscoverThreads();
			Printer2 printer = found.get();
			assertEquals(PrintResult.OK, setUp(printer));
			assertSame(printer, manager.getConnectedPrinter());
		} finally {
			agent.close();
		}
	}

	@Test
	public void optionsAreReadAndSet() throws Exception {
		Printer printer = manualPrinter("Counter");
		assertEquals(PrintResult.OK, setUp(printer));
		for (PrinterOption2 option : printer.getOptionItems()) {
			List<ParameterValue> values = printer.getOptionValues(option);
			if (values.size() > 1) {
				ParameterValue other = values.get(0).getId().equals(printer.getOptionValue(option).getId()) ? values.get(1) : values.get(0);
				assertTrue(printer.setOptionValue(option, other));
				assertEquals(other.getId(), printer.getOptionValue(option).getId());
				// the store keeps the choice
				assertTrue(new String(Files.readAllBytes(printersFile().toPath()), "UTF-8").contains(">" + other.getId() + "<"));
				return;
			}
		}
		throw new AssertionError("no option with a choice");
	}

	@Test
	public void thePdfPrinterIsAdded() {
		manager.addPdfPrinter();
		Printer2 printer = manager.getConnectedPrinter();
		assertNotNull(printer);
		assertEquals(11, printer.getType());
		assertEquals("PDF Printer", printer.getTitle());
		assertEquals("PDF", printer.getTransports().get(0).getDisplayName());
	}

	@Test
	public void recentPrintersAreListedAndOneRemoved() throws Exception {
		Printer first = manualPrinter("First");
		assertEquals(PrintResult.OK, setUp(first));
		manager.addPdfPrinter();
		assertEquals(Collections.singletonList(first), manager.getRecentPrinters());

		manager.removeRecentPrinter(first);
		assertTrue(manager.getRecentPrinters().isEmpty());
		MemoryManager.loadPrinters(printersFile());
		assertTrue(MemoryManager.loadRecentPrinters().isEmpty());
		assertEquals(11, MemoryManager.loadCurrentPrinter().getType());
		assertFalse(new String(Files.readAllBytes(printersFile().toPath()), "UTF-8").contains("First"));
	}

	@Test
	public void aProblemReportReachesTheServiceServer() throws Exception {
		File reports = folder.newFolder("reports");
		ServiceServer server = new ServiceServer(reports);
		server.start(0);
		System.setProperty(PrinterManager.SERVER_SETTING, server.getUrl());
		try {
			PrinterManager.sendFeedback(Collections.singletonMap("problem", "scanner not found"));
			File report = new File(reports, "report-1.txt");
			for (int i = 0; i < 500 && report.length() == 0; i++) {
				Thread.sleep(10);
			}
			assertTrue(new String(Files.readAllBytes(report.toPath()), "UTF-8").contains("problem=scanner+not+found"));
		} finally {
			System.clearProperty(PrinterManager.SERVER_SETTING);
			server.close();
		}
	}

	@Test
	public void anUnlicensedEngineRefusesToPrintAndTheLicenceServerRefusesToo() throws Exception {
		// the engine inside another app asks the licence server; inside its own app it needs no answer
		context = new ContextWrapper(context) {
			@Override
			public String getPackageName() {
				return "com.example.host";
			}
		};
		manager = new PrinterManager(context, null);
		Printer printer = manualPrinter("Counter");
		assertEquals(PrintResult.OK, setUp(printer));
		ServiceServer server = new ServiceServer(folder.newFolder("reports"));
		server.start(0);
		System.setProperty(PrinterManager.SERVER_SETTING, server.getUrl());
		try {
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("result", "").putString("ltid", "key").commit();
			Job job = new Job();
			printer.submitPrintJob("job", pages(1), 1, job);
			assertTrue(job.done.await(20, TimeUnit.SECONDS));
			assertEquals(PrintResult.PRINTING_ERROR, job.result);
			assertEquals(Result.ERROR_FREE_VERSION, job.result.getType());
			// the licence is checked again in the background, and the server's refusal is kept
			for (int i = 0; i < 500 && "".equals(PreferenceManager.getDefaultSharedPreferences(context).getString("result", "")); i++) {
				Thread.sleep(10);
			}
			assertEquals("-1", PreferenceManager.getDefaultSharedPreferences(context).getString("result", ""));
			assertTrue(standIn.getJobs().isEmpty());
		} finally {
			System.clearProperty(PrinterManager.SERVER_SETTING);
			server.close();
		}
	}

	@Test
	public void aSavedCloudPrinterWithoutAnAccountLetsTheRefreshFinish() throws Exception {
		Printer cloud = new Printer(2);
		cloud.title = "Office";
		cloud.owner = new Account();
		cloud.ids.add("office");
		MemoryManager.saveCurrentPrinter(cloud);
		Progress progress = new Progress();
		manager.refreshPrinters(progress);
		assertEquals(PrintResult.OK, progress.await());
	}
}
