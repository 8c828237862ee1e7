/*
 * Drives a thermal label printer. The constructor registers the paper sizes and one printout mode,
 * setDriverOption stretches the custom roll sizes to a reported page shape, and checkPrintAllowed
 * renders each page in horizontal bands, dithers them to one bit per dot and streams the rows over
 * the transport. checkPrintAllowed first finds a band height whose bitmap fits in memory, then
 * opens one stream per attempt and writes every copy of every page to it. Failures become a
 * PrintResult detail passed to the listener's onFinish; the method returns false only when the
 * parent check fails or a transport exception reports HTTP error 401.
 */
package com.torrofen.printservice.core.driver;

import com.torrofen.printservice.Result;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.ParameterValue;
import com.torrofen.printservice.PrinterManager;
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

public class ThermalPrinterDriver extends PrinterDriver {

	/**
	 * Each paper value carries a width, a height, a printable rectangle and, as its last argument,
	 * the number of bytes sent per printed line, which checkPrintAllowed reads with
	 * Integer.parseInt.
	 */
	public ThermalPrinterDriver(String address, String model, TransportBase transport, Context context) {
		super(address, model, transport, context);

		// paper parameters
		ChoiceParameter parameter = new ChoiceParameter(context, "paper", R.string.parameter_paper, true);

		// Sizes and printable areas are in points. The custom rolls start with the same sizes as
		// the fixed ones, and setDriverOption later rewrites their height.
		PaperSize paperSize = new PaperSize(context, "2x3in", R.string.paper_2x3, 162, 216, new Rect(10, 9, 152, 208), "48");
		parameter.addValue(paperSize);
		paperSize = new PaperSize(context, "3x6in", R.string.paper_3x6, 226, 432, new Rect(11, 9, 215, 424), "72");
		parameter.addValue(paperSize);
		PaperSize defaultPaperSize = new PaperSize(context, "4x6in", R.string.paper_4x6, 318, 432, new Rect(12, 9, 306, 424), "104");
		parameter.addValue(defaultPaperSize);
		paperSize = new PaperSize(context, "custom_roll_2_inch", R.string.paper_roll_custom_2_inch, 162, 216, new Rect(10, 9, 152, 208), "48");
		parameter.addValue(paperSize);
		paperSize = new PaperSize(context, "custom_roll_3_inch", R.string.paper_roll_custom_3_inch, 226, 432, new Rect(11, 9, 215, 424), "72");
		parameter.addValue(paperSize);
		paperSize = new PaperSize(context, "custom_roll_4_inch", R.string.paper_roll_custom_4_inch, 318, 432, new Rect(12, 9, 306, 424), "104");
		parameter.addValue(paperSize);

		parameter.sortValues();

		// The 4x6 size is both the default and the selected value. A failure to select it is
		// reported, not thrown, so construction still completes.
		parameter.setDefaultValue(defaultPaperSize);
		try {
			parameter.setSelectedValue(defaultPaperSize, false);
		} catch (Exception e) {
			PrinterManager.reportError(e);
		}

		applyParameters(parameter);

		// printout mode parameters
		parameter = new ChoiceParameter(context, "printoutmode", R.string.parameter_printoutmode, false);

		KeyValueParameter printoutMode = new KeyValueParameter(context, "normal", R.string.printoutmode_normal, "203x203", "");
		parameter.addValue(printoutMode);

		// The value is found by its id, so only the "normal" entry becomes default and selected;
		// as the only value, it is the one just added.
		for (ParameterValue pv : parameter.getValuesList()) {
			if (pv.getId().equals("normal")) {
				parameter.setDefaultValue(pv);
				try {
					parameter.setSelectedValue(pv, false);
				} catch (Exception e) {
					PrinterManager.reportError(e);
				}
			}
		}

		applyParameters(parameter);
	}

	@Override
	public void setDriverOption(int actualWidth, int actualHeight, int dpi) {
		// Pixels at dpi are converted to points (1/72 in). Example: 800x1600 at 200 dpi reports
		// width 288 and height 576.
		int reportedWidth = actualWidth * 72 / dpi;
		int reportedHeight = actualHeight * 72 / dpi;

		// Only the three custom rolls change: their width stays and their height follows the
		// reported aspect ratio, with the printable area ending 9 points above the bottom.
		// Example: the 3-inch roll (width 226) with 288x576 reported gets height 226*576/288 = 452
		// and area.bottom 443. dpi and the reported width must be non-zero, or the integer
		// division throws ArithmeticException.
		for (ParameterValue parameterValue : getParameters().getParameter("paper").getValuesList()) {
			if ((parameterValue.getId().equals("custom_roll_2_inch"))
					|| (parameterValue.getId().equals("custom_roll_3_inch"))
					|| (parameterValue.getId().equals("custom_roll_4_inch"))) {
				((PaperSize) parameterValue).height = ((PaperSize) parameterValue).width * reportedHeight / reportedWidth;
				((PaperSize) parameterValue).area.bottom = ((PaperSize) parameterValue).height - 9;
			}
		}
	}

	@Override
	public boolean checkPrintAllowed(Vector<PrintPage> pages, int copies, PrintProgressListener listener) {
		if (!super.checkPrintAllowed(pages, copies, listener)) return false;

		// printResult stays OK unless a step fails. jobsCommitted counts pages fully written and
		// flushed in the current attempt and is passed to onFinish.
		PrintResult printResult = PrintResult.OK;
		listener.onStart();

		Bitmap bitmap = null;
		int jobsCommitted = 0;
		boolean streamOpen = false;

		try {
			// parameters
			int dpiX = getParameters().getHorizontalDpi();
			int dpiY = getParameters().getVerticalDpi();
			// Print-area edges are converted from points to dots with integer division. Example:
			// 4x6 at 203 dpi gives x0 = 12*203/72 = 33, marginRight = 33 and width = 896 - 33 - 33
			// = 830 dots; height works out to 1218 - 25 - 22 = 1171 rows.
			int x = getParameters().getPrintArea().left * dpiX / 72;
			int x0 = x;
			int marginRight = (getParameters().getWidth() - getParameters().getPrintArea().right) * dpiX / 72;
			int y = getParameters().getPrintArea().top * dpiY / 72;
			int y0 = y;
			int marginBottom = (getParameters().getHeight() - getParameters().getPrintArea().bottom) * dpiY / 72;
			int width = getParameters().getWidth() * dpiX / 72 - x0 - marginRight;
			int height = getParameters().getHeight() * dpiY / 72 - y0 - marginBottom;

			int bandHeight = 1024;
			int pixels[] = null;
			boolean oomWarning = false;
			// bandHeight is halved from 1024 until a width x bandHeight ARGB bitmap (4 bytes per
			// pixel) fits under 16 MiB and a spare 64 KiB buffer and a 1024x256 probe bitmap can
			// also be allocated. On success the loop breaks before halving, so bandHeight keeps the height
			// that worked.
			while (bandHeight > 4) {
				try {
					// prepare for allocation
					MemoryManager.collectGarbage();
					// recalculate parameters
					x = getParameters().getPrintArea().left * dpiX / 72;
					x0 = x;
					marginRight = (getParameters().getWidth() - getParameters().getPrintArea().right) * dpiX / 72;
					y = getParameters().getPrintArea().top * dpiY / 72;
					y0 = y;
					marginBottom = (getParameters().getHeight() - getParameters().getPrintArea().bottom) * dpiY / 72;
					width = getParameters().getWidth() * dpiX / 72 - x0 - marginRight;
					height = getParameters().getHeight() * dpiY / 72 - y0 - marginBottom;
					// try to allocate bitmap

					if (width * 4 * bandHeight < 0x1000000) {
						bitmap = Bitmap.createBitmap(width, bandHeight, Bitmap.Config.ARGB_8888);
						if (bitmap != null) {
							// pixels is allocated once here and reused for every band and page.
							pixels = new int[width * 129];
							byte[] buffer = new byte[16 * 4096];
							if (buffer != null) {
								Bitmap probe = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
								if (probe != null) {
									probe.recycle();
									break;
								}
							}
						}
					}
				} catch (OutOfMemoryError e) {
					// If the band bitmap was allocated but a later allocation failed, the bitmap
					// is freed before a smaller band is tried. Otherwise, below 256 rows, one
					// extra garbage collection is run.
					if (bitmap != null) {
						bitmap.recycle();
						bitmap = null;
					} else if (!oomWarning && bandHeight < 256) {
						oomWarning = true;
						MemoryManager.collectGarbage();
					}
					pixels = null;
				}
				bandHeight /= 2;
			}

			MemoryManager.collectGarbage();

			// The sizing loop tries band heights from 1024 down to 8. If none fits, no bitmap
			// remains and the job fails without opening the stream.
			if (bitmap == null) {
				printResult = PrintResult.PRINTING_ERROR;
				printResult.setDetail(Result.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}

			if (printResult == PrintResult.OK) {
				listener.onSending();

				// The loop body runs once per attempt. The break at its end stops it, so it
				// repeats only for the secure-connection retry.
				while (printResult == PrintResult.OK) {
					jobsCommitted = 0;
					OutputStream os = transport.openStream(false);
					streamOpen = true;
					os.write(new byte[] { 27, 64 });

					for (int copy = 0; (copy < copies) && !listener.isCancelled(); copy++) {
						for (int pageIndex = 0; pageIndex < pages.size() && !listener.isCancelled(); pageIndex++) {
							listener.onPageStart(pageIndex);
							PrintPage printPage = pages.elementAt(pageIndex);
							// bytesPerLine comes from the selected paper's format string. Example:
							// 104 for 4x6 gives 832 dots, so an 830-dot line is limited by width.
							int bytesPerLine = Integer.parseInt(((PaperSize) getParameters().getParameter("paper").getSelectedValue()).format);

							os.write(new byte[] { 27, 66 });

							listener.onPageProgress(pageIndex, 0);
							int bandTop = 0;
							while ((bandTop < height) && !listener.isCancelled()) {
								// The last band takes the remainder. Example: height 1171 with
								// bandHeight 1024 gives bands of 1024 and 147 rows.
								int bandRows = height - bandTop > bandHeight ? bandHeight : height - bandTop;

								// The previous band is freed before the next is rendered, so at
								// most one band bitmap is held. On the first band, this frees the
								// bitmap from the sizing loop, which only proved that memory was
								// available.
								if (bitmap != null) {
									bitmap.recycle();
									bitmap = null;
									MemoryManager.collectGarbage();
								}
								try {
									bitmap = printPage.getBitmap(new Rect(x0, y0 + bandTop, x0 + width, y0 + bandTop + bandRows));
								} catch (OutOfMemoryError e) {
									MemoryManager.collectGarbage();
									// The same bandTop is retried with half the band height. The job is
									// abandoned below 4 rows.
									bandHeight /= 2;
									if (bandHeight < 4) throw new Exception(context.getString(R.string.error_oom));
									continue;
								}

								int stripTop = 0;

								while (stripTop < bandRows) {
									// Strips are at most 128 rows, matching the 128 rows that
									// pixels holds before its error row.
									int stripRows = 128;
									if (stripTop + stripRows > bandRows) stripRows = bandRows - stripTop;
									bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, stripTop, bitmap.getWidth(), stripRows);
									// prevError is reset for each strip, while the error row in
									// pixels carries over between strips, bands and pages.
									int prevError[] = new int[3];
									// the row after the strip keeps the diffused error of the previous line
									int errorRow = width * 128;
									for (int i = 0, h = 0; h < stripRows; i += width, h++) {
										byte[] buffer = new byte[bytesPerLine];
										// Floyd–Steinberg error diffusion. pixels holds up to 128
										// strip rows followed by one error row, which is why it is
										// sized width * 129. Before it is overwritten, pixels[rx]
										// is the previous line's error at ix (weight 5),
										// pixels[bx] is the previous line's error at ix + 1
										// (weight 3), pixels[tx] is this line's error at ix - 1
										// (weight 7), and prevError[0] is the previous line's error at
										// ix - 1 (weight 1). The weights add up to 16. The loop
										// also stops at bytesPerLine * 8 dots so buffer is never
										// overrun.
										for (int rx = errorRow, tx = errorRow - 1, bx = errorRow + 1, ix = 0; (ix < width) && (ix < (bytesPerLine * 8)); rx++, tx++, bx++, ix++) {
											int gray = pixels[i + ix];
											// Luminance is scaled by 1000 (299 + 587 + 114 =
											// 1000), so white is 255000 and the 128000 threshold
											// is mid-gray.
											gray = (((gray >> 16) & 0xFF) * 299) + (((gray >> 8) & 0xFF) * 587) + (((gray) & 0xFF) * 114);
											int diffused = prevError[0] + pixels[rx] * 5;
											if (ix + 1 < width) diffused += pixels[bx] * 3;
											if (ix - 1 >= 0) diffused += pixels[tx] * 7;
											gray += diffused / 16;
											if (gray < 0) gray = 0;
											if (gray > 255000) gray = 255000;
											// A dark dot sets its bit, most significant bit first,
											// and leaves gray as its error; a white dot leaves
											// gray - 255000. Example: mid-gray 128 gives 128000,
											// prints white and passes on -127000.
											if (gray < 128000) {
												buffer[ix / 8] |= (1 << (7 - (ix % 8)));
											} else {
												gray -= 255000;
											}
											prevError[0] = pixels[rx];
											pixels[rx] = gray;
										}
										// Each line goes out as one leading byte followed by
										// bytesPerLine bytes. Dots past width stay zero.
										os.write(0x55);
										os.write(buffer);
									}
									stripTop += stripRows;
									listener.onPageProgress(pageIndex, (bandTop + stripTop) * 100 / height);
								}
								bandTop += bandRows;
							}
							// After the last band, the page ends with a fixed byte sequence and a
							// flush, and only then is it counted as committed.
							os.write(0x41);
							os.write(0x28);
							os.write(new byte[] { 0x1b, 69 });
							os.flush();
							jobsCommitted++;
						}
					}

					// The transport error is checked once, after all copies are written. getError
					// itself may throw, which the catch below handles.
					try {
						String transportError = transport.getError();
						if (transportError != null) {
							printResult = PrintResult.PRINTING_ERROR;
							Result error = Result.ERROR_TRANSPORT;
							error.setMessage(transportError);
							printResult.setDetail(error);
						}
					} catch (Exception transportException) {
						String message = transportException.getMessage();
						// An HTTP 426 from an IPP transport that is not yet upgraded switches it
						// to a secure connection and re-sends the whole job. The finally block
						// still closes the transport before the loop repeats.
						if (message != null && message.indexOf("HTTP error 426") > 0 && transport instanceof TransportIpp
								&& !((TransportIpp) transport).isUpgraded()) {
							// retry over a secure connection
							((TransportIpp) transport).setUpgraded(true);
							continue;
						}
						// Any exception without HTTP 401 goes to the outer catch. A 401 ends the
						// job as unauthorized, calls onFinish here and returns false.
						if (message == null || message.indexOf("HTTP error 401") <= 0) {
							throw transportException;
						}
						printResult = PrintResult.PRINTING_ERROR;
						Result error = Result.ERROR_UNAUTHORIZED;
						error.setMessage(transportException.getMessage());
						printResult.setDetail(error);
						listener.onFinish(listener.isCancelled() ? PrintResult.CANCEL : printResult, pages.size(), jobsCommitted);
						return false;
					} finally {
						// streamOpen is cleared before closing, so the outer finally does not
						// close the transport again. A close failure turns the result into an
						// internal error.
						streamOpen = false;
						try {
							transport.close();
						} catch (Exception closeException) {
							printResult = PrintResult.PRINTING_ERROR;
							Result error = Result.ERROR_INTERNAL;
							error.setMessage(closeException.getMessage());
							printResult.setDetail(error);
						}
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			printResult = PrintResult.PRINTING_ERROR;
			String message = e.getMessage();
			Result error = Result.ERROR_INTERNAL;
			if (message != null) {
				// Connection-failure messages map to an unreachable-printer error; any other
				// exception is reported as internal.
				if (message.contains("failed to connect") || message.contains("Connection timed out") || message.contains("Host is down")) {
					error = Result.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
				}
			}
			error.setMessage(e.getMessage());
			printResult.setDetail(error);
			PrinterManager.reportError(e);
		} finally {
			// streamOpen is still true only if an exception escaped after the stream opened and
			// before the inner finally ran.
			if (streamOpen) {
				try {
					transport.close();
				} catch (Exception closeException) {
					PrinterManager.reportError(closeException);
				}
			}
			if (bitmap != null) bitmap.recycle();
			bitmap = null;
		}
		// A cancelled job is reported as CANCEL whatever the result was, and the method still
		// returns true.
		listener.onFinish(listener.isCancelled() ? PrintResult.CANCEL : printResult, pages.size(), jobsCommitted);
		return true;
	}
}
