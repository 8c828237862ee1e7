package com.torrofen.printhand.services;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PrintJobId;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printservice.PageSetup;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.Printer2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * The app's printers in Android's print dialog. Discovery runs in PrinterDiscovery; a queued job's
 * document (a PDF) is printed through the engine on the connected printer, each page fitted to
 * the printer's paper at its resolution.
 */
public class PrintHandPrintService extends PrintService {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	// the engine asks from its own thread, where PrintJob may not be called
	private final Set<PrintJobId> cancelled = Collections.synchronizedSet(new HashSet<PrintJobId>());

	@Override
	protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
		return new PrinterDiscovery(this);
	}

	@Override
	protected void onRequestCancelPrintJob(PrintJob printJob) {
		// the engine asks isCancelled between pages and stops
		cancelled.add(printJob.getId());
		printJob.cancel();
	}

	@Override
	protected void onPrintJobQueued(final PrintJob printJob) {
		Printer2 printer = PrintHand.printServiceManager != null ? PrintHand.printServiceManager.getConnectedPrinter() : null;
		if (printer == null) {
			printJob.fail(getString(R.string.label_setup_printer_first));
			return;
		}
		// as the intent API's print: printers of type 2 may be used without premium
		if (!PrintHand.isPremium() && printer.getType() != 2) {
			printJob.fail(getString(R.string.error_printing));
			return;
		}
		printJob.start();
		final PrintJobId id = printJob.getId();
		ParcelFileDescriptor descriptor = null;
		PdfRenderer opened = null;
		try {
			descriptor = copyDocument(printJob);
			final PdfRenderer document = new PdfRenderer(descriptor);
			opened = document;
			PageSetup paper = printer.getParameterGroup();
			Vector<PrintPage> pages = new Vector<PrintPage>();
			for (int i = 0; i < document.getPageCount(); i++) {
				pages.add(new DocumentPage(document, i, paper.getWidth() * paper.getHorizontalDpi() / 72, paper.getHeight() * paper.getVerticalDpi() / 72));
			}
			printer.submitPrintJob(printJob.getId().toString(), pages, printJob.getInfo().getCopies(), new PrintProgressListener() {
				@Override
				public void onStart() {
				}

				@Override
				public void onSending() {
				}

				@Override
				public void onPageStart(int page) {
				}

				@Override
				public void onPageProgress(int page, int percent) {
				}

				@Override
				public boolean isCancelled() {
					return cancelled.contains(id);
				}

				@Override
				public void onSendingFinished() {
				}

				@Override
				public void onFinish(final PrintResult result, int pageCount, int printedPages) {
					document.close();
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (result == PrintResult.OK) {
								printJob.complete();
							} else if (result == PrintResult.CANCEL) {
								printJob.cancel();
							} else {
								printJob.fail(getString(R.string.error_printing));
							}
						}
					});
				}
			});
		} catch (Exception e) {
			CrashReporter.logException(e);
			try {
				if (opened != null) {
					opened.close();
				} else if (descriptor != null) {
					descriptor.close();
				}
			} catch (Exception ignored) {
			}
			printJob.fail(getString(R.string.error_printing));
		}
	}

	/**
	 * The job's document, copied to a file the platform's PDF renderer can seek in.
	 */
	private ParcelFileDescriptor copyDocument(PrintJob printJob) throws Exception {
		File file = File.createTempFile("print_job", ".pdf", getCacheDir());
		InputStream in = new FileInputStream(printJob.getDocument().getData().getFileDescriptor());
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
			in.close();
		}
		ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		// the open descriptor keeps the data readable after the name is removed
		file.delete();
		return descriptor;
	}

	/**
	 * One page of the job's document, drawn on the paper (width x height pixels) a band at a time.
	 */
	private static class DocumentPage implements PrintPage {

		private final PdfRenderer document;
		private final int index;
		private final int width;
		private final int height;

		DocumentPage(PdfRenderer document, int index, int width, int height) {
			this.document = document;
			this.index = index;
			this.width = width;
			this.height = height;
		}

		@Override
		public Bitmap getBitmap(Rect area) {
			Bitmap bitmap = Bitmap.createBitmap(area.width(), area.height(), Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.WHITE);
			synchronized (document) {
				PdfRenderer.Page page = document.openPage(index);
				try {
					Matrix matrix = new Matrix();
					float scale = Math.min((float) width / page.getWidth(), (float) height / page.getHeight());
					matrix.postScale(scale, scale);
					matrix.postTranslate(-area.left, -area.top);
					page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
				} finally {
					page.close();
				}
			}
			return bitmap;
		}

		@Override
		public Picture getPicture() {
			return null;
		}
	}
}
