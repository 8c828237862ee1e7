package com.torrofen.printhand;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.torrofen.intentapi.IIntentAPI;
import com.torrofen.intentapi.IJob;
import com.torrofen.intentapi.IPrintCallback;
import com.torrofen.intentapi.IPrinterContext;
import com.torrofen.intentapi.IPrinterInfo;
import com.torrofen.intentapi.ISetLicenseCallback;
import com.torrofen.intentapi.PrintHandOption;
import com.torrofen.intentapi.PrinterOption;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.stub.ServiceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Another app binds the app's PrintingService (IIntentAPI) and prints through the connected
 * printer, the stand-in printer.
 */
@RunWith(RobolectricTestRunner.class)
public class IntentApiTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private StandInSetup setup;
	private IIntentAPI api;

	@Before
	public void setUp() throws Exception {
		setup = new StandInSetup(folder.newFolder("jobs"));
		final IBinder binder = Robolectric.setupService(PrintingService.class)
				.onBind(new Intent("com.torrofen.printhand.PrintingService"));
		// As from another process: no local object, so each call is parcelled through the proxy.
		api = IIntentAPI.Stub.asInterface(new Binder() {
			@Override
			public IInterface queryLocalInterface(String descriptor) {
				return null;
			}

			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return binder.transact(code, data, reply, flags);
			}
		});
	}

	@After
	public void tearDown() {
		setup.close();
		System.clearProperty(PrinterManager.SERVER_SETTING);
	}

	static class Callback extends IPrintCallback.Stub {
		final CountDownLatch done = new CountDownLatch(1);
		volatile Result result;
		volatile ResultType type;

		public void startingPrintJob() {
		}

		public void start() {
		}

		public void sendingPage(int page, int totalPages) {
		}

		public void preparePage(int page) {
		}

		public boolean needCancel() {
			return false;
		}

		public void finishingPrintJob() {
		}

		public void finish(Result result, int printedPages) {
			this.result = result;
			this.type = result.getType();
			done.countDown();
		}

		Callback await() throws InterruptedException {
			assertTrue("finished", done.await(30, TimeUnit.SECONDS));
			return this;
		}
	}

	/** Pages the calling app renders: black. */
	static IJob job(final int pages) {
		return new IJob.Stub() {
			public int getTotalPages() {
				return pages;
			}

			public Bitmap renderPageFragment(int page, Rect part) {
				Bitmap bitmap = Bitmap.createBitmap(part.width(), part.height(), Bitmap.Config.ARGB_8888);
				bitmap.eraseColor(Color.BLACK);
				return bitmap;
			}
		};
	}

	private static PrintHandOption option(List<PrintHandOption> options, String id) {
		for (PrintHandOption option : options) {
			if (option.getId().equals(id)) {
				return option;
			}
		}
		return null;
	}

	@Test
	public void anotherAppReadsThePrinterAndPrintsPagesItRenders() throws Exception {
		IPrinterInfo printer = api.getCurrentPrinter();
		assertEquals("Counter", printer.getName());
		assertEquals(6, printer.getType());
		PrinterOption option = printer.getOptions().get(0);
		assertTrue(printer.getOptionValueList(option).size() > 0);
		assertTrue(printer.setOption(option, printer.getOptionValueList(option).get(0)));
		assertEquals(printer.getOptionValueList(option).get(0).getId(), printer.getOptionValue(option).getId());
		IPrinterContext paper = printer.getPrinterContext();
		assertTrue(paper.getPaperWidth() > 0 && paper.getHResolution() > 0 && !paper.getImageArea().isEmpty());
		assertNotNull(option(api.getFilesOptions(), "scale"));
		PrintHandOption size = option(api.getImagesOptions(), "size");
		String other = size.getValuesList().get(size.getValuesList().get(0).equals(size.getValue()) ? 1 : 0);
		api.setImagesOptions(Collections.singletonList(new PrintHandOption(size.getId(), size.getName(),
				size.getValuesList().toArray(new String[0]), other)));
		assertEquals(other, option(api.getImagesOptions(), "size").getValue());

		StandInSetup.setPaid();
		Callback callback = new Callback();
		api.setPrintCallback(callback);
		api.print("job-1", job(2), 1);
		assertEquals(String.valueOf(callback.await().type), Result.OK, callback.result);
		assertEquals(1, setup.standIn.awaitJobs(1, 5000).size());
		assertEquals(Collections.singletonList("job-1"), api.getPrintJobs());
		api.removePrintJob("job-1");
		assertTrue(api.getPrintJobs().isEmpty());
	}

	@Test
	public void unpaidACloudPrinterStillPrints() throws Exception {
		// the type that print exempts from the free version's refusal (cloud printers): here the
		// stand-in printer, typed as one
		setup.printer.type = 2;
		assertFalse(api.checkPremium());
		Callback callback = new Callback();
		api.setPrintCallback(callback);
		api.print("job-1", job(1), 1);
		assertEquals(String.valueOf(callback.await().type), Result.OK, callback.result);
		assertEquals(1, setup.standIn.awaitJobs(1, 5000).size());
	}

	@Test
	public void unpaidPrintingAndAWrongLicenceAreRefused() throws Exception {
		assertFalse(api.checkPremium());
		Callback callback = new Callback();
		api.setPrintCallback(callback);
		api.print("job-1", job(1), 1);
		assertEquals(Result.PRINTING_ERROR, callback.await().result);
		assertEquals(ResultType.ERROR_FREE_VERSION, callback.type);
		assertTrue(setup.standIn.getJobs().isEmpty());

		ServiceServer server = new ServiceServer(folder.newFolder("reports"));
		server.start(0);
		System.setProperty(PrinterManager.SERVER_SETTING, server.getUrl());
		try {
			final Result[] answer = new Result[1];
			final CountDownLatch done = new CountDownLatch(1);
			api.setLicense("wrong", new ISetLicenseCallback.Stub() {
				public void start() {
				}

				public void serverCheck() {
				}

				public void finish(Result result) {
					answer[0] = result;
					done.countDown();
				}
			});
			assertTrue(done.await(20, TimeUnit.SECONDS));
			assertEquals(Result.LICENSE_ERROR, answer[0]);
			assertEquals(ResultType.ERROR_LICENSE_CHECK, answer[0].getType());
			assertEquals("-1", answer[0].getType().getMessage());
			assertFalse(api.checkPremium());
		} finally {
			server.close();
		}
	}

	@Test
	public void aFileOfATypeItCannotRenderEndsWithAnError() throws Exception {
		Callback callback = new Callback();
		api.setPrintCallback(callback);
		api.printPHrendering("job-1", "application/zip", Uri.fromFile(folder.newFile("notes.zip")));
		assertEquals(Result.PRINTING_ERROR, callback.await().result);
		assertTrue(setup.standIn.getJobs().isEmpty());
	}
}
