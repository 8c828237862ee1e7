package com.torrofen.printhand;

import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.graphics.drawable.Icon;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.services.PrintHandPrintService;
import com.torrofen.printhand.ui.phone.ActivitySetupPrinterFromService;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The system's print dialog, as the print spooler drives the app's PrintService: it lists the
 * connected and recent printers, and a printer's capabilities once it is the connected one,
 * after ActivitySetupPrinterFromService sets it up and broadcasts "printer_setup".
 */
@RunWith(RobolectricTestRunner.class)
public class PrintHandPrintServiceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private StandInSetup desk;
	private StandInSetup setup;
	private final List<PrinterInfo> added = new ArrayList<PrinterInfo>();
	private final List<Integer> states = new ArrayList<Integer>();
	private byte[] document;

	@Before
	public void setUp() throws Exception {
		desk = new StandInSetup(folder.newFolder("desk"), "Desk");
		setup = new StandInSetup(folder.newFolder("jobs"));
	}

	@After
	public void tearDown() throws Exception {
		PrintHand.printServiceManager.stopDiscoverThreads();
		setup.close();
		desk.close();
	}

	private final IPrintServiceClient.Stub spooler = new IPrintServiceClient.Stub() {
		public List<PrintJobInfo> getPrintJobInfos() {
			return null;
		}

		public PrintJobInfo getPrintJobInfo(PrintJobId id) {
			return null;
		}

		public boolean setPrintJobState(PrintJobId id, int state, String error) {
			states.add(state);
			return true;
		}

		public boolean setPrintJobTag(PrintJobId id, String tag) {
			return true;
		}

		public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId id) {
			try (FileOutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
				out.write(document);
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		}

		public void setProgress(PrintJobId id, float progress) {
		}

		public void setStatus(PrintJobId id, CharSequence status) {
		}

		public void setStatusRes(PrintJobId id, int status, CharSequence appPackageName) {
		}

		@SuppressWarnings("unchecked")
		public void onPrintersAdded(ParceledListSlice printers) {
			added.addAll(printers.getList());
		}

		public void onPrintersRemoved(ParceledListSlice printers) {
		}

		public void onCustomPrinterIconLoaded(PrinterId id, Icon icon) {
		}
	};

	private PrinterInfo added(String name) {
		PrinterInfo found = null;
		for (PrinterInfo info : added) {
			if (info.getName().startsWith(name + " (")) {
				found = info;
			}
		}
		return found;
	}

	@Test
	public void theDialogListsThePrintersAndGetsCapabilitiesOnceOneIsSetUp() throws Exception {
		PrintHandPrintService service = Robolectric.setupService(PrintHandPrintService.class);
		IPrintService binder = IPrintService.Stub.asInterface(service.onBind(new Intent("android.printservice.PrintService")));
		binder.setClient(spooler);
		binder.createPrinterDiscoverySession();
		binder.startPrinterDiscovery(new ArrayList<PrinterId>());
		shadowOf(Looper.getMainLooper()).idle();
		// the connected printer and the recent one
		assertEquals("Counter (" + service.getString(R.string.prnt_wifi) + ")", added("Counter").getName());
		assertNull(added("Counter").getCapabilities());
		PrinterId desk = added("Desk").getId();

		binder.startPrinterStateTracking(added("Counter").getId());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(added("Counter").getCapabilities().getMediaSizes().isEmpty());

		// a printer that is not set up: the setup screen is started, and its broadcast brings
		// the capabilities
		added.clear();
		binder.startPrinterStateTracking(desk);
		shadowOf(Looper.getMainLooper()).idle();
		Intent setupIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.torrofen.printhand.action.setup.printer.from.service", setupIntent.getAction());
		Robolectric.buildActivity(ActivitySetupPrinterFromService.class, setupIntent).create();
		for (int i = 0; i < 200 && (added("Desk") == null || added("Desk").getCapabilities() == null); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(added("Desk"));
		assertEquals(desk, added("Desk").getId());
		assertFalse(added("Desk").getCapabilities().getMediaSizes().isEmpty());
	}

	/** The job's document, two pages of PDF as an app's print adapter writes them, queued by the spooler. */
	private void queue() throws Exception {
		PDDocument pdf = new PDDocument();
		for (int i = 0; i < 2; i++) {
			PDPage page = new PDPage(PDRectangle.A6);
			pdf.addPage(page);
			PDPageContentStream content = new PDPageContentStream(pdf, page);
			content.addRect(20, 20, 200, 300);
			content.fill();
			content.close();
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		pdf.save(bytes);
		pdf.close();
		document = bytes.toByteArray();

		PrintHandPrintService service = Robolectric.setupService(PrintHandPrintService.class);
		IPrintService binder = IPrintService.Stub.asInterface(service.onBind(new Intent("android.printservice.PrintService")));
		binder.setClient(spooler);
		PrintJobInfo job = new PrintJobInfo();
		job.setId(new PrintJobId());
		job.setState(PrintJobInfo.STATE_QUEUED);
		job.setCopies(1);
		binder.onPrintJobQueued(job);
	}

	@Test
	@Config(shadows = { ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class })
	public void aPrintJobsDocumentIsPrintedOnTheConnectedPrinter() throws Exception {
		StandInSetup.setPaid();
		queue();
		for (int i = 0; i < 400 && !states.contains(PrintJobInfo.STATE_COMPLETED); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Arrays.asList(PrintJobInfo.STATE_STARTED, PrintJobInfo.STATE_COMPLETED), states);
		// ESC/POS: each page ends with a cut, and the pages carry the document's black
		byte[] printed = Files.readAllBytes(setup.standIn.awaitJobs(1, 5000).get(0).toPath());
		int cuts = 0, ink = 0;
		for (int i = 0; i + 1 < printed.length; i++) {
			cuts += printed[i] == 0x1d && printed[i + 1] == 'V' ? 1 : 0;
			ink += Integer.bitCount(printed[i] & 0xff);
		}
		assertEquals(2, cuts);
		assertTrue(ink > 100000);
	}

	@Test
	@Config(shadows = { ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class })
	public void anUnpaidUsersJobFailsAndNothingIsPrinted() throws Exception {
		queue();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(PrintJobInfo.STATE_FAILED), states);
		assertTrue(setup.standIn.getJobs().isEmpty());
	}
}
