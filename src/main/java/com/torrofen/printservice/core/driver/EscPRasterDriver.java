/*
 * Drives a label printer over a byte stream: the constructor registers four paper sizes and one
 * print mode, and checkPrintAllowed renders each page in horizontal bands, dithers them to one bit
 * per pixel and streams the raster commands. Before sending, it finds the largest band height
 * whose buffers fit in memory. The job is sent on one opened transport stream; a single retry
 * happens only on an HTTP 426 reply from an IPP transport. Transport, authorization, memory and
 * connection failures become a PRINTING_ERROR result passed to the listener's onFinish.
 */
package com.torrofen.printservice.core.driver;

import com.torrofen.printservice.Result;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.ParameterValue;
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

public class EscPRasterDriver extends PrinterDriver {
	
    public EscPRasterDriver(String name, String model, TransportBase transport, Context context) {
    	super(name, model, transport, context);
    	
		// Paper sizes are in points (72 per inch), so 2x3in is 144 by 216; each Rect is the
		// printable area and the last string is the number of raster bytes per row, parsed when
		// printing.
		ChoiceParameter paperSizeParameter = new ChoiceParameter(context, "paper", R.string.parameter_paper, true);
		
		PaperSize paperSize = new PaperSize(context, "2x3in", R.string.paper_2x3, 144, 216, new Rect(6, 12, 138, 204), "48");
		paperSizeParameter.addValue(paperSize);
		PaperSize defaultPaperSize = new PaperSize(context, "3x4in", R.string.paper_3x4, 216, 288, new Rect(6, 12, 210, 276), "72");
		paperSizeParameter.addValue(defaultPaperSize);
		paperSize = new PaperSize(context, "4x6in", R.string.paper_4x6, 288, 432, new Rect(6, 12, 282, 420), "104");
		paperSizeParameter.addValue(paperSize);
		paperSize = new PaperSize(context, "4x12in", R.string.paper_4x12, 288, 864, new Rect(6, 12, 282, 852), "104");
		paperSizeParameter.addValue(paperSize);
		// Sorting comes before choosing the default, so the 3x4in size is still the default and
		// selected value whatever order it ends up in.
		paperSizeParameter.sortValues();
		paperSizeParameter.setDefaultValue(defaultPaperSize);
		try {
			paperSizeParameter.setSelectedValue(defaultPaperSize, false);
		}
		catch (Exception e) {
			PrinterManager.reportError(e);
		}
		applyParameters(paperSizeParameter);
		
		ChoiceParameter printoutMode = new ChoiceParameter(context, "printoutmode", R.string.parameter_printoutmode, false);
		printoutMode.addValue(new KeyValueParameter(context, "normal", R.string.printoutmode_normal, "203x203", ""));
				
        // set default mode
		for (ParameterValue mode : printoutMode.getValuesList()) {
			// Only one mode is added, so this lookup always matches "normal" and makes it both
			// default and selected.
			if (mode.getId().equals("normal")) {
				printoutMode.setDefaultValue(mode);
				try {
					printoutMode.setSelectedValue(mode, false);
				}
				catch (Exception e) {
					PrinterManager.reportError(e);
				}
			}
			
		}
        
        applyParameters(printoutMode);
        
    }

	@Override
	public boolean checkPrintAllowed(Vector<PrintPage> pages, int copies, PrintProgressListener printProgressListener) {
		// The base check decides whether printing may go ahead; when it refuses, nothing is sent
		// and the listener is never started.
		PrintResult printResult = super.checkPrintAllowed(pages, copies, printProgressListener) ? PrintResult.OK : null;
		if (printResult == null) return false;
		printResult = PrintResult.OK;

		printProgressListener.onStart();
		Bitmap bitmap = null;
		int pagesPrinted = 0;
		try {
			// find the largest band height for which the buffers can be allocated
			int dpiX = getParameters().getHorizontalDpi();
			int dpiY = getParameters().getVerticalDpi();
			int maxBandHeight;
			// Point values become device pixels by multiplying by dpi and dividing by 72; at 203
			// dpi on 4x6in, left margin is 6*203/72 = 16, width 812-32 = 780, top margin 12*203/72
			// = 33 and height 1218-66 = 1152.
			int marginLeft = getParameters().getPrintArea().left * dpiX / 72;
			int marginRight = (getParameters().getWidth() - getParameters().getPrintArea().right) * dpiX / 72;
			int marginTop = getParameters().getPrintArea().top * dpiY / 72;
			int marginBottom = (getParameters().getHeight() - getParameters().getPrintArea().bottom) * dpiY / 72;
			int width = getParameters().getWidth() * dpiX / 72 - marginLeft - marginRight;
			int height = getParameters().getHeight() * dpiY / 72 - marginTop - marginBottom;
			
			maxBandHeight = 1024;
			boolean trimmed = false;
			// 128 pixel rows of a chunk followed by one row of diffusion errors
			int[] pixels = null;
			
			// Tries band heights of 1024, 512 and so on, down to 8, and stops at the first height
			// for which the band bitmap, the pixel buffer, a 64 KiB array and a 1024x256 probe
			// bitmap all allocate; that test bitmap is only a memory probe and is recycled before
			// the first band is rendered.
			while (maxBandHeight > 4) {
				MemoryManager.collectGarbage();
				try {
					marginLeft = getParameters().getPrintArea().left * dpiX / 72;
					marginRight = (getParameters().getWidth() - getParameters().getPrintArea().right) * dpiX / 72;
					marginTop = getParameters().getPrintArea().top * dpiY / 72;
					marginBottom = (getParameters().getHeight() - getParameters().getPrintArea().bottom) * dpiY / 72;
					width = getParameters().getWidth() * dpiX / 72 - marginLeft - marginRight;
					height = getParameters().getHeight() * dpiY / 72 - marginTop - marginBottom;

					// The band bitmap must stay under 16 MiB: 780 * 4 * 1024 = 3,194,880 bytes
					// passes.
					if ((width * 4 * maxBandHeight) < 1024 * 1024 * 16) {
						bitmap = Bitmap.createBitmap(width, maxBandHeight, Bitmap.Config.ARGB_8888);
						if (bitmap != null) {
							// test if the pixel buffer and a raw band buffer can be allocated
							pixels = new int[width * 129];
							if (new byte[65536] != null) {
								Bitmap probe = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
								if (probe != null) {
									probe.recycle();
									break;
								}
							}
						}
					}
				} catch (OutOfMemoryError e) {
					// Freeing a half-built bitmap lets the next, smaller attempt reuse that
					// memory.
					if (bitmap != null) {
						bitmap.recycle();
						bitmap = null;
					}
					else if (!trimmed && maxBandHeight < 256) {
						trimmed = true;
						MemoryManager.collectGarbage();
					}

					pixels = null;
				}

				maxBandHeight /= 2;
			}
			
			MemoryManager.collectGarbage();
			// No band height fitted, so the job ends with an out-of-memory result before any data
			// is sent.
			if (bitmap == null) {
				printResult = PrintResult.PRINTING_ERROR;
				printResult.setDetail(Result.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}
			if (printResult == PrintResult.OK) {
				printProgressListener.onSending();
				// IPP transports get the driver version and vendor as credentials before the
				// stream opens.
				if (transport instanceof TransportIpp) {
					((TransportIpp) transport).setCredentials(driverVersion, driverVendor);
				}
				
				// The loop normally runs once and leaves through the break at its end; continue
				// re-sends the whole job only after an HTTP 426 reply, and setUpgraded(true)
				// limits that to one retry.
				for (OutputStream os = null; printResult == PrintResult.OK; os = null) {
					os = transport.openStream(false);
					try {
					// Sent once per opened stream, before any copy or page.
					os.write(new byte[]{0x1B, 0x40});
					os.flush();
					
					PaperSize paperSize = (PaperSize) getParameters().getPaper().getValue();
					// Copies are the outer loop, so each copy prints all pages in order.
					for (int i = 0; i < copies && !printProgressListener.isCancelled(); i++) {
						for (int j = 0; j < pages.size() && !printProgressListener.isCancelled(); j++) {
							// begin page data
							int bytesWidth = Integer.parseInt(paperSize.format);
							os.write(new byte[]{27, 76});
							// Width in dots is 8 * bytesWidth, sent low byte first; with "104"
							// that is 832 = 0x340, giving 0x40, 0x03, and height 1152 gives 0x80,
							// 0x04.
							os.write(new byte[]{27, 87, 0, 0, 0, 0, (byte) ((8 * bytesWidth) & 0x00FF), (byte) ((8 * bytesWidth) >> 8),(byte) (height & 0x00FF), (byte) (height >> 8), 24});
							os.flush();
							
							printProgressListener.onPageStart(j);
							PrintPage page = pages.elementAt(j);

							printProgressListener.onPageProgress(j, 0);
							for (int y = 0; y < height  && !printProgressListener.isCancelled(); ) {
								// The last band is clipped to what remains: with height 1152 and
								// 1024-row bands, the second band is 128 rows.
								int currentBandHeight = y + maxBandHeight > height ? height - y : maxBandHeight;
								if (bitmap != null) {
									bitmap.recycle();
									bitmap = null;

									MemoryManager.collectGarbage();
								}
								try {
									// Only the printable area is rendered, offset by the left and
									// top margins.
									bitmap = page.getBitmap(new Rect(marginLeft, y + marginTop, marginLeft + width, marginTop + y + currentBandHeight));
								} catch (OutOfMemoryError e) {
									MemoryManager.collectGarbage();
									// On failure the band height is halved and the same y is tried
									// again, since y is not advanced before continue.
									maxBandHeight /= 2;
									if (maxBandHeight < 4) {
										throw new Exception(context.getString(R.string.error_oom));
									}
									continue;
								}
								// Bands are split into chunks of at most 128 rows, the number of
								// pixel rows the buffer holds.
								for (int chunkTop = 0; chunkTop < currentBandHeight; chunkTop += 128) {
									int chunkHeight = chunkTop + 128 > currentBandHeight? currentBandHeight - chunkTop : 128;
									bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, chunkTop, bitmap.getWidth(), chunkHeight);
									int[] prevError = new int[3];
									// A fresh, zeroed array per chunk, so only black pixels need
									// their bits set.
									byte[] rawData = new byte[bytesWidth * chunkHeight];
									// error diffusion dithering to one bit per pixel
									for (int row = 0, rowOffset = 0; row < chunkHeight; ++row, rowOffset += width) {
										// Row 129 of the pixel buffer, after the 128 pixel rows,
										// holds the diffusion errors; getPixels fills at most 128
										// rows, so these errors carry over between chunks.
										int errorPreviousRow = width * 128;
										int errorPrevious = errorPreviousRow - 1;
										int errorNext = errorPreviousRow + 1;
										int value;
										// Columns beyond the raster width in dots are dropped, so
										// a wider bitmap cannot overrun a row of rawData.
										for (int column = 0; column < width && column < bytesWidth * 8; ++column) {
											value = pixels[rowOffset + column];
											// Luminance with weights 299, 587 and 114 out of 1000,
											// so white is 255000 and the threshold below sits at
											// mid grey.
											value = (299 * ((value >> 16) & 0x000000FF)) + (587 * ((value >> 8) & 0x0000000FF)) + (114 * (value & 0x000000FF));
											// The error-row entry at column-1 already holds this
											// row's left neighbour, while prevError[0] keeps the
											// previous row's value there; the weights 1, 5, 3 and
											// 7 sum to 16, the divisor applied next.
											int error = prevError[0] + 5 * pixels[errorPreviousRow];
											if (column + 1 < width) {
												error += 3 * pixels[errorNext];
											}

											if (column - 1 >= 0) {
												error += 7 * pixels[errorPrevious];
											}

											value += error / 16;
											value = (value < 0? 0 : (value > 255000? 255000 : value));
											if (value < 128000) {
												// Dark pixels set a bit, most significant bit first:
												// column 10 sets mask 0x20 in byte 1.
												rawData[bytesWidth * row + column / 8] |= (byte) (128 >> column % 8);
												pixels[rowOffset + column] = -16777216;
											} else {
												// A white pixel carries its shortfall from 255000
												// forward as a negative error; a black pixel carries
												// its whole value.
												value -= 255000;
												pixels[rowOffset + column] = -1;
											}

											prevError[0] = pixels[errorPreviousRow];
											pixels[errorPreviousRow] = value;
											++errorPreviousRow;
											++errorPrevious;
											++errorNext;
										}
									}
									
									// Chunk height (at most 128) and bytesWidth are each sent as
									// one byte, followed by exactly bytesWidth * chunkHeight
									// bytes.
									os.write(new byte[]{27, 88, 52, (byte) bytesWidth, (byte) chunkHeight});
									os.write(rawData, 0, bytesWidth * chunkHeight);
									os.write(new byte[]{27, 88, 50, (byte) chunkHeight});
									
									// Percent of the page done: after the second 128-row chunk of
									// a 1152-row page, 256*100/1152 = 22.
									printProgressListener.onPageProgress(j, (y + chunkTop + chunkHeight) * 100 / height);
								}
								y += currentBandHeight;
							}
							// end the page
							os.write(12);	// form feed
							os.write(new byte[]{27, 74, 80});	 // line feed
							os.flush();
							// Counts every page sent across all copies, as reported to onFinish.
							pagesPrinted++;
						}
					}
					
					} catch (Exception e2) {
						try {
							// These failures come before the try below, so its finally would not
							// close the transport; it is closed here and the exception goes on to
							// the outer handler.
							transport.close();
						} catch (Exception e1) {
						}
						throw e2;
					}
					try {
						// A non-null transport error turns the job into a transport failure
						// carrying that message.
						String error = transport.getError();
						if (error != null) {
							printResult = PrintResult.PRINTING_ERROR;
							Result detail = Result.ERROR_TRANSPORT;
							detail.setMessage(error);
							printResult.setDetail(detail);
						}
					} catch (Exception e) {
						String msg = e.getMessage();
						if (msg != null && msg.indexOf("HTTP error 426") > 0) {
							if (transport instanceof TransportIpp) {
								if (!((TransportIpp) transport).isUpgraded()) {
									// retry the job
									((TransportIpp) transport).setUpgraded(true);
									continue;
								}
							}
						}
						if (msg != null && msg.indexOf("HTTP error 401") > 0) {
							printResult = PrintResult.PRINTING_ERROR;
							Result detail = Result.ERROR_UNAUTHORIZED;
							detail.setMessage(e.getMessage());
							printResult.setDetail(detail);
							// This leaves the loop so the listener receives the error result.
							break;
						}
						// Any other failure goes to the outer handler, which sorts it by message
						// text.
						throw e;
					} finally {
						try {
							// Runs even on the 426 retry; a close failure overwrites the result
							// with an internal error.
							transport.close();
						} catch (Exception e1) {
							printResult = PrintResult.PRINTING_ERROR;
							Result detail = Result.ERROR_INTERNAL;
							detail.setMessage(e1.getMessage());
							printResult.setDetail(detail);
						}
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			printResult = PrintResult.PRINTING_ERROR;
			String reason = e.getMessage();
			Result detail = Result.ERROR_INTERNAL;
			// Connection failures are told apart from other errors only by their message text.
			if ((reason != null) && (reason.contains("failed to connect") || reason.contains("Connection timed out") || reason.contains("Host is down"))) {
				detail = Result.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			detail.setMessage(e.getMessage());
			printResult.setDetail(detail);
			PrinterManager.reportError(e);
		} finally {
			if (bitmap != null)
				bitmap.recycle();
		}
		// Cancellation overrides any other result, but once the base check passes the method still
		// returns true.
		if (printProgressListener.isCancelled()) 
			printResult = PrintResult.CANCEL;
		printProgressListener.onFinish(printResult, pages.size(), pagesPrinted);
		return true;

	}

}
