package com.torrofen.printhand;

import android.preference.PreferenceManager;

import com.torrofen.printservice.ConnectionSpec;
import com.torrofen.printservice.DriverHandleInfo;
import com.torrofen.printservice.ListListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.ProgressListener;
import com.torrofen.printservice.core.DriverEntry;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.connection.RawConnection;
import com.torrofen.printservice.core.internal.EscPosPrinterFamily;
import com.torrofen.printservice.discover.DiscoverBase;
import com.torrofen.printservice.log.Account;
import com.torrofen.printservice.log.MemoryManager;
import com.torrofen.stub.StandInPrinter;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Test helper: the stand-in printer on a loopback raw port, set up by hand (type 6, ESC/POS) as
 * the app's connected printer.
 */
public class StandInSetup {

	private static Object engineApp;

	public final StandInPrinter standIn;
	public final Printer printer;

	public StandInSetup(File jobs) throws Exception {
		this(jobs, "Counter");
	}

	StandInSetup(File jobs, String title) throws Exception {
		// Discovery stays on loopback.
		PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).edit()
				.putString(DiscoverBase.HOSTS_SETTING, "127.0.0.1").commit();
		// the engine made afresh for this test's app, as its start makes it, with its files in
		// this test's folder (the statics outlive a test)
		if (engineApp != PrintHand.getContext()) {
			engineApp = PrintHand.getContext();
			MemoryManager.storagePath = new File(jobs.getParentFile(), "storage").getPath();
			MemoryManager.loadPrinters(new File(MemoryManager.storagePath, "PrintHand/printers.xml"));
			PrintHand.printServiceManager = new PrinterManager(PrintHand.getContext(), PrintHand.errorReporter);
		}
		standIn = new StandInPrinter(jobs);
		int port = standIn.startRaw(0);
		printer = new Printer(6);
		printer.title = title;
		printer.model = "Epson TM-P80";
		printer.owner = new Account();
		printer.ids.add("pdl://127.0.0.1:" + port);
		printer.addTransport(new RawConnection("pdl://127.0.0.1:" + port, "pdl://127.0.0.1:" + port));
		PrinterManager manager = PrintHand.printServiceManager;
		final AtomicReference<LinkedHashMap<ConnectionSpec, List<DriverHandleInfo>>> found = new AtomicReference<>();
		final CountDownLatch listed = new CountDownLatch(1);
		manager.loadDriverOptions(printer, new ListListener() {
			public void onStart() {
			}

			public void onResults(LinkedHashMap<ConnectionSpec, List<DriverHandleInfo>> drivers) {
				found.set(drivers);
				listed.countDown();
			}
		});
		assertTrue(listed.await(10, TimeUnit.SECONDS));
		DriverHandleInfo escPos = null;
		for (DriverHandleInfo info : found.get().get(printer.getTransports().get(0))) {
			if (((DriverEntry) info).getFamily() instanceof EscPosPrinterFamily) {
				escPos = info;
			}
		}
		final AtomicReference<PrintResult> result = new AtomicReference<>();
		final CountDownLatch done = new CountDownLatch(1);
		manager.setupDriver(printer, escPos, printer.getTransports().get(0), false, new ProgressListener() {
			public void onStart() {
			}

			public void onProgress(int percent) {
			}

			public void onFinished(PrintResult printResult) {
				result.set(printResult);
				done.countDown();
			}
		});
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertEquals(PrintResult.OK, result.get());
	}

	/** Nothing of this test's engine is left to the next test. */
	public void close() {
		standIn.close();
		PrintHand.printServiceManager = null;
		PrintHand.imageCache = null;
		MemoryManager.loadPrinters(new File(MemoryManager.storagePath, "none.xml"));
		MemoryManager.storagePath = null;
	}

	/** Paid: set by a test alone. */
	public static void setPaid() {
		PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).edit()
				.putBoolean("premium" + PrintHand.getContext().getPackageName(), true).commit();
	}
}
