package com.torrofen.printhand.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.AppStart;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.StandInSetup;
import com.torrofen.printhand.ui.ActivityDriversBrowser;
import com.torrofen.printhand.ui.phone.ActivityOptions;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.ParameterValue;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.PrinterManagerTest;
import com.torrofen.printservice.PrinterOption2;
import com.torrofen.printservice.ProgressListener;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.log.MemoryManager;
import com.torrofen.printservice.log.TreeNode;
import com.torrofen.stub.ServiceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Printer defaults (the settings' printer page on a phone) for the stand-in printer set up after the start. */
@RunWith(RobolectricTestRunner.class)
public class PrinterDefaultsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ServiceServer server;
	private StandInSetup setup;

	@Before
	public void setUp() throws Exception {
		server = AppStart.prepare();
		AppStart.start();
		setup = new StandInSetup(folder.newFolder("jobs"));
	}

	@After
	public void tearDown() {
		setup.close();
		System.clearProperty(PrinterManager.SERVER_SETTING);
		server.close();
	}

	@Test
	public void optionChangedIsSavedAndReadBack() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityOptions.class).putExtra("context_type", ContextType.DEFAULT);
		ActivityOptions options = Robolectric.buildActivity(ActivityOptions.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Printer printer = (Printer) PrintHand.printServiceManager.getConnectedPrinter();
		PrinterOption2 option = printer.getParameterSet(ContextType.DEFAULT).getOptions().get(0);
		List<ParameterValue> values = printer.getOptionValues(option);
		int pick = values.get(0).getId().equals(printer.getOptionValue(option).getId()) ? 1 : 0;
		String chosen = values.get(pick).getId();

		// the first row is the printer's title, then its options
		ViewGroup rows = (ViewGroup) options.findViewById(R.id.printer_options);
		rows.getChildAt(1).performClick();
		ListView choices = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
		choices.performItemClick(choices.getAdapter().getView(pick, null, choices), pick, pick);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(chosen, printer.getOptionValue(option).getId());

		// the driver row opens the driver browser
		((ViewGroup) options.findViewById(R.id.driver_options)).getChildAt(0).performClick();
		assertEquals(ActivityDriversBrowser.class.getName(), shadowOf(options).getNextStartedActivity().getComponent().getClassName());

		// read back as the next start does: the stored printer connected again by a new engine
		MemoryManager.loadPrinters(new File(MemoryManager.storagePath, "PrintHand/printers.xml"));
		PrinterManager next = new PrinterManager(PrintHand.getContext(), PrintHand.errorReporter);
		final CountDownLatch done = new CountDownLatch(1);
		next.refreshPrinters(new ProgressListener() {
			public void onStart() {
			}

			public void onProgress(int percent) {
			}

			public void onFinished(PrintResult result) {
				done.countDown();
			}
		});
		assertTrue(done.await(20, TimeUnit.SECONDS));
		Printer restored = (Printer) next.getConnectedPrinter();
		assertNotSame(printer, restored);
		PrinterOption2 same = restored.getParameterSet(ContextType.DEFAULT).getOptions().get(0);
		assertEquals(option.getId(), same.getId());
		assertEquals(chosen, restored.getOptionValue(same).getId());
	}

	/** Runs the main looper until the condition holds (20 s at most). */
	private static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue(what, System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Taps the driver browser's row of that name. */
	private static void clickRow(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((TreeNode) list.getAdapter().getItem(i)).name)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	@Test
	public void driverChangedInTheBrowserStaysCurrentAndPrints() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityOptions.class).putExtra("context_type", ContextType.DEFAULT);
		ActivityOptions options = Robolectric.buildActivity(ActivityOptions.class, intent).setup().get();
		((ViewGroup) options.findViewById(R.id.driver_options)).getChildAt(0).performClick();
		ActivityDriversBrowser browser = Robolectric.buildActivity(ActivityDriversBrowser.class, shadowOf(options).getNextStartedActivity()).setup().get();
		ListView list = (ListView) browser.findViewById(android.R.id.list);
		idleUntil("drivers listed", () -> list.getAdapter().getCount() > 0);
		clickRow(list, "Zebra");
		clickRow(list, "Zebra Mobile printer (CPCL)");
		idleUntil("driver set up", browser::isFinishing);
		assertEquals(1, shadowOf(browser).getResultCode());

		// the same printer stays current, on its connection, with the CPCL driver in place of ESC/POS
		Printer printer = (Printer) PrintHand.printServiceManager.getConnectedPrinter();
		assertSame(setup.printer, printer);
		assertEquals("Zebra Mobile printer (CPCL)", printer.driverReadableName);
		PrinterManagerTest.Job job = new PrinterManagerTest.Job();
		printer.submitPrintJob("page", PrinterManagerTest.pages(1), 1, job);
		assertTrue(job.done.await(20, TimeUnit.SECONDS));
		assertEquals(PrintResult.OK, job.result);
		byte[] sent = Files.readAllBytes(setup.standIn.awaitJobs(1, 5000).get(0).toPath());
		assertTrue(new String(sent, "ISO-8859-1").startsWith("! 0 "));
	}
}
