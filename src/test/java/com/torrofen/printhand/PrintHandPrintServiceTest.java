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

import com.torrofen.printhand.services.PrintHandPrintService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The system's print dialog, as the print spooler drives the app's PrintService: it lists the
 * connected printer, then its capabilities after setup broadcasts "printer_setup".
 */
@RunWith(RobolectricTestRunner.class)
public class PrintHandPrintServiceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private StandInSetup setup;
	private final List<PrinterInfo> added = new ArrayList<PrinterInfo>();

	@Before
	public void setUp() throws Exception {
		setup = new StandInSetup(folder.newFolder("jobs"));
	}

	@After
	public void tearDown() throws Exception {
		PrintHand.printServiceManager.stopDiscoverThreads();
		setup.standIn.close();
	}

	private final IPrintServiceClient.Stub spooler = new IPrintServiceClient.Stub() {
		public List<PrintJobInfo> getPrintJobInfos() {
			return null;
		}

		public PrintJobInfo getPrintJobInfo(PrintJobId id) {
			return null;
		}

		public boolean setPrintJobState(PrintJobId id, int state, String error) {
			return true;
		}

		public boolean setPrintJobTag(PrintJobId id, String tag) {
			return true;
		}

		public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId id) {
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

	@Test
	public void theDialogListsThePrinterAndItsCapabilitiesAfterSetup() throws Exception {
		PrintHandPrintService service = Robolectric.setupService(PrintHandPrintService.class);
		IPrintService binder = IPrintService.Stub.asInterface(service.onBind(new Intent("android.printservice.PrintService")));
		binder.setClient(spooler);
		binder.createPrinterDiscoverySession();
		binder.startPrinterDiscovery(Collections.<PrinterId>emptyList());
		shadowOf(Looper.getMainLooper()).idle();
		PrinterInfo listed = null;
		for (PrinterInfo info : added) {
			if (info.getName().startsWith("Counter")) {
				listed = info;
			}
		}
		assertNotNull("the connected printer is listed", listed);
		assertEquals("Counter (" + service.getString(com.dynamixsofthui.printhandhui.R.string.prnt_wifi) + ")", listed.getName());
		assertNull(listed.getCapabilities());

		added.clear();
		service.sendBroadcast(new Intent("printer_setup"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, added.size());
		assertEquals(listed.getId(), added.get(0).getId());
		assertNotNull(added.get(0).getCapabilities());
		assertEquals(false, added.get(0).getCapabilities().getMediaSizes().isEmpty());
	}
}
