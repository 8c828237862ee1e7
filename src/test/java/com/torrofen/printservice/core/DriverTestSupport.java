package com.torrofen.printservice.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.preference.PreferenceManager;

import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.ProgressListener;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.core.connection.Connection;
import com.torrofen.printservice.core.connection.RawConnection;
import com.torrofen.printservice.log.Account;
import com.torrofen.printservice.log.MemoryManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: a printer on a loopback raw port, a page drawn in the test (a black block in the
 * top left quarter of a white page) and a listener that waits for the job's result.
 */
class DriverTestSupport {

	final Context context;
	final DriverPackManager packs;

	DriverTestSupport() {
		context = RuntimeEnvironment.getApplication();
		MemoryManager.context = context;
		PrinterManager.appContext = context;
		packs = new DriverPackManager(context, PreferenceManager.getDefaultSharedPreferences(context));
	}

	static final ProgressListener NO_PROGRESS = new ProgressListener() {
		public void onStart() {
		}

		public void onProgress(int percent) {
		}

		public void onFinished(PrintResult result) {
		}
	};

	/**
	 * Writes a driver pack: entry names and texts in turn. Stored entries carry their sizes in
	 * their headers, as the pack reader needs.
	 */
	static void writePack(File zip, String... entries) throws Exception {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		for (int i = 0; i < entries.length; i += 2) {
			byte[] data = entries[i + 1].getBytes("US-ASCII");
			ZipEntry entry = new ZipEntry(entries[i]);
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(data.length);
			CRC32 crc = new CRC32();
			crc.update(data);
			entry.setCrc(crc.getValue());
			out.putNextEntry(entry);
			out.write(data);
		}
		out.close();
	}

	static Printer printer(String model, Connection connection) {
		Printer printer = new Printer(0);
		printer.model = model;
		printer.title = model;
		printer.capabilities = new Hashtable<String, String>();
		printer.owner = new Account();
		printer.addTransport(connection);
		return printer;
	}

	static Printer rawPrinter(String model, int port) {
		return printer(model, new RawConnection("Raw", "pdl://127.0.0.1:" + port));
	}

	/** The entry the family of the given class offers for the printer. */
	DriverEntry entry(Printer printer, Class<?> family) {
		for (Object info : packs.listDrivers(printer.transports.get(0), printer)) {
			if (family.isInstance(((DriverEntry) info).getFamily())) {
				return (DriverEntry) info;
			}
		}
		throw new AssertionError("no " + family.getSimpleName() + " entry for " + printer.model);
	}

	static Vector<PrintPage> page() {
		Vector<PrintPage> pages = new Vector<PrintPage>();
		pages.add(new PrintPage() {
			@Override
			public Bitmap getBitmap(Rect area) {
				Bitmap bitmap = Bitmap.createBitmap(area.width(), area.height(), Bitmap.Config.ARGB_8888);
				bitmap.eraseColor(Color.WHITE);
				Paint black = new Paint();
				black.setColor(Color.BLACK);
				new Canvas(bitmap).drawRect(-area.left, -area.top, 200 - area.left, 200 - area.top, black);
				return bitmap;
			}

			@Override
			public Picture getPicture() {
				Picture picture = new Picture();
				Paint black = new Paint();
				black.setColor(Color.BLACK);
				picture.beginRecording(612, 792).drawRect(0, 0, 200, 200, black);
				picture.endRecording();
				return picture;
			}
		});
		return pages;
	}

	/** Submits one copy of the page and waits for the job's result. */
	static Listener print(Printer printer) throws InterruptedException {
		Listener listener = new Listener();
		printer.submitPrintJob("job", page(), 1, listener);
		assertTrue("job finished", listener.done.await(60, TimeUnit.SECONDS));
		return listener;
	}

	static class Listener implements PrintProgressListener {
		final CountDownLatch done = new CountDownLatch(1);
		volatile PrintResult result;
		volatile Result detail;
		volatile int printed;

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
			this.detail = result.getType();
			this.printed = printedPages;
			done.countDown();
		}
	}
}
