/*
 * Drives a printer by rasterizing each page into a band bitmap, dithering it to black and white
 * and streaming the result as byte commands over the driver's transport. The constructor registers
 * paper sizes and printout modes, and checkPrintAllowed hands off to printPages. printPages picks
 * a resolution, asks createBandBitmap for the largest band and dither buffer that memory allows,
 * then renders the pages band by band. Each band is converted in chunks of up to 128 rows and sent
 * as command groups of up to 16 rows. The bitmap and its int buffer are shared by all bands, pages
 * and copies, and the buffer's last row carries the diffused error from chunk to chunk.
 */
package com.torrofen.printservice.core.driver;

import com.torrofen.printservice.Result;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.util.Pair;

import com.torrofen.printservice.R;
import com.torrofen.printservice.ParameterValue;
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

import java.io.OutputStream;
import java.util.Vector;

public class PageRasterDriver extends PrinterDriver {
	
	public PageRasterDriver(String name, String model, TransportBase transport, Context context) {
		super(name, model, transport, context);
		
		ChoiceParameter parameterPaper = new ChoiceParameter(context, "paper", R.string.parameter_paper, true);
		
		// Sizes and print areas are given in 1/72-inch units, the scale createBandBitmap divides
		// by; the rectangle marks the printable region, so Letter keeps 18 units at the left and
		// right and 18 below its 774 bottom edge.
		PaperSize paperLetter = new PaperSize(context, "letter", R.string.paper_letter, 612, 792, new Rect(18, 36, 594, 774), "");
		parameterPaper.addValue(paperLetter);
		PaperSize paperA4 = new PaperSize(context, "a4", R.string.paper_a4, 595, 842, new Rect(18, 36, 577, 824), "");
		parameterPaper.addValue(paperA4);
		parameterPaper.addValue(new PaperSize(context, "photo", R.string.paper_photo, 288, 432, new Rect(18, 36, 270, 414), ""));
		parameterPaper.sortValues();
		
		PaperSize defaultPaper = selectDefaultPaper(paperA4, paperLetter);
		parameterPaper.setDefaultValue(defaultPaper);
		// A failure to select the default is reported but does not stop construction, and the
		// parameter is still applied.
		try {
			parameterPaper.setSelectedValue(defaultPaper, false);
		} catch (Exception e1) {
			PrinterManager.reportError(e1);
		}
		applyParameters(parameterPaper);
		
		ChoiceParameter parameterPrintoutMode = new ChoiceParameter(context, "printoutmode", R.string.parameter_printoutmode, false);
		parameterPrintoutMode.addValue(new KeyValueParameter(context, "draft", R.string.printoutmode_draft, "60x72", ""));
		parameterPrintoutMode.addValue(new KeyValueParameter(context, "normal", R.string.printoutmode_normal, "120x72", ""));
		parameterPrintoutMode.addValue(new KeyValueParameter(context, "high", R.string.printoutmode_high, "240x144", ""));
		// Only the normal mode becomes default and selected. The mode chosen here later picks the
		// graphics command byte and the row interleaving in printPages.
		for (ParameterValue value : parameterPrintoutMode.getValuesList()) {
			if (value.getId().equals("normal")) {
				parameterPrintoutMode.setDefaultValue(value);
				try {
					parameterPrintoutMode.setSelectedValue(value, false);
				} catch (Exception e) {
					PrinterManager.reportError(e);
				}
			}
		}
		applyParameters(parameterPrintoutMode);
	}
	
	@Override
	public boolean checkPrintAllowed(Vector<PrintPage> pages, int copies, PrintProgressListener listener) {
		// Printing runs on the calling thread once the base check passes, so true is returned only
		// after printPages has finished and reported through the listener.
		if (!super.checkPrintAllowed(pages, copies, listener)) return false;
		
		printPages(pages, copies, listener);
		return true;
	}

	public void printPages(Vector<PrintPage> pages, int copies, PrintProgressListener listener) {
		int printedPages = 0;
		PrintResult result = PrintResult.OK;
		listener.onStart();
		Bitmap bitmap = null;
		// A null model skips rendering entirely, and onFinish is still reached with zero printed
		// pages.
		if (model == null) {
			result = PrintResult.PRINTING_ERROR;
			Result printError = Result.ERROR_PRINTER_UNSUPPORTED;
			printError.setMessage(model);
			result.setDetail(printError);
		} else {
			try {
				int dpiX = getParameters().getHorizontalDpi();
				int dpiY = getParameters().getVerticalDpi();
				Pair<int[], Pair<Bitmap, int[]>> pair;
				// Loops only to lower the resolution: both axes are halved together until neither
				// exceeds 600, so 2400 by 1200 becomes 600 by 300 and keeps its ratio. Every other
				// path ends at the break at the bottom.
				while (true) {
					if (dpiX > 600 || dpiY > 600) {
						dpiX /= 2;
						dpiY /= 2;
						continue;
					}
					pair = createBandBitmap(dpiX, dpiY);
					int bandHeight = pair.first[0];
					int marginLeft = pair.first[1];
					int marginRight = pair.first[2];
					int marginBottom = pair.first[3];
					int marginTop = pair.first[4];
					int width = pair.first[5];
					int height = pair.first[6];
					bitmap = pair.second.first;
					int[] buffer = pair.second.second;
					MemoryManager.collectGarbage();
					// A null bitmap means no band height fitted in memory; the result stays an
					// error and the sending branch is skipped.
					if (bitmap == null) {
						result = PrintResult.PRINTING_ERROR;
						result.setDetail(Result.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
					}
					if (result == PrintResult.OK) {
						listener.onSending();
						if (transport instanceof TransportIpp) {
							((TransportIpp) transport).setCredentials(driverVersion, driverVendor);
						}
						// This loop repeats only when an HTTP 426 reply makes the transport ready.
						// Every pass reopens the stream and resends all copies from the start. It
						// exits through break r or a thrown exception.
						r: while (result == PrintResult.OK) {
							OutputStream os = transport.openStream(false);
							try {
							for (int i = 0; i < copies; i++) {
								if (listener.isCancelled()) break;
								for (int j = 0; j < pages.size(); j++) {
									if (listener.isCancelled()) break;
									
									KeyValueParameter parameterPrintoutMode = (KeyValueParameter) getParameters().getParameter("printoutmode").getSelectedValue();
									// The selected mode is read again for each page, and any id
									// other than draft or high keeps the normal byte.
									int graphicsMode = 0x4c;
									if ("draft".equals(parameterPrintoutMode.getId())) {
										graphicsMode = 0x4b;
									}
									if ("high".equals(parameterPrintoutMode.getId())) {
										graphicsMode = 0x5a;
									}
									
									// Each page starts with this fixed sequence; the second
									// sequence's last byte is 1 only in high mode.
									os.write(new byte[] { 0x1b, 0x40, 0x18 });
									os.write(new byte[] { 0x1b, 0x55, (byte) (graphicsMode == 0x5a ? 1 : 0) });
									os.flush();
									
									listener.onPageStart(j);
									Picture picture = pages.elementAt(j).getPicture();
									// Landscape pictures are rotated 270 degrees so their long
									// side runs down the page, and the translations shift the band
									// window along the rotated axis.
									boolean rotate = picture.getWidth() > picture.getHeight();
									
									int bitmapWidth = bitmap.getWidth();
									int paintY = 0;
									listener.onPageProgress(j, 0);
									// Each pass renders at most bandHeight rows, starting at
									// paintY, into the same bitmap. The band is cleared to white
									// first so content from the previous band does not remain.
									while (paintY < height) {
										Canvas canvas = new PictureCanvas(bitmap);
										if (rotate) {
											canvas.rotate(270, 0, 0);
											canvas.translate(-height, 0);
											canvas.translate(paintY, 0);
										} else {
											canvas.translate(0, -paintY);
										}
										int bandRows = height - paintY;
										if (bandRows > bandHeight) bandRows = bandHeight;
										int startY = 0;
										canvas.drawColor(0xffffffff);
										canvas.clipRect(rotate ? new Rect(height - paintY, 0, height - (paintY + bandRows), width) : new Rect(0, paintY, width, paintY + bandRows));
										// The destination rect extends past the bitmap by the
										// margins, so the picture is scaled to the whole paper and
										// the printable area lands at the bitmap origin. With
										// rotation, the top and bottom margins take the horizontal
										// role.
										canvas.drawPicture(picture, rotate ? new Rect(-marginTop, -marginLeft, height + marginBottom, width + marginRight) : new Rect(-marginLeft, -marginBottom, width + marginRight, height + marginTop));
										// Chunks are at most 128 rows because the buffer holds 128
										// rows of pixels plus one error row; a 300-row band is
										// converted as 128, 128 and 44 rows.
										while (startY < bandRows) {
											int chunkRows = 128;
											if (startY + 128 > bandRows) chunkRows = bandRows - startY;
											int pixel;
											int pixels;
											int pixelGrey;
											int error[] = new int[3];
											// Two halves of width bytes each, one for each
											// interleaved set of rows described below.
											byte[] lineBuffer = new byte[width * 2];
											bitmap.getPixels(buffer, 0, bitmapWidth, 0, startY, bitmapWidth, chunkRows);
											// error diffusion to black and white; the row after the band keeps the diffused error
											for (int fp = 0, y = 0; y < chunkRows; y++) {
												// The error row starts at offset 128*width, after
												// the pixel area. When column l is read, errorLeft
												// already holds this row's error for l-1, errorPos
												// and errorRight still hold the previous row's, and
												// error[0] keeps the previous row's value at l-1;
												// the weights 7, 5, 3 and 1 total 16.
												int errorPos = 128 * width;
												int errorLeft = errorPos - 1;
												int errorRight = errorPos + 1;
												int linePointer = 0;
												if (graphicsMode == 0x5a) {
													if (y % 2 == 1) {
														linePointer = width;
													}
												} else {
													if (y % 16 > 7) {
														linePointer = width;
													}
												}
												byte bit;
												if (graphicsMode == 0x5a) {
													// In high mode, rows y and y+1 share one bit, and
													// odd rows go to the second half of lineBuffer. For
													// example, rows 0 and 1 use bit 7 and rows 14 and 15
													// use bit 0. In other modes, rows 0..7 fill the
													// first half and rows 8..15 fill the second, with
													// row 0 as the most significant bit.
													bit = (byte) (1 << 7 - y % 16 / 2);
												} else {
													bit = (byte) (1 << 7 - y % 8);
												}
												for (int l = 0; l < width; l++, fp++) {
													pixel = (buffer[fp] >> 16) & 0xff;
													pixels = (buffer[fp] >> 8) & 0xff;
													pixelGrey = (buffer[fp]) & 0xff;
													// The weights 299, 587 and 114 sum to 1000, so a
													// grey level is scaled to 0..255000: pure white
													// gives 255000, and the threshold of 128000 sits
													// near the middle.
													pixel = pixel * 299 + pixels * 587 + pixelGrey * 114; 
													int diffusion = error[0] + buffer[errorPos] * 5;
													if (l + 1 < width) {
														diffusion += buffer[errorRight] * 3;
													}
													if (l - 1 >= 0) {
														diffusion += buffer[errorLeft] * 7;
													}
													pixel += diffusion / 16;
													if (pixel < 0) pixel = 0;
													if (pixel > 255000) pixel = 255000;
													// Dark pixels set their bit and pass on their own
													// level as a non-negative error. Light pixels store
													// their level minus 255000, so a pixel at 200000
													// passes on -55000.
													if (pixel < 128000) {
														lineBuffer[l + linePointer] |= bit;
														buffer[fp] = 0xff000000;
													} else {
														pixel -= 255000;
														buffer[fp] = 0xffffffff;
													}
													error[0] = buffer[errorPos];
													buffer[errorPos] = pixel; 
													errorPos++;
													errorLeft++;
													errorRight++;
												}
												// A group is flushed after 16 rows or at the end of
												// a chunk, so a last chunk whose row count is not a
												// multiple of 16 emits a short group.
												if (y % 16 == 15 || y == chunkRows - 1) {
													// Trailing zero bytes are trimmed from each half.
													// High mode sends each half with its own length, and
													// the other modes send both halves with the longer
													// length.
													if (graphicsMode == 0x5a) {
														int x = width;
														while (x > 0 && lineBuffer[x - 1] == 0) {
															x--;
														}
														int z = width;
														while (z > 0 && lineBuffer[z - 1 + width] == 0) {
															z--;
														}
														pixel = x;
														pixels = z;
													} else {
														int x = width;
														while (x > 0 && lineBuffer[x - 1] == 0) {
															x--;
														}
														int z = width;
														while (z > 0 && lineBuffer[z - 1 + width] == 0) {
															z--;
														}
														pixel = x > z ? x : z;
														pixels = pixel;
													}
													// Lengths go as low byte then high byte, so 931
													// columns are sent as 163 and 3, followed by the
													// data and byte 13. The feed value after each half
													// is 1 then 15 in high mode and 16 then 16
													// otherwise, so each group advances 16 or 32, the
													// same as the single feed of the blank branch.
													if (pixel > 0 || pixels > 0) {
														int ll;
														if (pixel > 0) {
															ll = (pixel % 256);
															os.write(new byte[]{0x1b, (byte) graphicsMode, (byte) ll, (byte) (pixel / 256)});
															os.write(lineBuffer, 0, pixel);
															os.write(13);
														}
														if (graphicsMode == 0x5a) {
															ll = (byte) (1 << 0);
														} else {
															ll = (byte) (2 << 3);
														}
														os.write(new byte[]{0x1b, 0x25, (byte) 57, (byte) ll, 10});
														if (pixels > 0) {
															ll = (pixels % 256);
															os.write(new byte[]{0x1b, (byte) graphicsMode, (byte) ll, (byte) (pixels / 256)});
															os.write(lineBuffer, width, pixels);
															os.write(13);
														}
														if (graphicsMode == 0x5a) {
															ll = 15;
														} else {
															ll = (byte) (2 << 3);
														}
														os.write(new byte[]{0x1b, 0x25, (byte) 57, (byte) ll, 10});
													} else {
														os.write(new byte[]{0x1b, 0x25, (byte) 57, (byte) ((graphicsMode == 0x5a) ? (1 << 4) : (2 << 4)), 10});
													}
													// Bits are OR'd into lineBuffer, so every group needs a
													// freshly zeroed buffer.
													lineBuffer = new byte[width * 2];
												}
											}
											startY += chunkRows;
											// Progress is a percentage of the page height: rows in
											// bands already drawn plus rows converted in this
											// band.
											listener.onPageProgress(j, (paintY + startY) * 100 / height);
										}
										paintY += bandRows;
									}
									// Each page ends with byte 12 and a flush. printedPages counts
									// finished pages across all copies, so two copies of three
									// pages give 6.
									os.write(12);
									os.flush();
									printedPages++;
								}
							}
							os.flush();
								// The transport can report a failure without throwing. It is
								// checked once after all copies, and any message turns the result
								// into a transport error.
								String message = transport.getError();
								if (message != null) {
									result = PrintResult.PRINTING_ERROR;
									Result printError = Result.ERROR_TRANSPORT;
									printError.setMessage(message);
									result.setDetail(printError);
								}
								break r;
							} catch (Exception e) {
								String message = e.getMessage();
								// An HTTP 426 reply is retried once: marking the transport
								// upgraded repeats the loop with a new stream and a reset page
								// count, and a second 426 falls through to the rethrow. indexOf
								// must be above 0, so a message that starts with the code does not
								// match.
								if (message != null && message.indexOf("HTTP error 426") > 0 && transport instanceof TransportIpp && !((TransportIpp) transport).isUpgraded()) {
									((TransportIpp) transport).setUpgraded(true);
									printedPages = 0;
								} else if (message != null && message.indexOf("HTTP error 401") > 0) {
									result = PrintResult.PRINTING_ERROR;
									Result printError = Result.ERROR_UNAUTHORIZED;
									printError.setMessage(e.getMessage());
									result.setDetail(printError);
									break r;
								} else {
									// Other failures leave the sending loop and reach the outer
									// handler, which records an internal or unreachable-network
									// error.
									throw e;
								}
							} finally {
								try {
									// The stream is closed on every pass. A close failure
									// overwrites the result, which also ends the loop after a 426
									// retry has been set up.
									os.close();
								} catch (Exception e) {
									result = PrintResult.PRINTING_ERROR;
									Result printError = Result.ERROR_INTERNAL;
									printError.setMessage(e.getMessage());
									result.setDetail(printError);
								}
							}
						}
					} else {
						printedPages = 0;
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = PrintResult.PRINTING_ERROR;
				String message = e.getMessage();
				Result printError = Result.ERROR_INTERNAL;
				// Connection failures are recognized by message text so the printer is reported as
				// unreachable rather than as an internal error.
				if (message != null && (message.contains("failed to connect") || message.contains("Connection timed out") || message.contains("Host is down"))) {
					printError = Result.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
				}
				printError.setMessage(e.getMessage());
				result.setDetail(printError);
				PrinterManager.reportError(e);
			} finally {
				// The band bitmap is recycled on every exit path, including exceptions thrown
				// while sending.
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
		}
		// Cancellation overrides any other result, and the counts report total pages and fully
		// written pages.
		listener.onFinish(listener.isCancelled() ? PrintResult.CANCEL : result, pages.size(), printedPages);
	}
	
	/**
	 * Finds the largest band bitmap that can be allocated for the page, together with the buffer used for dithering.
	 * @param dpiX horizontal resolution
	 * @param dpiY vertical resolution
	 * @return the band height, the margins and the page size in pixels, and the bitmap with the dithering buffer
	 */
	private Pair<int[], Pair<Bitmap, int[]>> createBandBitmap(int dpiX, int dpiY) {
		// Here we try to determine a size for bitmap that will be used to keep page on render stage.
		// We iterate bandHeight value starting with 1024 and divide it by 2 on each iteration. With every
		// value we try to allocate a new bitmap and the data buffer for dithering.
		// If the size is too big OutOfMemoryError will occur and a smaller value is tried.
		// On success we interrupt iterating. If no value down to 4 pixels succeeded, the returned bitmap is null.
		int bandHeight = 1024;
		int bitmapWidth = 0;
		int bitmapHeight = 0;
		int marginLeft = 0;
		int marginRight = 0;
		int marginBottom = 0;
		int marginTop = 0;
		Bitmap bitmap = null;
		int[] ditherBuffer = null;
		boolean trimmed = false;
		
		while (bandHeight > 4) {
			MemoryManager.collectGarbage();
			try {
				// Margins and page size are converted from 1/72-inch units to pixels with integer
				// division. A 595-wide page with print area 18..577 at 120 dpi gives margins of 30
				// and 30 and a width of 991 - 60 = 931.
				marginLeft = getParameters().getPrintArea().left * dpiX / 72;
				marginRight = (getParameters().getWidth() - getParameters().getPrintArea().right) * dpiX / 72;
				marginBottom = (getParameters().getHeight() - getParameters().getPrintArea().bottom) * dpiY / 72;
				marginTop = getParameters().getPrintArea().top * dpiY / 72;
				bitmapWidth = getParameters().getWidth() * dpiX / 72 - marginLeft - marginRight;
				bitmapHeight = getParameters().getHeight() * dpiY / 72 - marginBottom - marginTop;
				// At 4 bytes per pixel the band must stay under 16 MiB: 931 by 1024 needs 3813376
				// bytes and passes, while a width of 4200 fails at 1024, so it is only allocated
				// at 512 rows and below.
				if (bitmapWidth * 4 * bandHeight < 16777216) {
					// trying to allocate a bitmap
					bitmap = Bitmap.createBitmap(bitmapWidth, bandHeight, Bitmap.Config.ARGB_8888);
					if (bitmap != null) {
						// as the bitmap was created successfully trying to allocate other buffers used at printing.
						ditherBuffer = new int[bitmapWidth * 129];
						byte[] reserve = new byte[256 * 256];
						if (reserve != null) {
							Bitmap probe = Bitmap.createBitmap(256 * 4, 256, Bitmap.Config.ARGB_8888);
							if (probe != null) {
								probe.recycle();
								break;
							}
						}
					}
				}
			} catch (OutOfMemoryError e) {
				// On failure, an allocated band bitmap is freed before the height is halved.
				// Otherwise one extra collection is forced, only the first time this happens below
				// 256 rows.
				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				} else if (!trimmed && bandHeight < 256) {
					trimmed = true;
					MemoryManager.collectGarbage();
				}
			}
			bandHeight /= 2;
		}
		// On success bandHeight is the height that worked, since break skips the halving. If every
		// height failed, the bitmap is null.
		return Pair.create(new int[] { bandHeight, marginLeft, marginRight, marginBottom, marginTop, bitmapWidth, bitmapHeight }, Pair.create(bitmap, ditherBuffer));
	}

}
