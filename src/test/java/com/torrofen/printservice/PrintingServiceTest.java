package com.torrofen.printservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.torrofen.printingsdk.DriverHandle;
import com.torrofen.printingsdk.DriversSearchEntry;
import com.torrofen.printingsdk.IDiscoverListener;
import com.torrofen.printingsdk.IFindDriversListener;
import com.torrofen.printingsdk.IPage;
import com.torrofen.printingsdk.IPrintListener;
import com.torrofen.printingsdk.IServiceCallback;
import com.torrofen.printingsdk.ISetLicenseCallback;
import com.torrofen.printingsdk.ISetupPrinterListener;
import com.torrofen.printingsdk.Printer;
import com.torrofen.printingsdk.PrinterOption;
import com.torrofen.printingsdk.PrinterOptionValue;
import com.torrofen.printingsdk.PrintingSdk;
import com.torrofen.printingsdk.Result;
import com.torrofen.printingsdk.ResultType;
import com.torrofen.printservice.discover.DiscoverBase;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Another app's side: PrintingSdk binds the engine's service (PrintingService, as the manifest
 * declares it for the SDK's action), then discovers, sets up and prints through IPrintingSdk.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PrintingServiceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Context context;
	private PrintingSdk sdk;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		MemoryManager.storagePath = folder.newFolder("storage").getPath();
		MemoryManager.loadPrinters(new File(MemoryManager.storagePath + "/PrintHand/printers.xml"));
		PrintingService.sharedEngine = null;
		PrintingService service = Robolectric.setupService(PrintingService.class);
		final IBinder binder = service.onBind(new Intent("com.torrofen.printservice.PrintingService"));
		// As from another process: the client gets no local object, so each call is parcelled
		// through the SDK's proxy and the service's stub.
		IBinder remote = new Binder() {
			@Override
			public IInterface queryLocalInterface(String descriptor) {
				return null;
			}

			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return binder.transact(code, data, reply, flags);
			}
		};
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.torrofen.printhand", "com.torrofen.printservice.PrintingService"), remote);

		sdk = new PrintingSdk(context);
		final CountDownLatch connected = new CountDownLatch(1);
		sdk.startService(new IServiceCallback() {
			public void onServiceConnected() {
				connected.countDown();
			}

			public void onServiceDisconnected() {
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, connected.getCount());
	}

	@After
	public void tearDown() {
		System.clearProperty(PrinterManager.SERVER_SETTING);
	}

	static class Finish {
		final CountDownLatch done = new CountDownLatch(1);
		volatile Result result;
		volatile ResultType type;

		void finish(Result result) {
			this.result = result;
			this.type = result.getType();
			done.countDown();
		}

		void await() throws InterruptedException {
			assertTrue("finished", done.await(20, TimeUnit.SECONDS));
		}
	}

	private Finish print() throws Exception {
		final Finish finish = new Finish();
		IPage page = new IPage() {
			public Bitmap getBitmapFragment(Rect clip) {
				Bitmap bitmap = Bitmap.createBitmap(clip.width(), clip.height(), Bitmap.Config.ARGB_8888);
				bitmap.eraseColor(Color.BLACK);
				return bitmap;
			}
		};
		sdk.print(Collections.singletonList(page), 1, new IPrintListener.Stub() {
			// as from another process: the service calls back through the proxy
			@Override
			public IInterface queryLocalInterface(String descriptor) {
				return null;
			}

			public void start() {
			}

			public void startingPrintJob() {
			}

			public void preparePage(int page) {
			}

			public void sendingPage(int currentPage, int pageCount) {
			}

			public void finishingPrintJob() {
			}

			public boolean needCancel() {
				return false;
			}

			public void finish(Result result, int currentPage, int cancelledAt) {
				finish.finish(result);
			}
		});
		finish.await();
		return finish;
	}

	@Test
	public void anAppDiscoversSetsUpAndPrintsAPage() throws Exception {
		StandInPrinter standIn = new StandInPrinter(folder.newFolder("jobs"));
		int port = standIn.startRaw(0);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(DiscoverBase.HOSTS_SETTING, "127.0.0.1").commit();
		SnmpAgent agent = new SnmpAgent(161, "svc-counter", "MFG:Epson;MDL:TM-P80;CMD:ESCPOS;", Collections.singletonMap("raw", port));
		try {
			final AtomicReference<Printer> found = new AtomicReference<>();
			final CountDownLatch seen = new CountDownLatch(1);
			sdk.startDiscoverWiFi(new IDiscoverListener.Stub() {
				// as from another process: the service calls back through the proxy
				@Override
				public IInterface queryLocalInterface(String descriptor) {
					return null;
				}

				public void start() {
				}

				public void finish(Result result) {
				}

				public void printerFound(List<Printer> printers) {
					for (Printer printer : printers) {
						if (printer.getTransportTypes().size() > 0 && printer.getId().toString().contains("svc-counter")
								&& found.compareAndSet(null, printer)) {
							seen.countDown();
						}
					}
				}
			});
			assertTrue("printer found", seen.await(15, TimeUnit.SECONDS));
			sdk.stopDiscoverWiFi();

			final AtomicReference<List<DriversSearchEntry>> drivers = new AtomicReference<>();
			final CountDownLatch listed = new CountDownLatch(1);
			sdk.findDrivers(found.get(), new IFindDriversListener.Stub() {
				// as from another process: the service calls back through the proxy
				@Override
				public IInterface queryLocalInterface(String descriptor) {
					return null;
				}

				public void start() {
				}

				public void finish(List<DriversSearchEntry> entries) {
					drivers.set(entries);
					listed.countDown();
				}
			});
			assertTrue(listed.await(10, TimeUnit.SECONDS));
			DriversSearchEntry raw = drivers.get().get(0);
			DriverHandle escPos = null;
			for (DriverHandle handle : raw.getDrivers()) {
				if (handle.getId().contains("escpos")) {
					escPos = handle;
				}
			}
			assertNotNull("ESC/POS driver offered", escPos);

			final Finish setup = new Finish();
			sdk.setup(found.get(), escPos, raw.getTransportType(), true, new ISetupPrinterListener.Stub() {
				// as from another process: the service calls back through the proxy
				@Override
				public IInterface queryLocalInterface(String descriptor) {
					return null;
				}

				public void start() {
				}

				public void libraryPackInstallationProcess(int percent) {
				}

				public void finish(Result result) {
					setup.finish(result);
				}
			});
			setup.await();
			assertEquals(Result.OK, setup.result);
			assertEquals(found.get().getName(), sdk.getCurrentPrinter().getName());

			// an option read and set through the SDK
			PrinterOption changed = null;
			PrinterOptionValue other = null;
			for (PrinterOption option : sdk.getCurrentPrinter().getOptions()) {
				if (changed == null && option.getOptionValueList().size() > 1) {
					changed = option;
					other = option.getOptionValueList().get(option.getOptionValueList().get(0).getId().equals(option.getOptionValue().getId()) ? 1 : 0);
				}
			}
			assertNotNull(changed);
			assertTrue(sdk.setCurrentPrinterOptionValue(changed, other));
			for (PrinterOption option : sdk.getCurrentPrinter().getOptions()) {
				if (option.getId().equals(changed.getId())) {
					assertEquals(other.getId(), option.getOptionValue().getId());
				}
			}

			// paid: set by the test alone
			PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("premium" + context.getPackageName(), true).commit();
			assertEquals(Result.OK, print().result);
			assertEquals(1, standIn.awaitJobs(1, 5000).size());
		} finally {
			agent.close();
			standIn.close();
		}
	}

	@Test
	public void unpaidPrintingEndsInTheFreeVersionResult() throws Exception {
		Finish finish = print();
		assertEquals(Result.LICENSE_ERROR, finish.result);
		assertEquals(ResultType.ERROR_FREE_VERSION, finish.type);
	}

	@Test
	public void theLicenceServerRefusesAKey() throws Exception {
		ServiceServer server = new ServiceServer(folder.newFolder("reports"));
		server.start(0);
		System.setProperty(PrinterManager.SERVER_SETTING, server.getUrl());
		try {
			final Finish finish = new Finish();
			sdk.setLicense("key", new ISetLicenseCallback.Stub() {
				// as from another process: the service calls back through the proxy
				@Override
				public IInterface queryLocalInterface(String descriptor) {
					return null;
				}

				public void start() {
				}

				public void serverCheck() {
				}

				public void finish(Result result) {
					finish.finish(result);
				}
			});
			finish.await();
			assertEquals(Result.LICENSE_ERROR, finish.result);
			assertEquals(ResultType.ERROR_LICENSE_CHECK, finish.type);
			assertEquals("-1", finish.type.getMessage());
		} finally {
			server.close();
		}
	}
}
