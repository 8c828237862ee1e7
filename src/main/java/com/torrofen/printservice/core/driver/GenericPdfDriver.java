/*
 * Renders print pages into PDF pages band by band and sends the finished document through the
 * driver's transport. The constructor registers an output-path choice and four paper sizes given
 * in points. checkPrintAllowed does the actual job: it lowers the resolution to at most 600 dpi,
 * finds the tallest band bitmap that memory allows, then for each copy and page asks the page for
 * one band at a time and draws it onto the PDF canvas. Progress, cancellation and the final result
 * all go through the supplied listener, and bitmaps, the open page and the document are released
 * in finally blocks.
 */
package com.torrofen.printservice.core.driver;

import com.torrofen.printservice.Result;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.os.Environment;

import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.R;
import com.torrofen.printservice.core.printerparameters.ChoiceParameter;
import com.torrofen.printservice.core.printerparameters.PaperSize;
import com.torrofen.printservice.log.MemoryManager;

import java.util.Vector;

@SuppressLint("NewApi")
public class GenericPdfDriver extends PrinterDriver {

	/**
	 * The parent is given null as its transport argument, while checkPrintAllowed writes the
	 * document to this.transport.
	 */
	public GenericPdfDriver(Context context) {
		super("generic_pdf", "Generic PDF", null, context);

		// The path group holds a single choice, whose path is the external storage directory, and
		// that choice is also its default.
		PathParameterGroup pathGroup = new PathParameterGroup(context, "path", R.string.parameter_path, false);
		
		PathParameter pathParameter = new PathParameter(context, "path", R.string.parameter_path, Environment.getExternalStorageDirectory().toString());
		pathGroup.addValue(pathParameter);
		pathGroup.setDefaultValue(pathParameter);
		applyParameters(pathGroup);
		
		ChoiceParameter papers = new ChoiceParameter(context, "paper", R.string.parameter_paper, true);
		// Sizes and print areas are in points (1/72 inch), since checkPrintAllowed scales them by
		// dpi/72; each print area leaves a 9-point margin on every side, e.g. letter 612x792 keeps
		// 9..603 by 9..783.
		papers.addValue(new PaperSize(context, "photo", R.string.paper_photo, 288, 432, new Rect(9, 9, 279, 423), ""));
		papers.addValue(new PaperSize(context, "l", R.string.paper_l, 252, 360, new Rect(9, 9, 243, 351), ""));

		PaperSize ps_letter = new PaperSize(context, "letter", R.string.paper_letter, 612, 792, new Rect(9, 9, 603, 783), "");
		papers.addValue(ps_letter);
		PaperSize ps_a4 = new PaperSize(context, "a4", R.string.paper_a4, 595, 842, new Rect(9, 9, 586, 833), "");
		papers.addValue(ps_a4);

		papers.sortValues();
		// selectDefaultPaper is given A4 and letter, and its pick becomes both the default and the
		// selected value.
		PaperSize value = selectDefaultPaper(ps_a4, ps_letter);
		papers.setDefaultValue(value);
		// A failure to select the default is reported and swallowed, so construction still
		// finishes and the paper parameter is still applied.
		try {
			papers.setSelectedValue(value, false);
		} catch (Exception e) {
			PrinterManager.reportError(e);
		}
		applyParameters(papers);
	}

	@Override
	public boolean checkPrintAllowed(Vector<PrintPage> pages, int copies, PrintProgressListener progressListener) {
		progressListener.onStart();

		boolean result = true;
		PrintResult printResult = PrintResult.OK;
		int printedPages = 0;

		Bitmap bitmap = null;
		Paint paint = null;
		PdfDocument document = null;
		PdfDocument.Page pdfPage = null;
		int bandHeight = 1024;
		int bitmapTop, bitmapLeft, bitmapWidth, bitmapHeight;
		bitmapTop = bitmapLeft = bitmapWidth = bitmapHeight = 0;
		boolean trimmed = false;

		// create page
		printing:
		try {
			int dpiX = getParameters().getHorizontalDpi();
			int dpiY = getParameters().getVerticalDpi();
			// Both axes are halved together until neither exceeds 600, e.g. 2400x1200 becomes
			// 1200x600 and then 600x300, keeping their ratio.
			while (dpiX > 600 || dpiY > 600) {
				dpiX /= 2;
				dpiY /= 2;
			}

			// Find the tallest band, from 1024 rows halving down to 8, that fits the 16 MiB cap
			// and passes the probes; after the break, bandHeight holds the height that worked.
			while (bandHeight > 4) {
				MemoryManager.collectGarbage();
				try {
					// Margins are converted from points to pixels with integer division; for
					// letter at 300 dpi the left margin is 9*300/72 = 37 and the right
					// (612-603)*300/72 = 37, giving a width of 2550-74 = 2476 pixels.
					int printableAreaLeft = getParameters().getPrintArea().left * dpiX / 72;
					int printableAreaRight = (getParameters().getWidth() - getParameters().getPrintArea().right) * dpiX / 72;
					int printableAreaTop = getParameters().getPrintArea().top * dpiY / 72;
					int printableAreaBottom = (getParameters().getHeight() - getParameters().getPrintArea().bottom) * dpiY / 72;
					bitmapWidth = (getParameters().getWidth()) * dpiX / 72 - printableAreaLeft - printableAreaRight;
					bitmapHeight = (getParameters().getHeight()) * dpiY / 72 - printableAreaTop - printableAreaBottom;
					bitmapLeft = printableAreaLeft;
					bitmapTop = printableAreaTop;

					int maxMem = 1024 * 1024 * 16;
					// At that width a 1024-row band needs 2476*4*1024 = 10,141,696 bytes, under
					// the 16 MiB cap, so it is tried first; wider pages fall through to smaller
					// bands.
					int pixMem = bitmapWidth * 4 * bandHeight;
					if (pixMem < maxMem) {
						bitmap = Bitmap.createBitmap(bitmapWidth, bandHeight, Bitmap.Config.ARGB_8888);
						if (bitmap != null) {
							// probe that the working buffers still fit next to the band bitmap
							int[] preliminary = new int[bitmapWidth * 129];
							if (new byte[1024 * 64] != null) {
								Bitmap test = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
								if (test != null) {
									test.recycle();
									break;
								}
							}
						}
					}
				} catch (OutOfMemoryError e) {
					// An OutOfMemoryError after the band bitmap exists frees it so the next,
					// half-height try starts clean; a failure on the bitmap itself below 256 rows
					// gets one extra garbage collection.
					if (bitmap != null) {
						bitmap.recycle();
						bitmap = null;
					} else if (!trimmed && bandHeight < 256) {
						trimmed = true;
						MemoryManager.collectGarbage();
					}
				}
				bandHeight = bandHeight / 2;
			}

			MemoryManager.collectGarbage();
			
			// If every height down to 8 failed or exceeded the cap, no bitmap exists and the job
			// ends with a page-size-too-large error before any document is created.
			if (bitmap == null) {
				printResult = PrintResult.PRINTING_ERROR;
				printResult.setDetail(Result.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}

			if (printResult != PrintResult.OK) {
				break printing;
			}

			// printing
			document = new PdfDocument();
			
			if (printResult == PrintResult.OK) {
				paint = new Paint();
				paint.setFilterBitmap(true);
				paint.setDither(false);

				// Each copy re-renders every page, and printedPages counts page renders across all
				// copies, so two copies of three pages report 6.
				for (int c = 0; c < copies && !progressListener.isCancelled(); c++) {

					for (int j = 0; j < pages.size() && !progressListener.isCancelled(); j++) {

						progressListener.onPageStart(j);
						PrintPage page = pages.elementAt(j);
						int width = bitmap.getWidth();
						int height = bitmapHeight;

						progressListener.onPageProgress(j, 0);
						
						// The PDF page is sized to the printable area's pixel counts and numbered
						// j+1, so numbering restarts with each copy.
						PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(width, height, j+1).create();
						pdfPage = document.startPage(pageInfo);
						
						int currentBandHeight = 0;
						int i = 0;
						// Rows are fetched in bands of at most bandHeight; 3276 rows with 1024-row
						// bands give 1024, 1024, 1024 and a final 204.
						while (i < bitmapHeight) {

							currentBandHeight = bitmapHeight - i;
							if (currentBandHeight > bandHeight) {
								currentBandHeight = bandHeight;
							}

							// The previous band is freed before the next is requested, so only one
							// band bitmap is held at a time.
							if (bitmap != null) {
								bitmap.recycle();
								bitmap = null;
								MemoryManager.collectGarbage();
							}
							try {
								// The source rectangle is offset by the printable-area margins so
								// that row i of the output maps to the matching row of the page.
								bitmap = page.getBitmap(new Rect(bitmapLeft, i + bitmapTop, bitmapWidth + bitmapLeft, i + bitmapTop + currentBandHeight));
							} catch (OutOfMemoryError e) {
								MemoryManager.collectGarbage();

								// On an OutOfMemoryError the same rows are retried with half the
								// band height, since i is not advanced; once the height would drop
								// below 4 the whole job fails with the out-of-memory message.
								bandHeight = bandHeight / 2;
								if (bandHeight < 4) {
									throw new Exception(context.getString(R.string.error_oom));
								}
								continue;
							}
							
							pdfPage.getCanvas().drawBitmap(bitmap, null, new Rect(0, i, bitmapWidth, i + currentBandHeight), paint);

							// Progress is the percentage of rows done, e.g. after two 1024-row
							// bands of 3276 rows, 2048*100/3276 = 62.
							progressListener.onPageProgress(j, (i + currentBandHeight) * 100 / bitmapHeight);
							i += currentBandHeight;
						}

						document.finishPage(pdfPage);
						pdfPage = null;
						printedPages++;
					}
				}

				try {
					// The document is written only after all copies and pages are rendered; the
					// transport can still report a failure through getError even when writing did
					// not throw.
					document.writeTo(this.transport.openStream(false));
					String error = this.transport.getError();
					if (error != null) {
						printResult = PrintResult.PRINTING_ERROR;
						Result detail = Result.ERROR_TRANSPORT;
						detail.setMessage(error);
						printResult.setDetail(detail);
					}
				} catch (Exception e) {
					String message = e.getMessage();
					// Only messages containing "HTTP error 401" are handled here; any other
					// exception goes to the outer handler, which maps connection failures to
					// network-unreachable and the rest to an internal error.
					if (message == null || message.indexOf("HTTP error 401") < 0) {
						throw e;
					}
					printResult = PrintResult.PRINTING_ERROR;
					Result detail = Result.ERROR_UNAUTHORIZED;
					detail.setMessage(e.getMessage());
					printResult.setDetail(detail);
					// The job still reaches the listener's finish call; the transport is still closed by
					// the finally.
					result = false;
				} finally {
					// Closing the transport runs on every path, and a close failure replaces any
					// earlier result with an internal error.
					try {
						this.transport.close();
					} catch (Exception e) {
						printResult = PrintResult.PRINTING_ERROR;
						Result detail = Result.ERROR_INTERNAL;
						detail.setMessage(e.getMessage());
						printResult.setDetail(detail);
					}
				}
				
				document.close();
			}
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
			printResult = PrintResult.PRINTING_ERROR;
			String message = e.getMessage();
			Result detail = Result.ERROR_INTERNAL;
			if (message != null && (message.contains("failed to connect") || message.contains("Connection timed out") || message.contains("Host is down"))) {
				detail = Result.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			detail.setMessage(e.getMessage());
			printResult.setDetail(detail);
			
			PrinterManager.reportError(e);
		} finally {
			if (bitmap != null) {
				bitmap.recycle();
			}
			if (document != null) {
				// If an exception left a page started, it is finished before the document is
				// closed.
				if (pdfPage != null) {
					document.finishPage(pdfPage);
				}
				document.close();
			}
		}

		// A cancelled job reports CANCEL whatever the error, along with the page count and the
		// number of completed page renders.
		progressListener.onFinish(progressListener.isCancelled() ? PrintResult.CANCEL : printResult, pages.size(), printedPages);

		return result;
	}
	
	/**
	 * A path choice whose displayed title is the path string itself rather than resource text.
	 */
	private class PathParameter extends com.torrofen.printservice.core.printerparameters.ResourceParameter {
		
		private String path;

		public PathParameter(Context context, String name, int resourceId, String path) {
			super(context, name, resourceId);
			this.path = path;
		}

		@Override
		public String getTitle() {
			return getPath();
		}

		public String getPath() {
			return path;
		}
		
    }
	
	/**
	 * Adds nothing to ChoiceParameter beyond giving the path choices their own type.
	 */
	private class PathParameterGroup extends ChoiceParameter {

		public PathParameterGroup(Context context, String name, int resId, boolean supportDefaultValue) {
			super(context, name, resId, supportDefaultValue);
		}
		
	}

}
