/*
 * Drives a 24-dot raster printer on 2-inch roll paper. The constructor registers the selectable
 * roll lengths and one output mode, and checkPrintAllowed renders, dithers and streams every page.
 * Printing first probes memory for the tallest render band that fits. It then renders each page of
 * each copy band by band, turns each band into black and white with Floyd-Steinberg error
 * diffusion in chunks of at most 120 rows, and writes 24-row stripes as bit-image commands. Chunks
 * must be processed top to bottom, because diffusion error is handed from one chunk to the next
 * through the pixel buffer.
 */
package com.torrofen.printservice.core.driver;

import com.torrofen.printservice.Result;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.core.printerparameters.ChoiceParameter;
import com.torrofen.printservice.core.printerparameters.KeyValueParameter;
import com.torrofen.printservice.core.printerparameters.PaperSize;
import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.core.transport.TransportIpp;
import com.torrofen.printservice.log.MemoryManager;
import com.torrofen.printservice.R;

import java.io.OutputStream;
import java.util.Vector;

public class DitheredRasterDriver extends PrinterDriver {

	public DitheredRasterDriver(String name, String model, TransportBase transport, Context context) {
		super(name, model, transport, context);
		
		ChoiceParameter paper = new ChoiceParameter(context, "paper", R.string.parameter_paper, true);
		// Sizes are in points: the print area keeps 14 points on each side, so at 203 dpi the
		// printable width is 462 - 39 - 39 = 384 dots, matching the 384 columns of each bit-image
		// command below.
		PaperSize paper2x3 = new PaperSize(context, "roll1", R.string.paper_2x3, 164, 230, new Rect(14, 0, 164 - 14, 230), "");
		paper.addValue(paper2x3);
		paper.addValue(new PaperSize(context, "roll2", R.string.paper_2x5, 164, 360, new Rect(14, 0, 164 - 14, 360), ""));
		paper.addValue(new PaperSize(context, "roll3", R.string.paper_2x7, 164, 504, new Rect(14, 0, 164 - 14, 504), ""));
		paper.addValue(new PaperSize(context, "roll4", R.string.paper_2x9, 164, 648, new Rect(14, 0, 164 - 14, 648), ""));
		paper.addValue(new PaperSize(context, "roll5", R.string.paper_2x11, 164, 792, new Rect(14, 0, 164 - 14, 792), ""));
		paper.addValue(new PaperSize(context, "roll6", R.string.paper_2x22, 164, 1584, new Rect(14, 0, 164 - 14, 1584), ""));
		paper.setDefaultValue(paper2x3);
		try { paper.setSelectedValue(paper2x3, false); } catch (Exception e) { PrinterManager.reportError(e); }
		applyParameters(paper);
		
		// Only one output mode exists, so it is both the default and the selection.
		ChoiceParameter printoutmode = new ChoiceParameter(context, "printoutmode", R.string.parameter_printoutmode, false);
		KeyValueParameter printoutmodeNormal = new KeyValueParameter(context, "normal", R.string.printoutmode_normal, "203x203", "");
		printoutmode.addValue(printoutmodeNormal);
		printoutmode.setDefaultValue(printoutmodeNormal);
		try { printoutmode.setSelectedValue(printoutmodeNormal, false); } catch (Exception e) { PrinterManager.reportError(e); }
		applyParameters(printoutmode);
	}
	
	/**
	 * Returns false only when the base check refuses the job; otherwise the job runs here
	 * synchronously, its outcome, errors and cancellation included, goes to
	 * progressListener.onFinish, and the method returns true.
	 */
	@Override
	public boolean checkPrintAllowed(Vector<PrintPage> pages, int copies, PrintProgressListener progressListener) {
		if (super.checkPrintAllowed(pages, copies, progressListener) == false)
			return false;
		
		PrintResult status = PrintResult.OK;
		progressListener.onStart();

		Bitmap imageBitmap = null;
		int imageWidth = 0;
		int printed = 0;
		
		try {		
			int dpiX = getParameters().getHorizontalDpi();
			int dpiY = getParameters().getVerticalDpi();

			// Points become device dots by integer division, dropping fractions; the 14-point
			// margin at 203 dpi gives 2842 / 72 = 39.
			int left = getParameters().getPrintArea().left * dpiX / 72;
			int right = (getParameters().getWidth() - getParameters().getPrintArea().right) * dpiX / 72;
			int top = getParameters().getPrintArea().top * dpiY / 72;
			int bottom = (getParameters().getHeight() - getParameters().getPrintArea().bottom) * dpiY / 72;

			// The band is how many page rows are rendered into one bitmap at a time; it starts at
			// 1024 and halves after each failed attempt, so the sizes tried are 1024 down to 8.
			int bandMax = 1024;
			int width = (getParameters().getWidth() * dpiX / 72) - left - right;
			int height = (getParameters().getHeight() * dpiY / 72) - top - bottom;
			int band = bandMax;
			boolean compromise = false;
			int[] pixels = null;
			
			// find the largest band height that still fits into memory
			while (band > 4) {

			try {
				MemoryManager.collectGarbage();

				left = getParameters().getPrintArea().left * dpiX / 72;
				right = (getParameters().getWidth() - getParameters().getPrintArea().right) * dpiX / 72;
				top = (getParameters().getHeight() - getParameters().getPrintArea().bottom) * dpiY / 72;
				bottom = getParameters().getPrintArea().top * dpiY / 72;
				width = (getParameters().getWidth() * dpiX / 72) - left - right;
				height = (getParameters().getHeight() * dpiY / 72) - top - bottom;

				// A band bitmap is tried only if its ARGB size stays under 16 MiB; a 384-dot width
				// passes at 1024 rows with 1572864 bytes.
				if (width * 4 * band < 16777216) {
					imageBitmap = Bitmap.createBitmap(width, band, Bitmap.Config.ARGB_8888);
					if (imageBitmap != null) {
						imageWidth = imageBitmap.getWidth();
						// The buffer has 129 rows whatever the band: rows 0 to 120 take a chunk
						// plus the row below it that gathers error, and row 128 keeps that error
						// for the next chunk, so a chunk must stay below 128 rows.
						pixels = new int[width * 129];
						// make sure some memory is still left after the allocations
						if (new byte[1024 * 64] != null) {
							Bitmap imageBitmapTest = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
							if (imageBitmapTest != null) {
								imageBitmapTest.recycle();
								break;
							}						
						}
					}
				}

			} catch (java.lang.OutOfMemoryError e) {
			
				if (imageBitmap != null) {
					imageBitmap.recycle();
					imageBitmap = null;
				} else {
					// When no bitmap could be allocated at all, one extra garbage collection is
					// run, once, after the band has fallen below 256.
					if (compromise == false && band < 256) {
						compromise = true;
						MemoryManager.collectGarbage();
					}
				}
				pixels = null;
				
			}
			
			// Reached when the size check fails or an allocation throws; a successful probe leaves
			// through break first, so band keeps the value that worked.
			band = band / 2;
			
			}
			
			MemoryManager.collectGarbage();
			// If even a band of 8 failed, no bitmap exists and the job ends with a page-too-large
			// memory error before the transport is opened.
			if (status == PrintResult.OK && imageBitmap == null) {
				status = PrintResult.PRINTING_ERROR;
				status.setDetail(Result.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}

			if (status == PrintResult.OK) {
				progressListener.onSending();
				if (transport instanceof TransportIpp) ((TransportIpp)transport).setCredentials(driverVersion, driverVendor);
			}

			// the job is sent again when the transport asks for an upgrade (HTTP 426)
			while (status == PrintResult.OK) {
				// Each pass opens a fresh stream and sends the whole job; it ends at the break
				// below, at the 401 break or by an exception, and repeats only after an HTTP 426
				// upgrade.
				OutputStream os = transport.openStream(false);
				try {
				
				// printed counts pages sent across all copies, so two copies of three pages report
				// 6.
				for (int c = 0; c < copies && !progressListener.isCancelled(); c++) {
				for (int p = 0; p < pages.size() && !progressListener.isCancelled(); p++) {
		
					// Every page starts with these control bytes, including ESC @, which
					// initializes an ESC/POS printer.
					os.write(new byte[] { 0x1B, 0x18 });
					os.write(0x1B);
					os.write(0x40);
					os.write(0x1B);
					os.write('!');
					os.write(3);
	
					progressListener.onPageStart(p);
					
					PrintPage page = pages.elementAt(p);
	
					progressListener.onPageProgress(p, 0);
					int bandTop = 0;
					while (bandTop < height && !progressListener.isCancelled()) {
	
						// The last band of a page takes only the remaining rows; a 2x3 roll is 648
						// rows high, so with a band of 1024 it is a single band of 648 rows.
						int bandToPrint = height - bandTop > band ? band : height - bandTop;
						
						// print band
						if (imageBitmap != null) {
							// The previous band's bitmap, or the probe bitmap on the first band,
							// is released before rendering, so two band bitmaps never coexist.
							imageBitmap.recycle();
							imageBitmap = null;
							MemoryManager.collectGarbage();
						}
	
						Bitmap imageBitmapPart = null;
						
						// on out of memory shrink the band height and try again
						while (true)
							try {
								imageBitmapPart = page.getBitmap(new Rect(left, bandTop + top, width + left, bandToPrint + bandTop + top));
								break;
							} catch (OutOfMemoryError e) {
								MemoryManager.collectGarbage();
								// A smaller band also applies to later bands and pages; below 4
								// rows the job fails with the out-of-memory message, which the
								// outer handler reports as an internal error.
								band = band / 2;
								bandToPrint = height - bandTop > band ? band : height - bandTop;
								if (band < 4) {
									throw new Exception(context.getString(R.string.error_oom));
								}
							}
						imageBitmap = imageBitmapPart;
						
						int chunkTop = 0;
						do {
							// Chunks are 120 rows, a multiple of 24, so stripes line up across
							// chunk boundaries; a 648-row band is read as five chunks of 120 and
							// one of 48.
							int chunkRows = (chunkTop + 120 > bandToPrint ? bandToPrint - chunkTop : 120);
							imageBitmapPart.getPixels(pixels, 0, imageBitmapPart.getWidth(), 0, chunkTop, imageBitmapPart.getWidth(), chunkRows);

							byte[] line = new byte[1152];
							// The 299, 587 and 114 weights sum to 1000, so white is 255000 and the
							// 128000 threshold is mid grey; each pixel is converted exactly once,
							// here, as a right neighbour on row 0, or when it first gets error
							// from the row above.
							int fsError = pixels[0];
							// row 128 holds the error carried over from the previous chunk
							pixels[0] = ((fsError >> 16) & 0xFF) * 299 + ((fsError >> 8) & 0xFF) * 587 + (fsError & 0xFF) * 114 + pixels[imageWidth * 128];
							
							// Floyd-Steinberg dithering of the luminance scaled by 1000
							for (int y = 0; y < chunkRows; y++) {
								for (int x = 0 ; x < imageWidth; x++) {
									int pixel = pixels[y * imageWidth + x];
									int error;
									// A dark pixel sets one bit in the stripe buffer, 3 bytes per
									// column and top row in the high bit: column 2, stripe row 10
									// sets bit 5 of byte 7.
									if (pixel < 128000) {
										line[x * 3 + (y % 24) / 8] |= 1 << (7 - (y % 24) % 8);
										error = pixel;
									} else {
										error = pixel - 255000;
									}
									// The right neighbour gets 7/16 of the error; on row 0 it is
									// still raw ARGB, so it is first converted and given its
									// carried error from row 128. Shifting by 4 divides by 16,
									// rounding toward negative infinity.
									if (x + 1 < imageWidth) {
										fsError = pixels[y * imageWidth + x + 1];
										if (y == 0) fsError = ((fsError >> 16) & 0xFF) * 299 + ((fsError >> 8) & 0xFF) * 587 + (fsError & 0xFF) * 114 + pixels[imageWidth * 128 + x + 1];
										pixels[y * imageWidth + x + 1] = fsError + (error * 7 >> 4);
									}
									// Lower-left, lower and lower-right get 3/16, 5/16 and 1/16;
									// on a chunk's last row the row below holds no image data, so
									// it starts from 0 and only collects error for the next chunk.
									if (x - 1 >= 0)
										pixels[(y + 1) * imageWidth + x - 1] = pixels[(y + 1) * imageWidth + x - 1] + (error * 3 >> 4);
									fsError = pixels[(y + 1) * imageWidth + x];
									if (x == 0) fsError = (y + 1 < chunkRows) ? ((fsError >> 16) & 0xFF) * 299 + ((fsError >> 8) & 0xFF) * 587 + (fsError & 0xFF) * 114 : 0;
									pixels[(y + 1) * imageWidth + x] = fsError + (error * 5 >> 4);
									if (x + 1 < imageWidth) {
										fsError = pixels[(y + 1) * imageWidth + x + 1];
										fsError = (y + 1 < chunkRows) ? ((fsError >> 16) & 0xFF) * 299 + ((fsError >> 8) & 0xFF) * 587 + (fsError & 0xFF) * 114 : 0;
										pixels[(y + 1) * imageWidth + x + 1] = fsError + (error * 1 >> 4);
									}
								}
								
								// send line
								if (y % 24 == 23) {
									// ESC * with count 0x80 + 0x01 * 256 = 384 sends one 24-dot
									// stripe of 384 columns; the buffer is then cleared for the
									// next stripe.
									os.write(new byte[] { 0x1B, 0x2A, 0x20, (byte)0x80, (byte)0x01 });
									os.write(line);
									for (int ii = 0; ii < line.length; ii++) line[ii] = 0;
								}
							}
							
							// Row chunkRows holds the error pushed below the chunk's last row;
							// moving it to row 128 hands it to the first row of the next chunk or
							// band.
							System.arraycopy(pixels, imageWidth * chunkRows, pixels, imageWidth * 128, imageWidth);
							chunkTop += chunkRows;
							progressListener.onPageProgress(p, (bandTop + chunkTop) * 100 / height);
						} while (chunkTop < bandToPrint);
	
						bandTop += bandToPrint;
						
					}
	
					// drop the error carried over from the previous page
					for (int x = 0; x < imageWidth; x++) pixels[imageWidth * 128 + x] = 0;
					// ESC J feeds the paper by 0x70, that is 112, units after each page.
					os.write(new byte[] {0x1b, 0x4a, 0x70});
					printed++;
	
				}
				}

				os.flush();
				
					// A transport may record an error without throwing; it is checked only after
					// the whole job is written and flushed.
					String errorMessage = transport.getError();
					if (errorMessage != null) {
						status = PrintResult.PRINTING_ERROR;
						Result error = Result.ERROR_TRANSPORT;
						error.setMessage(errorMessage);
						status.setDetail(error);
					}
				} catch (Exception e) {
					String errorMessage = e.getMessage();
					// A 426 from an IPP transport not yet upgraded marks it upgraded, resets the
					// page count and restarts the job after finally closes the transport; a second
					// 426 is rethrown.
					if (errorMessage != null && errorMessage.indexOf("HTTP error 426") > 0 && transport instanceof TransportIpp && !((TransportIpp)transport).isUpgraded()) {
						((TransportIpp)transport).setUpgraded(true);
						printed = 0;
						continue;
					} else if (errorMessage != null && errorMessage.indexOf("HTTP error 401") > 0) {
						status = PrintResult.PRINTING_ERROR;
						Result error = Result.ERROR_UNAUTHORIZED;
						error.setMessage(e.getMessage());
						status.setDetail(error);
						break;
					} else {
						throw e;
					}
				} finally {
					try {
						// Runs on every exit from an attempt; a failed close replaces any earlier
						// status with an internal error.
						transport.close();
					} catch (Exception e) {
						status = PrintResult.PRINTING_ERROR;
						Result error = Result.ERROR_INTERNAL;
						error.setMessage(e.getMessage());
						status.setDetail(error);
					}
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = PrintResult.PRINTING_ERROR;
			String msg = e.getMessage();
			Result error = Result.ERROR_INTERNAL;
			// Connection failures are recognised only by message text; anything else becomes an
			// internal error carrying the exception message.
			if (msg != null && (msg.contains("failed to connect") || msg.contains("Connection timed out") || msg.contains("Host is down"))) {
				error = Result.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			error.setMessage(e.getMessage());
			status.setDetail(error);
			PrinterManager.reportError(e);
		} finally {
			// Frees whichever band or probe bitmap is still held, also after a failure.
			if (imageBitmap != null)
				imageBitmap.recycle();
		}
		
		// Cancellation overrides any error status; the report gives the page count and the pages
		// actually sent.
		progressListener.onFinish(progressListener.isCancelled() ? PrintResult.CANCEL : status, pages.size(), printed);

		return true;
		
	}

}
