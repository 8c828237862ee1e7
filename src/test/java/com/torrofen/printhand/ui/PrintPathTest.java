package com.torrofen.printhand.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.intentapi.IDocument;
import com.torrofen.intentapi.IIntentAPI;
import com.torrofen.intentapi.IPrinterContext;
import com.torrofen.intentapi.PrintHandOption;
import com.torrofen.printhand.AppState;
import com.torrofen.printhand.PageRenderScheduler;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ThumbnailRenderScheduler;
import com.torrofen.printhand.ui.phone.ActivityOptions;
import com.torrofen.printhand.ui.widget.HorizontalListView;
import com.torrofen.printhand.ui.widget.PageAdapter;
import com.torrofen.printhand.ui.widget.PreviewView;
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
import com.torrofen.printservice.log.Account;
import com.torrofen.printservice.log.MemoryManager;
import com.torrofen.stub.ServiceServer;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The print path from a preview (photos sent by another app): pages, zoom, options kept per
 * source, the licence gate, printing a range to the stand-in printer, the result, and a print
 * with no printer set up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintPathTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	StandInPrinter standIn;
	ServiceServer server;

	@Before
	public void setUp() throws Exception {
		startEngine(folder.newFolder("storage"));
		standIn = new StandInPrinter(folder.newFolder("jobs"));
		// the service server's requests go to its stand-in, which refuses licences
		server = new ServiceServer(folder.newFolder("reports"));
		server.start(0);
		System.setProperty(PrinterManager.SERVER_SETTING, server.getUrl());
	}

	@After
	public void tearDown() {
		System.clearProperty(PrinterManager.SERVER_SETTING);
		server.close();
		standIn.close();
		stopEngine();
	}

	/** The engine with its printers stored in the folder, and the app as the splash screen leaves it. */
	static void startEngine(File storage) throws Exception {
		// Robolectric's native runtime sets up its JNI constants once, in the first file decode,
		// with whichever thread's JNIEnv: the preview's render threads decoding first, together,
		// abort or hang the JVM on a busy machine. The test's thread decodes first.
		BitmapFactory.decodeFile(image(storage, "first.png", Color.WHITE).getPath());
		MemoryManager.storagePath = storage.getPath();
		MemoryManager.loadPrinters(new File(storage, "PrintHand/printers.xml"));
		PrintHand.printServiceManager = new PrinterManager(RuntimeEnvironment.getApplication(), null);
		PrintHand.imageCache = new AppState(RuntimeEnvironment.getApplication());
		// a file decoded here sets up the native runtime's JNI class references on the test's
		// thread: set up first on the preview's render threads, they can hang or abort
		try {
			BitmapFactory.decodeFile(image(storage, "warm-up.png", Color.WHITE).getPath());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Nothing of this test's engine is left to the next test: the printers are forgotten, and the
	 * next app makes its engine anew (the engine the app made here holds this test's context);
	 * the pages drawn are dropped, as a preview does when it closes.
	 */
	static void stopEngine() {
		PageRenderScheduler.cancelAll();
		PageRenderScheduler.clearCache();
		ThumbnailRenderScheduler.cancelAll();
		ThumbnailRenderScheduler.clearCache();
		MemoryManager.loadPrinters(new File(MemoryManager.storagePath, "none.xml"));
		try {
			Field f = com.torrofen.printservice.PrintingService.class.getDeclaredField("sharedEngine");
			f.setAccessible(true);
			f.set(null, null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		PrintHand.printServiceManager = null;
		PrintHand.imageCache = null;
		MemoryManager.storagePath = null;
	}

	/** Paid, as a purchase leaves it: the app's premium flag. Tests alone set it. */
	public static void setPaid() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("premium" + RuntimeEnvironment.getApplication().getPackageName(), true).commit();
	}

	/** A receipt printer on the stand-in's raw port, set up with its ESC/POS driver as the setup screens do. */
	static Printer setUpPrinter(StandInPrinter standIn) throws Exception {
		String uri = "pdl://127.0.0.1:" + standIn.startRaw(0);
		Printer printer = new Printer(6);
		printer.title = "Counter";
		printer.model = "Epson TM-P80";
		printer.owner = new Account();
		printer.ids.add(uri);
		printer.addTransport(new RawConnection(uri, uri));
		final PrinterManager manager = PrintHand.printServiceManager;
		final AtomicReference<LinkedHashMap<ConnectionSpec, List<DriverHandleInfo>>> found = new AtomicReference<>();
		final CountDownLatch done = new CountDownLatch(2);
		manager.loadDriverOptions(printer, new ListListener() {
			public void onStart() {
			}

			public void onResults(LinkedHashMap<ConnectionSpec, List<DriverHandleInfo>> drivers) {
				found.set(drivers);
				done.countDown();
			}
		});
		for (long end = System.currentTimeMillis() + 20000; found.get() == null; Thread.sleep(10)) {
			assertTrue("drivers listed", System.currentTimeMillis() < end);
		}
		for (DriverHandleInfo info : found.get().get(printer.getTransports().get(0))) {
			if (((DriverEntry) info).getFamily() instanceof EscPosPrinterFamily) {
				manager.setupDriver(printer, info, printer.getTransports().get(0), false, new ProgressListener() {
					public void onStart() {
					}

					public void onProgress(int percent) {
					}

					public void onFinished(PrintResult result) {
						done.countDown();
					}
				});
				break;
			}
		}
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertEquals(printer, manager.getConnectedPrinter());
		return printer;
	}

	/** Runs the main looper until the condition holds, as the engine reports from its threads. */
	static void await(String what, Condition condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			assertTrue(what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	interface Condition {
		boolean holds();
	}

	static File image(File dir, String name, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** Three photos sent by another app. */
	private Intent photos(String action) throws Exception {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		uris.add(Uri.fromFile(image(folder.getRoot(), "1.png", Color.RED)));
		uris.add(Uri.fromFile(image(folder.getRoot(), "2.png", Color.GREEN)));
		uris.add(Uri.fromFile(image(folder.getRoot(), "3.png", Color.BLUE)));
		Intent intent = new Intent(action);
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		return intent.setClass(RuntimeEnvironment.getApplication(), ActivityPreviewImages.class);
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		// no device management: no restrictions
		shadowOf((RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE))
				.setApplicationRestrictions(new Bundle());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static View dashboard(Activity activity, int id) {
		return activity.findViewById(R.id.preview_dashboard_h).findViewById(id);
	}

	public static AlertDialog dialog(FragmentActivity activity, String tag) {
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, fragment);
		return (AlertDialog) fragment.getDialog();
	}

	static void click(Dialog dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void thePagesArePreviewedAndOneOpensZoomed() throws Exception {
		setUpPrinter(standIn);
		ActivityPreviewImages preview = start(ActivityPreviewImages.class, photos(Intent.ACTION_SEND_MULTIPLE));
		HorizontalListView pages = (HorizontalListView) preview.findViewById(R.id.h_list_view);
		assertEquals(3, pages.getCount());
		assertNotNull(pages.getAdapter().getView(2, null, pages));
		// a smaller preview lays the pages out again, each built at the new size and side by side
		int oldWidth = ((PageAdapter) pages.getAdapter()).getItemWidth();
		PrintPreviewActivity.previewHeight = PrintPreviewActivity.previewHeight / 2;
		preview.layoutPreview();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(pages.getChildCount() > 1);
		for (int i = 0; i < pages.getChildCount(); i++) {
			View page = pages.getChildAt(i);
			assertTrue(page.getMeasuredWidth() < oldWidth);
			assertEquals(i * page.getMeasuredWidth(), page.getLeft());
		}

		pages.performItemClick(null, 1, 1);
		await("page rendered", () -> shadowOf(preview).peekNextStartedActivity() != null);
		Intent zoom = shadowOf(preview).getNextStartedActivity();
		assertEquals(ActivityPagePreview.class.getName(), zoom.getComponent().getClassName());
		assertEquals(1, zoom.getIntExtra("page_num", -1));

		ActivityPagePreview page = start(ActivityPagePreview.class, zoom);
		ViewGroup holder = (ViewGroup) page.findViewById(R.id.image_holder);
		PreviewView view = (PreviewView) holder.getChildAt(0);
		view.layout(0, 0, 400, 400);
		Bitmap before = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(before));
		// the page is fitted: the view's grey shows beside it; zoomed in, the page covers it
		assertEquals(Color.GRAY, before.getPixel(2, 200));
		ViewGroup controls = (ViewGroup) ((ViewGroup) holder.findViewById(R.id.zoom_panel)).getChildAt(0);
		for (int i = 0; i < 4; i++) {
			controls.getChildAt(1).performClick();
		}
		Bitmap after = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(after));
		assertTrue(after.getPixel(2, 200) != Color.GRAY);
	}

	@Test
	public void optionsAreKeptForTheirSource() throws Exception {
		setUpPrinter(standIn);
		ActivityPreviewImages preview = start(ActivityPreviewImages.class, photos(Intent.ACTION_SEND_MULTIPLE));
		dashboard(preview, R.id.button_options).performClick();
		Intent intent = shadowOf(preview).getNextStartedActivity();
		assertEquals(ActivityOptions.class.getName(), intent.getComponent().getClassName());
		assertEquals("gallery", intent.getStringExtra("type"));

		ActivityOptions options = start(ActivityOptions.class, intent);
		ViewGroup rows = (ViewGroup) options.findViewById(R.id.document_options);
		// the photo options: size, orientation, margins, crop, alignment, colour; orientation is second
		rows.getChildAt(1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		options.finish();

		// photos previewed again keep the landscape orientation; a file from another source does not
		ActivityPreviewImages again = start(ActivityPreviewImages.class, photos(Intent.ACTION_SEND_MULTIPLE));
		assertEquals(2, orientation(again));
		Intent other = new Intent().setClass(RuntimeEnvironment.getApplication(), ActivityPreviewImages.class)
				.putExtra("type", "dropbox").putExtra("path", image(folder.getRoot(), "4.png", Color.BLACK).getPath());
		assertEquals(0, orientation(start(ActivityPreviewImages.class, other)));
	}

	private static int orientation(PrintPreviewActivity preview) {
		for (com.torrofen.printhand.XOption option : preview.getOptions()) {
			if (option.getId().equals("orientation")) {
				return option.getValue();
			}
		}
		throw new AssertionError("no orientation option");
	}

	@Test
	public void aDebugBuildsFreePagesArePrintedAndCounted() throws Exception {
		// a debug build gives free users pages (40 left here); the app is not premium
		PrintHand.debugBuild = true;
		PrintHand.tempDir = folder.newFolder("tmp").getPath() + "/";
		PrintHand.savePageCounter(40);
		setUpPrinter(standIn);
		ActivityPreviewImages preview = start(ActivityPreviewImages.class, photos(Intent.ACTION_SEND_MULTIPLE));
		dashboard(preview, R.id.button_print).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog offer = dialog(preview, "DialogFragmentPrintTest");
		assertEquals(preview.getString(R.string.button_print), offer.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		click(offer, DialogInterface.BUTTON_NEUTRAL);
		click(dialog(preview, "dialog"), DialogInterface.BUTTON_POSITIVE);

		await("result shown", () -> preview.getSupportFragmentManager().findFragmentByTag("DialogFragmentPrintSuccess") != null);
		assertEquals(1, standIn.awaitJobs(1, 5000).size());
		assertEquals(37, PrintHand.getPageCounter());
	}

	@Test
	public void aRangeIsPrintedAndTheResultShown() throws Exception {
		setPaid();
		setUpPrinter(standIn);
		ActivityPreviewImages preview = start(ActivityPreviewImages.class, photos(Intent.ACTION_SEND_MULTIPLE));
		dashboard(preview, R.id.button_print).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog pages = dialog(preview, "dialog");
		((RadioButton) pages.findViewById(R.id.print_range)).setChecked(true);
		((EditText) pages.findViewById(R.id.print_pages)).setText("1-3");
		((Spinner) pages.findViewById(R.id.print_odd_even)).setSelection(1);
		pages.findViewById(R.id.print_copies_plus).performClick();
		((CheckBox) pages.findViewById(R.id.reverse_order)).setChecked(true);
		click(pages, DialogInterface.BUTTON_POSITIVE);

		await("result shown", () -> preview.getSupportFragmentManager().findFragmentByTag("DialogFragmentPrintSuccess") != null);
		List<File> jobs = standIn.awaitJobs(1, 5000);
		assertEquals(1, jobs.size());
		// ESC/POS: each page ends with a cut; the odd pages 1 and 3, two copies
		assertEquals(4, count(Files.readAllBytes(jobs.get(0).toPath()), new byte[] { 0x1d, 'V', 65, 0 }));
	}

	@Test
	public void reversedPagesReachThePrinterLastFirst() throws Exception {
		setPaid();
		setUpPrinter(standIn);
		ArrayList<Uri> uris = new ArrayList<Uri>();
		uris.add(Uri.fromFile(image(folder.getRoot(), "black.png", Color.BLACK)));
		uris.add(Uri.fromFile(image(folder.getRoot(), "white.png", Color.WHITE)));
		ActivityPreviewImages preview = start(ActivityPreviewImages.class, new Intent(Intent.ACTION_SEND_MULTIPLE)
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris).setClass(RuntimeEnvironment.getApplication(), ActivityPreviewImages.class));
		dashboard(preview, R.id.button_print).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog pages = dialog(preview, "dialog");
		((CheckBox) pages.findViewById(R.id.reverse_order)).setChecked(true);
		click(pages, DialogInterface.BUTTON_POSITIVE);

		await("result shown", () -> preview.getSupportFragmentManager().findFragmentByTag("DialogFragmentPrintSuccess") != null);
		// the job split at its cuts: the white page comes first, the black one last
		byte[] job = Files.readAllBytes(standIn.awaitJobs(1, 5000).get(0).toPath());
		int[] ink = new int[3];
		for (int i = 0, page = 0; i + 1 < job.length; i++) {
			if (job[i] == 0x1d && job[i + 1] == 'V') {
				page++;
			} else {
				ink[page] += Integer.bitCount(job[i] & 0xff);
			}
		}
		assertTrue(ink[0] + " " + ink[1], ink[0] * 100 < ink[1]);
	}

	@Test
	public void aPrintObjectReturnsItsResultToTheCallingApp() throws Exception {
		setPaid();
		setUpPrinter(standIn);
		Intent intent = new Intent("com.torrofen.printhand.action.printobject", Uri.fromFile(image(folder.getRoot(), "1.png", Color.RED)))
				.setClass(RuntimeEnvironment.getApplication(), ActivityPreviewImages.class).putExtra("description", "Photo");
		ActivityPreviewImages preview = start(ActivityPreviewImages.class, intent);
		dashboard(preview, R.id.button_print).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		click(dialog(preview, "dialog"), DialogInterface.BUTTON_POSITIVE);

		await("result returned", preview::isFinishing);
		assertEquals(1, standIn.awaitJobs(1, 5000).size());
		assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
		Intent result = shadowOf(preview).getResultIntent();
		assertEquals(PrintResult.OK.toString(), result.getStringExtra("result"));
		assertEquals(PrintResult.OK.getType().toString(), result.getStringExtra("resultType"));
		assertEquals(1, result.getIntExtra("pagesPrinted", -1));
		assertNotNull(result.getStringExtra("resultString"));
	}

	@Test
	public void aDocumentFromAnotherAppReturnsItsResult() throws Exception {
		setPaid();
		setUpPrinter(standIn);
		// the calling app hands its document to the intent API, then asks for it to be printed
		IBinder api = Robolectric.buildService(com.torrofen.printhand.PrintingService.class).create().get().onBind(new Intent());
		IIntentAPI.Stub.asInterface(api).setDocument(new IDocument.Stub() {
			public int getTotalPages() {
				return 2;
			}

			public String getDescription() {
				return "Invoice";
			}

			public Bitmap getPageThumbnail(int page) {
				return Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
			}

			public Bitmap renderPageFragment(int page, Rect part) {
				Bitmap bitmap = Bitmap.createBitmap(part.width(), part.height(), Bitmap.Config.ARGB_8888);
				bitmap.eraseColor(Color.BLACK);
				return bitmap;
			}

			public void initDeviceContext(IPrinterContext context, int width, int height) {
			}
		});
		ActivityPreviewIDocument preview = start(ActivityPreviewIDocument.class,
				new Intent("com.torrofen.printhand.action.printdocument").setClass(RuntimeEnvironment.getApplication(), ActivityPreviewIDocument.class));
		dashboard(preview, R.id.button_print).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		click(dialog(preview, "dialog"), DialogInterface.BUTTON_POSITIVE);

		await("result returned", preview::isFinishing);
		assertEquals(2, count(Files.readAllBytes(standIn.awaitJobs(1, 5000).get(0).toPath()), new byte[] { 0x1d, 'V', 65, 0 }));
		assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
		assertEquals(2, shadowOf(preview).getResultIntent().getIntExtra("pagesPrinted", -1));
	}

	@Test
	public void aDocumentThatFailsLeavesItsPageBlank() throws Exception {
		final Thread self = Thread.currentThread();
		final AtomicInteger tries = new AtomicInteger();
		final AtomicReference<Throwable> failure = new AtomicReference<>();
		final AtomicBoolean noThumbnail = new AtomicBoolean();
		IBinder api = Robolectric.buildService(com.torrofen.printhand.PrintingService.class).create().get().onBind(new Intent());
		IIntentAPI.Stub.asInterface(api).setDocument(new IDocument.Stub() {
			public int getTotalPages() {
				return 1;
			}

			public String getDescription() {
				return "Invoice";
			}

			/** Fails, or gives no thumbnail, on the test's thread as set; a page drawn again and again gets a thumbnail on the 50th try. */
			public Bitmap getPageThumbnail(int page) throws RemoteException {
				if (Thread.currentThread() == self && noThumbnail.get()) {
					return null;
				}
				if (Thread.currentThread() == self && failure.get() != null && tries.incrementAndGet() < 50) {
					if (failure.get() instanceof RemoteException) {
						throw (RemoteException) failure.get();
					}
					throw (OutOfMemoryError) failure.get();
				}
				return Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
			}

			public Bitmap renderPageFragment(int page, Rect part) {
				return null;
			}

			public void initDeviceContext(IPrinterContext context, int width, int height) {
			}
		});
		ActivityPreviewIDocument preview = start(ActivityPreviewIDocument.class,
				new Intent("com.torrofen.printhand.action.printdocument").setClass(RuntimeEnvironment.getApplication(), ActivityPreviewIDocument.class));
		// the calling app's document service has died
		failure.set(new DeadObjectException());
		assertNotNull(preview.getPage(0, false).getPicture());
		assertEquals(1, tries.get());
		// out of memory with no printer to take a smaller page
		tries.set(0);
		failure.set(new OutOfMemoryError());
		assertNotNull(preview.getPage(0, false).getPicture());
		assertEquals(1, tries.get());
		// no thumbnail for the page, on screen or on paper
		noThumbnail.set(true);
		assertNotNull(preview.getPage(0, false).getPicture());
		assertNotNull(preview.renderPageSized(0, 612, 792, 200, 200).getPicture());
	}

	@Test
	public void anImageFromAnotherAppFillsThePrintersPage() throws Exception {
		setPaid();
		setUpPrinter(standIn);
		IBinder api = Robolectric.buildService(com.torrofen.printhand.PrintingService.class).create().get().onBind(new Intent());
		IIntentAPI intentApi = IIntentAPI.Stub.asInterface(api);
		// the photo's size: fitted to the page ("auto", the second choice)
		for (PrintHandOption option : intentApi.getImagesOptions()) {
			if (option.getId().equals("size")) {
				intentApi.setImagesOptions(Collections.singletonList(new PrintHandOption(option.getId(), option.getName(),
						option.getValuesList().toArray(new String[0]), option.getValuesList().get(1))));
			}
		}
		intentApi.printPHrendering("photo", "image/png", Uri.fromFile(image(folder.getRoot(), "black.png", Color.BLACK)));
		byte[] data = Files.readAllBytes(standIn.awaitJobs(1, 10000).get(0).toPath());
		// the black photo, fitted to the roll's page, blackens most of its dots (GS v 0 blocks)
		int black = 0, dots = 0;
		for (int i = 0; i + 8 <= data.length; i++) {
			if (data[i] == 0x1d && data[i + 1] == 'v' && data[i + 2] == '0') {
				int n = ((data[i + 4] & 0xff) + (data[i + 5] & 0xff) * 256) * ((data[i + 6] & 0xff) + (data[i + 7] & 0xff) * 256);
				for (int j = i + 8; j < i + 8 + n; j++) {
					black += Integer.bitCount(data[j] & 0xff);
				}
				dots += n * 8;
				i += 7 + n;
			}
		}
		assertTrue(black + " of " + dots, black > dots / 2);
	}

	@Test
	public void anImageIsViewedAndPrinted() throws Exception {
		setPaid();
		setUpPrinter(standIn);
		final File png = image(folder.getRoot(), "5.png", Color.RED);
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(
				ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 5), () -> {
					try {
						return new FileInputStream(png);
					} catch (IOException e) {
						throw new AssertionError(e);
					}
				});
		ActivityImage viewer = start(ActivityImage.class, new Intent(RuntimeEnvironment.getApplication(), ActivityImage.class).putExtra("image_id", 5));
		final ViewGroup holder = (ViewGroup) viewer.findViewById(R.id.image_holder);
		await("image shown", () -> holder.getChildCount() == 1);

		viewer.findViewById(R.id.button_print_h).performClick();
		Intent intent = shadowOf(viewer).getNextStartedActivity();
		assertEquals(ActivityPreviewImages.class.getName(), intent.getComponent().getClassName());
		ActivityPreviewImages preview = start(ActivityPreviewImages.class, intent);
		assertEquals(1, ((HorizontalListView) preview.findViewById(R.id.h_list_view)).getCount());
		dashboard(preview, R.id.button_print).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		click(dialog(preview, "dialog"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, standIn.awaitJobs(1, 10000).size());
	}

	@Test
	public void withNoPrinterThePrintLeadsToSetup() throws Exception {
		ActivityPreviewImages preview = start(ActivityPreviewImages.class, photos(Intent.ACTION_SEND_MULTIPLE));
		dashboard(preview, R.id.button_print).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(preview.getString(R.string.label_setup_printer_first), shadowOf(ask).getMessage().toString());
		click(ask, DialogInterface.BUTTON_POSITIVE);
		assertEquals(ActivityPrinter.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
	}

	public static int count(byte[] data, byte[] part) {
		int n = 0;
		outer: for (int i = 0; i + part.length <= data.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j]) continue outer;
			}
			n++;
		}
		return n;
	}
}
