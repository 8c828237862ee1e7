/*
 * Drives a printer that takes a text command header followed by raw 1-bit raster rows. The
 * constructor registers paper sizes chosen from the model string and one printout mode, and
 * checkPrintAllowed reads them back through getParameters() when printing. Printing first probes
 * memory by allocating a band bitmap, shrinking the band until it fits. Then, for each copy and
 * page, it writes a header, renders the page band by band, dithers each band into packed bits in
 * chunks of up to 128 rows, and ends with blank feed rows and PRINT. The transport is opened once
 * per pass, and a whole pass is repeated after the IPP transport answers with an upgrade request.
 */
package com.torrofen.printservice.core.driver;

import com.torrofen.printservice.Result;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.ParameterValue;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.core.printerparameters.ChoiceParameter;
import com.torrofen.printservice.core.printerparameters.KeyValueParameter;
import com.torrofen.printservice.core.printerparameters.PaperSize;
import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.core.transport.TransportIpp;
import com.torrofen.printservice.log.MemoryManager;
import com.torrofen.printservice.R;

import java.io.OutputStream;
import java.util.Vector;

public class PhotoPrinterDriver extends PrinterDriver {

	public PhotoPrinterDriver(String name, String model, TransportBase transport, Context context) {

		super(name, model, transport, context);
		// Each PaperSize gives the sheet in points (1/72 in, so 216 x 288 is 3 x 4 in), a
		// printable Rect inset 6 points left and right and 12 top and bottom, and a format string
		// that checkPrintAllowed parses as the bytes per raster row, e.g. "72" for 576 dots.
		ChoiceParameter paperParameter = new ChoiceParameter(context, "paper", R.string.parameter_paper, true);
		// Substrings of the model restrict the paper list. The default is 2x3in for
		// 2x3-only models and 3x4in otherwise.
		boolean paper3x4only = model.contains("XT4131A") || model.contains("HDM322A");
		boolean paper2x3only = model.contains("HDT312A") || model.contains("HDT322");
		
		PaperSize paper3x4in = null;
		PaperSize paper2x3in = null;
		
		// Models matching the 3x4 test get only 3x4in, models matching the 2x3 test get only
		// 2x3in, and all others get all five sizes.
		if (paper3x4only) {
			paper3x4in = new PaperSize(context, "3x4in", R.string.paper_3x4, 216, 288, new Rect(6, 12, 210, 276), "72");
			paperParameter.addValue(paper3x4in);
		} else if (paper2x3only) {
			paper2x3in = new PaperSize(context, "2x3in", R.string.paper_2x3, 144, 216, new Rect(6, 12, 138, 204), "48");
			paperParameter.addValue(paper2x3in);
		} else {
			paper2x3in = new PaperSize(context, "2x3in", R.string.paper_2x3, 144, 216, new Rect(6, 12, 138, 204), "48");
			paperParameter.addValue(paper2x3in);
			paper3x4in = new PaperSize(context, "3x4in", R.string.paper_3x4, 216, 288, new Rect(6, 12, 210, 276), "72");
			paperParameter.addValue(paper3x4in);

			// The three 4in-wide sizes share format "104", that is 832 dots per row.
			paperParameter.addValue(new PaperSize(context, "4x6in", R.string.paper_4x6, 288, 432, new Rect(6, 12, 282, 420), "104"));
			paperParameter.addValue(new PaperSize(context, "4x9in", R.string.paper_4x9, 288, 648, new Rect(6, 12, 282, 636), "104"));
			paperParameter.addValue(new PaperSize(context, "4x12in", R.string.paper_4x12, 288, 864, new Rect(6, 12, 282, 852), "104"));
		}

		paperParameter.sortValues();
		PaperSize paperDefault = paper2x3only ? paper2x3in : paper3x4in;
		paperParameter.setDefaultValue(paperDefault);
		// A failure to select the default is only reported, and construction continues.
		try {
			paperParameter.setSelectedValue(paperDefault, false);
		} catch (Exception e) {
			PrinterManager.reportError(e);
		}
		
		applyParameters(paperParameter);
		
		ChoiceParameter printoutModeParameter = new ChoiceParameter(context, "printoutmode", R.string.parameter_printoutmode, false);
		
		// The only mode is "normal" with value "203x200"; checkPrintAllowed compares the mode
		// value with "203x203" to choose the resolution and the feed length.
		printoutModeParameter.addValue(new KeyValueParameter(context, "normal", R.string.printoutmode_normal, "203x200", ""));
		
		// Finds the "normal" entry by id and makes it both the default and the selected value.
		for (ParameterValue value : printoutModeParameter.getValuesList()) {
			if (value.getId().equals("normal")) {
				printoutModeParameter.setDefaultValue(value);
				try {
					printoutModeParameter.setSelectedValue(value, false);
				} catch (Exception e) {
					PrinterManager.reportError(e);
				}
			}
		}
		
		applyParameters(printoutModeParameter);
	}

	@Override
	public boolean checkPrintAllowed(Vector<PrintPage> pages, int copies,
			PrintProgressListener listener) {
		// If the base class rejects the job, false is returned before the listener is started.
		if (!super.checkPrintAllowed(pages, copies, listener)) {
			return false;
		}
		
		PrintResult result = PrintResult.OK;
		listener.onStart();
		Bitmap bmp = null;
		int pagesOk = 0;
		boolean transportOpen = false;
		
		try {
			boolean trimmed = false;
			// Band height in pixel rows. It is halved until the allocation below succeeds, and
			// halved again later if rendering a band runs out of memory.
			int bandHeight = 1024;
			int[] pixels = null;
			
			int printableAreaRight = getParameters().getWidth();
			int printableAreaBottom = getParameters().getHeight();
			int dpiX = getParameters().getHorizontalDpi();
			int dpiY = getParameters().getVerticalDpi();

			// Margins are converted from points to device dots by dpi/72 with integer truncation;
			// at 203 dpi the 6-point left margin becomes 6*203/72 = 16 dots.
			int paddingX = getParameters().getPrintArea().left * dpiX / 72;
			int paddingWidth = (printableAreaRight - getParameters().getPrintArea().right) * dpiX / 72;
			int paddingY = getParameters().getPrintArea().top * dpiY / 72;
			int paddingHeight = (printableAreaBottom - getParameters().getPrintArea().bottom) * dpiY / 72;

			int printAreaWidth = printableAreaRight * dpiX / 72 - paddingX - paddingWidth;
			int printAreaHeight = printableAreaBottom * dpiY / 72 - paddingY - paddingHeight;
			
			// Halve the band height until a band bitmap plus some spare memory can be allocated
			while (bandHeight > 4) {
				// Geometry is recomputed on every attempt. A successful attempt breaks out before
				// the halving, so bandHeight keeps the size that fit. The bitmap left in bmp only
				// proves the memory exists, since the band loop recycles it before rendering.
				try {
					MemoryManager.collectGarbage();
					
					printableAreaRight = getParameters().getWidth();
					printableAreaBottom = getParameters().getHeight();
					dpiX = getParameters().getHorizontalDpi();
					dpiY = getParameters().getVerticalDpi();

					paddingX = getParameters().getPrintArea().left * dpiX / 72;
					paddingWidth = (printableAreaRight - getParameters().getPrintArea().right) * dpiX / 72;
					paddingY = getParameters().getPrintArea().top * dpiY / 72;
					paddingHeight = (printableAreaBottom - getParameters().getPrintArea().bottom) * dpiY / 72;

					printAreaWidth = printableAreaRight * dpiX / 72 - paddingX - paddingWidth;
					printAreaHeight = printableAreaBottom * dpiY / 72 - paddingY - paddingHeight;
					
					// 16777216 bytes is 16 MiB. ARGB_8888 uses 4 bytes per pixel, so a 577-dot
					// band of 1024 rows needs 577*4*1024 = 2363392 bytes and passes.
					if (printAreaWidth * 4 * bandHeight < 16777216) {
						bmp = Bitmap.createBitmap(printAreaWidth, bandHeight, Bitmap.Config.ARGB_8888);
						if (bmp != null) {
							// Sized for 128 pixel rows plus one error row, as the dithering needs.
							// The 64 KiB array and the 1024x256 probe bitmap only test for spare
							// memory and are dropped at once.
							pixels = new int[printAreaWidth * 129];
							byte[] reserve = new byte[65536];
							if (reserve != null) {
								Bitmap probe = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
								if (probe != null) {
									probe.recycle();
									break;
								}
							}
						}
					}
				} catch (OutOfMemoryError e) {
					// A band bitmap that was obtained is freed so the halved attempt starts clean;
					// otherwise a single extra garbage collection is forced once the band is below
					// 256 rows.
					if (bmp != null) {
						bmp.recycle();
						bmp = null;
					} else {
						if (!trimmed && bandHeight < 256) {
							trimmed = true;
							MemoryManager.collectGarbage();
						}
					}
					pixels = null;
				}
				bandHeight /= 2;
			}
			MemoryManager.collectGarbage();
			// bmp is still null when every size from 1024 down to 8 rows failed or exceeded the
			// limit, which is reported as a page too large for memory.
			if (bmp == null) {
				result = PrintResult.PRINTING_ERROR;
				result.setDetail(Result.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}
			
			if (result == PrintResult.OK) {
				listener.onSending();

				// IPP transports receive the driver version and vendor before any stream is
				// opened.
				if (transport instanceof TransportIpp) {
					((TransportIpp) transport).setCredentials(driverVersion, driverVendor);
				}
				
				// The whole job is sent again if the printer requests a secure connection
				while (result == PrintResult.OK) {
					OutputStream os = transport.openStream(false);
					transportOpen = true;
					// pagesOk restarts at zero on each pass, so a resent job is not counted twice.
					pagesOk = 0;
					PaperSize paperSize = ((PaperSize) getParameters().getPaper().getValue());
					KeyValueParameter printoutmode = (KeyValueParameter) getParameters().getParameter("printoutmode").getValue();
					for (int copiesDone = 0; copiesDone < copies && !listener.isCancelled(); copiesDone++) {
						for (int pageCounter = 0; pageCounter < pages.size() && !listener.isCancelled(); pageCounter++) {
							
							int rowBytes = Integer.parseInt(paperSize.format);
							// Only a mode value of exactly "203x203" selects 40 feed rows and the
							// "200 200" header; any other value selects 60 rows and "300 300".
							int feedRows = ("203x203".equals(printoutmode.value)) ? 40 : 60;
							
							// With printAreaHeight 800 and 60 feed rows, the header reads "! 0 300
							// 300 860 1".
							String command = "! 0 " + (("203x203".equals(printoutmode.value)) ? "200 200" : "300 300") + " " + (printAreaHeight + feedRows) + " 1\r\n";
							os.write(command.getBytes());
							command = "NO-PACE\r\n";
							os.write(command.getBytes());
							
							// The declared height must equal the rows written after it:
							// printAreaHeight dithered rows plus feedRows zero rows.
							command = "CG " + rowBytes + " " + (printAreaHeight + feedRows) + " 0 0 ";
							os.write(command.getBytes());
							
							listener.onPageStart(pageCounter);
							PrintPage page = pages.elementAt(pageCounter);
							listener.onPageProgress(pageCounter, 0);

							int bandTop = 0;
							
							while (bandTop < printAreaHeight && !listener.isCancelled()) {
								// Bands cover at most bandHeight rows and the last one is shorter;
								// 800 rows with bands of 512 gives 512 and then 288.
								int bandRows = printAreaHeight - bandTop;
								if (bandRows > bandHeight) {
									bandRows = bandHeight;
								}
								// The previous band, or the probe bitmap on the first band, is
								// freed first, so only one band bitmap is held at a time.
								if (bmp != null) {
									bmp.recycle();
									bmp = null;
									MemoryManager.collectGarbage();
								}
								
								try {
									// The page is asked for the band's rectangle in device dots,
									// offset by the left and top padding.
									bmp = page.getBitmap(new Rect(paddingX, paddingY + bandTop, paddingX + printAreaWidth, paddingY + bandTop + bandRows));
								} catch (OutOfMemoryError e) {
									MemoryManager.collectGarbage();
									// Halve the band and retry the same rows; bandTop is not
									// advanced.
									bandHeight = bandHeight / 2;
									// Below 4 rows the error becomes an Exception, which the outer
									// handler reports with the out-of-memory message.
									if (bandHeight < 4) {
										throw new Exception(context.getString(R.string.error_oom));
									}
									continue;
								}
							
								int chunkTop = 0;
								while (chunkTop < bandRows) {
									// Chunks are capped at 128 rows to fit the pixels buffer; a
									// 288-row band is read as 128, 128 and 32 rows.
									int height = 128;
									if ((chunkTop + height) > bandRows) {
										height = bandRows - chunkTop;
									}

									// Rows land at the start of pixels with the bitmap width as
									// stride, so chunk row r starts at r * printAreaWidth, as
									// rowStart assumes.
									bmp.getPixels(pixels, 0, bmp.getWidth(), 0, chunkTop, bmp.getWidth(), height);
									// Only prevError[0] is used, and it restarts at zero for each
									// chunk.
									int[] prevError = new int[3];
									// pixels holds up to 128 pixel rows followed by one error
									// row. That is why it is sized printAreaWidth * 129 and why
									// chunks are at most 128 rows. The error row is never cleared,
									// so it carries across chunks and bands.
									int errorRow = printAreaWidth * 128;
									int rowStart = 0;
									
									// Error diffusion dithering to 1 bit per pixel; the row after the pixels holds the errors
									for (int line = 0; line < height; line++) {
										// A fresh zeroed row leaves unset bits white, and each row
										// is written as soon as it is dithered.
										byte[] lineBytes = new byte[rowBytes];
										int currOffs = errorRow;
										int currOffsMinus1 = errorRow - 1;
										int currOffsPlus1 = errorRow + 1;
										// Columns past rowBytes * 8 are dropped so each row is
										// exactly rowBytes bytes. For example, 3x4in at 203 dpi
										// gives 216*203/72 = 609 dots minus two 16-dot margins =
										// 577 columns, one more than 72 * 8 = 576.
										for (int c = 0; c < printAreaWidth && c < (rowBytes * 8); c++) {
											int currPx = pixels[rowStart + c];
											
											// Luminance is scaled by 1000 to stay in integers, so
											// gray runs from 0 for black to 255000 for white.
											int gray = (currPx >> 16 & 0xff) * 299 + (currPx >> 8 & 0xff) * 587 + (currPx & 0xff) * 114; 
											// Floyd–Steinberg weights summing to 16. The error row
											// still holds the previous row's errors at c (weight
											// 5) and c+1 (weight 3). c-1 was already overwritten
											// with this row's left neighbour (weight 7), and
											// prevError[0] keeps the previous row's c-1 value (weight
											// 1).
											int value = prevError[0] + pixels[currOffs] * 5;

											if ((c + 1) < printAreaWidth) {
												value += pixels[currOffsPlus1] * 3;
											}
											
											if ((c - 1) >= 0) {
												value += pixels[currOffsMinus1] * 7;
											}
											
											// Integer division truncates toward zero. On a uniform
											// gray of 128000 with a zero error row, column 0 stays
											// at 128000, is not below the threshold, prints white
											// and stores -127000. Column 1 then adds -127000*7/16
											// = -55562, giving 72438, which prints black and
											// stores +72438.
											value = value / 16;
											value += gray;										

											if (value < 0) {
												value = 0;
											}

											if (value > 255000) {
												value = 255000;
											}

											// Darker than half scale sets a bit, most significant
											// bit first, so column 9 sets 0x40 of byte 1. The
											// stored error is the value minus 0 for black or minus
											// 255000 for white.
											if (value < 128000) {
												lineBytes[(c / 8)] |= 1 << (7 - (c % 8));
											} else {
												value -= 255000;
											}
											
											// The previous row's error at c is saved for the next
											// column's weight-1 term before this row's error
											// overwrites it.
											prevError[0] = pixels[currOffs];
											pixels[currOffs] = value;
											
											currOffs++;
											currOffsPlus1++;
											currOffsMinus1++;
										}
										
										os.write(lineBytes);
										rowStart += printAreaWidth;
									}

									chunkTop += height;
									// Progress is the share of print-area rows done; 416 of 800
									// rows reports 52.
									listener.onPageProgress(pageCounter, (bandTop + chunkTop)*100/printAreaHeight);
									if (chunkTop >= bandRows) {
										break;
									}
								} // while printed
								bandTop += chunkTop;
							} // while print area
							
							// The feed rows are all zero and print blank, making up the rest of
							// the height declared in the header before PRINT.
							byte[] emptyLine = new byte[rowBytes];
							for (int line = 0; line < feedRows; line++) {
								os.write(emptyLine);
							}
							command = "\r\n";
							os.write(command.getBytes());
							command = "PRINT\r\n";
							os.write(command.getBytes());
							os.flush();
							pagesOk++;
						} // for pages
					} // for copies

					boolean switchedToSecure = false;
					try {
						// Errors are checked only after the whole pass is written; a non-null
						// message marks the job as a transport error.
						String transportError = transport.getError();
						if (transportError != null) {
							result = PrintResult.PRINTING_ERROR;
							Result error = Result.ERROR_TRANSPORT;
							error.setMessage(transportError);
							result.setDetail(error);
						}
					} catch (Exception ex) {
						try {
							String message = ex.getMessage();
							// An HTTP 426 message on an IPP transport not yet upgraded triggers
							// setUpgraded(true) and another pass; once the transport is upgraded,
							// a further 426 is no longer matched here.
							if (message != null && message.indexOf("HTTP error 426") > 0
									&& transport instanceof TransportIpp
									&& !((TransportIpp) transport).isUpgraded()) {
								((TransportIpp) transport).setUpgraded(true);
								switchedToSecure = true;
							} else {
								// Any message other than HTTP 401 is rethrown; a 401 becomes an
								// unauthorized result.
								if (message == null || message.indexOf("HTTP error 401") <= 0) {
									throw ex;
								}
								PrintResult unauthorizedResult = PrintResult.PRINTING_ERROR;
								Result error = Result.ERROR_UNAUTHORIZED;
								error.setMessage(ex.getMessage());
								unauthorizedResult.setDetail(error);
								result = unauthorizedResult;
							}
						} catch (Throwable t) {
							// The transport is closed before the rethrow, and transportOpen is
							// cleared so the outer handler does not close it again.
							try {
								transport.close();
							} catch (Exception closeEx) {
								PrintResult closeResult = PrintResult.PRINTING_ERROR;
								Result error = Result.ERROR_INTERNAL;
								error.setMessage(closeEx.getMessage());
								closeResult.setDetail(error);
							}
							transportOpen = false;
							throw t;
						}
						// Outside the upgrade case, the transport is closed, the listener is
						// finished here and false is returned, skipping the final onFinish.
						if (!switchedToSecure) {
							try {
								transport.close();
							} catch (Exception closeEx) {
								PrintResult closeResult = PrintResult.PRINTING_ERROR;
								Result error = Result.ERROR_INTERNAL;
								error.setMessage(closeEx.getMessage());
								closeResult.setDetail(error);
							}
							listener.onFinish(listener.isCancelled() ? PrintResult.CANCEL : result, pages.size(), pagesOk);
							return false;
						}
					}
					
					// A failing close after a clean pass turns the result into an internal error,
					// which also ends the resend loop.
					try {
						transport.close();
					} catch (Exception ex) {
						result = PrintResult.PRINTING_ERROR;
						Result error = Result.ERROR_INTERNAL;
						error.setMessage(ex.getMessage());
						result.setDetail(error);
					}
					transportOpen = false;
					// After an upgrade, result is still OK, so the loop reopens the stream through
					// the upgraded transport.
					if (!switchedToSecure) {
						break;
					}
				}
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
			result = PrintResult.PRINTING_ERROR;

			String message = ex.getMessage();
			Result error = Result.ERROR_INTERNAL;
			// Connection failures are recognised by substrings of the exception message and
			// reported as the printer being unreachable; anything else stays an internal error.
			if (message != null && (message.contains("failed to connect") || 
			        message.contains("Connection timed out") || 
			        message.contains("Host is down"))) {
				error = Result.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}

			error.setMessage(ex.getMessage());
			result.setDetail(error);

			PrinterManager.reportError(ex);
			if (transportOpen) {
				try {
					transport.close();
				} catch (Exception closeEx) {
					PrinterManager.reportError(closeEx);
				}
			}
		} finally {
			// Frees whichever band bitmap is still held, on success and on failure.
			if (bmp != null) {
				bmp.recycle();
			}
		}
		// A cancelled job is reported as CANCEL whatever result was reached. true is returned even
		// when printing failed, with the failure passed to the listener.
		listener.onFinish(listener.isCancelled() ? PrintResult.CANCEL : result, pages.size(), pagesOk);
		return true;
	}

}
