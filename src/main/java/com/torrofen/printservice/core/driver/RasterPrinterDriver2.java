/*
 * Drives a bidirectional USB raster printer. The constructor registers letter and legal paper
 * choices and one normal printout mode. checkPrintAllowed renders each page in horizontal bands,
 * turns each pixel into one bit and packs every row into an 864-byte command. Those commands are
 * written to the transport stream, pausing after each according to how much black it holds. The
 * listener hears onSending, onStart, per-page progress and finally onFinish. Memory, transport and
 * HTTP failures are turned into PrintResult details, and the transport is closed and the bitmap
 * recycled before onFinish.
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
import com.torrofen.printservice.core.transport.TransportUsbBidi;
import com.torrofen.printservice.log.MemoryManager;
import com.torrofen.printservice.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class RasterPrinterDriver2 extends PrinterDriver {

	public RasterPrinterDriver2(String name, String model, TransportBase transport, Context context) {
		super(name, model, transport, context);
		ChoiceParameter parameter = new ChoiceParameter(context, "paper", R.string.parameter_paper, true);
		PaperSize paperSize;
		// Paper sizes are in points (72 per inch), because checkPrintAllowed divides by 72 to get
		// pixels; the Rect is the printable area, here the whole sheet.
		paperSize = new PaperSize(context, "letter", R.string.paper_letter, 622, 792, new Rect(0, 0, 622, 792), "1700x2200");
		parameter.addValue(paperSize);
		parameter.addValue(new PaperSize(context, "legal", R.string.paper_legal, 622, 1008, new Rect(0, 0, 622, 1008), "1700x2800"));
		parameter.setDefaultValue(paperSize);
		try {
			// A failure here is reported rather than thrown, so construction still completes with
			// letter as the default.
			parameter.setSelectedValue(paperSize, false);
		} catch (Exception e) {
			PrinterManager.reportError(e);
		}
		parameter.sortValues();
		applyParameters(parameter);

		parameter = new ChoiceParameter(context, "printoutmode", R.string.parameter_printoutmode, false);
		KeyValueParameter normalMode = new KeyValueParameter(context, "normal", R.string.printoutmode_normal, "200x200", "");
		parameter.addValue(normalMode);
		parameter.setDefaultValue(normalMode);
		try {
			parameter.setSelectedValue(normalMode, false);
		} catch (Exception e) {
			PrinterManager.reportError(e);
		}
		applyParameters(parameter);
	}

	@Override
	public boolean checkPrintAllowed(Vector<PrintPage> pages, int copies, PrintProgressListener listener) {
		// Only a rejection by the base class returns false; later failures still return true and
		// reach the caller through listener.onFinish.
		if (!super.checkPrintAllowed(pages, copies, listener)) return false;

		PrintResult result = PrintResult.OK;

		listener.onSending();

		Bitmap bitmap = null;
		int width = 0;
		int height = 0;
		int pageLeft = 0;
		int pageTop = 0;
		int pagesSuccessfullyPrinted = 0;

		int bandHeight;
		boolean streamOpen = false;

		int dpiWidth;
		int dpiHeight;
		try {
			dpiWidth = getParameters().getHorizontalDpi();
			dpiHeight = getParameters().getVerticalDpi();
			// Both resolutions are halved together so the aspect ratio is kept, for example
			// 1200x2400 becomes 600x1200 and then 300x600.
			while (dpiWidth > 600 || dpiHeight > 600) {
				dpiWidth /= 2;
				dpiHeight /= 2;
			}

			// halve the band height until a band bitmap and some spare memory can be allocated
			bandHeight = 1024;
			boolean trimmed = false;
			while (bandHeight > 4) {
				try {
					MemoryManager.collectGarbage();
					// printable area in device pixels
					pageLeft = getParameters().getPrintArea().left * dpiWidth / 72;
					int pageMarginRight = (getParameters().getWidth() - getParameters().getPrintArea().right) * dpiWidth / 72;
					pageTop = getParameters().getPrintArea().top * dpiHeight / 72;
					int pageMarginBottom = (getParameters().getHeight() - getParameters().getPrintArea().bottom) * dpiHeight / 72;
					// Printable width in pixels, for example letter at 200 dpi with no margins
					// gives 622*200/72 = 1727.
					width = getParameters().getWidth() * dpiWidth / 72 - pageLeft - pageMarginRight;
					height = getParameters().getHeight() * dpiHeight / 72 - pageTop - pageMarginBottom;
					// An ARGB band costs width*4*bandHeight bytes; a band over the fixed limit is
					// not attempted and the loop halves the height, while 1727*4*1024 bytes passes
					// at once.
					if (width * 4 * bandHeight < 47775744) {
						bitmap = Bitmap.createBitmap(width, bandHeight, Bitmap.Config.ARGB_8888);

						if (bitmap != null && new byte[256*256] != null) {
							// probe that memory is still left after the band bitmap
							Bitmap probe = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
							if (probe != null) {
								probe.recycle();
								// Success keeps this bitmap and bandHeight; any failure falls
								// through to the halving below.
								break;
							}
						}
					}
				} catch (OutOfMemoryError e) {
					// A band that was allocated before the probe failed is freed so the smaller
					// attempt starts clean; the extra collection below 256 rows runs at most once.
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

			MemoryManager.collectGarbage();
			// A null bitmap means no band height above 4 could be allocated.
			if (bitmap == null) {
				result = PrintResult.PRINTING_ERROR;
				result.setDetail(Result.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}
			if (result == PrintResult.OK)
				listener.onStart();
			// repeated only when the transport asks for a protocol upgrade
			while (result == PrintResult.OK) {

				// One printer row is 864 bytes, that is 1728 dots at 8 dots per byte.
				byte[] prnCommand = new byte[864];
				byte[] reply = new byte[6];
				OutputStream os;
				InputStream is;
				// streamOpen lets the outer catch close a stream that is still open if an
				// exception escapes.
				os = ((TransportUsbBidi) transport).openStream(false);
				streamOpen = true;
				is = ((TransportUsbBidi) transport).getInputStream();
				for (int copy = 0; copy < copies && !listener.isCancelled(); copy++) {
					for (int pageNum = 0; pageNum < pages.size() && !listener.isCancelled(); pageNum++) {
						listener.onPageStart(pageNum);
						PrintPage page = pages.elementAt(pageNum);
						// The band width matches the allocation test bitmap, which is the
						// printable width.
						int bitmapWidth = bitmap.getWidth();
						listener.onPageProgress(pageNum, 0);
						for (int y = 0; y < height && !listener.isCancelled();) {
							// The last band is clipped, so a height of 2200 with 1024-row bands
							// gives 1024, 1024 and 152.
							int bandRows = height - y > bandHeight ? bandHeight : height - y;
							int packedByte = 0;
							int buffIndex = 0;
							int bitIndex = 7;
							try {
								// The previous band is recycled first, so only one band bitmap is
								// held at a time.
								if (bitmap != null) {
									bitmap.recycle();
									bitmap = null;
									MemoryManager.collectGarbage();
								}
								bitmap = page.getBitmap(new Rect(pageLeft, pageTop + y, pageLeft + width, pageTop + y
										+ bandRows));
							} catch (OutOfMemoryError e) {
								// retry the same band with a smaller height
								MemoryManager.collectGarbage();
								// y is not advanced, so the same rows are rendered again at half
								// the height; once the height drops below 4 an out-of-memory error
								// is thrown.
								bandHeight /= 2;
								if (bandHeight < 4) {
									throw new Exception(context.getString(R.string.error_oom));
								}
								continue;
							}
							main: for (int bandY = 0; bandY < bandRows; bandY++) {
								if (listener.isCancelled()) break main;
								// pack dark pixels into bits, most significant bit first
								for (int x = 0; x < bitmapWidth && !listener.isCancelled(); x++) {
									int color = bitmap.getPixel(x, bandY);
									// The low byte is weighted 0.1, the middle byte 0.59 and the
									// high byte 0.3, so mid-grey 0x808080 gives 126.72, which is
									// below 128 and prints as a black dot.
									double brightness = 0.1 * (color & 0xff) + 0.59 * ((color & 0xff00) >> 8) + 0.3 * ((color & 0xff0000) >> 16);
									if (brightness < 128) {
										packedByte |= 1 << bitIndex;
									}
									// Bits fill from bit 7 down to bit 0, and then the finished
									// byte is stored.
									if (bitIndex > 0) {
										bitIndex--;
									} else {
										prnCommand[buffIndex] = (byte) packedByte;
										packedByte = 0;
										bitIndex = 7;
										buffIndex++;
									}
									if (buffIndex == 864) {
										os.write(prnCommand);
										int blackBits = 0;
										for (int j = 0; j < 864; j++) {
											blackBits += countBits(prnCommand[j] & 0xff);
										}
										// wait depending on the amount of black in the sent data
										Thread.sleep((blackBits + 50) != 0 ? blackBits * 100 / 864 : 100);
										buffIndex = 0;
									}
								}
								// pad each row to 1728 dots
								if (bitmapWidth < 1728) {
									for (int j = 0; j < 1728 - bitmapWidth; j++) {
										if (bitIndex > 0) {
											bitIndex--;
										} else {
											bitIndex = 7;
											prnCommand[buffIndex] = (byte) packedByte;
											packedByte = 0;
											buffIndex++;
										}
									}
								}
								// After a row completes, the command is sent and the code waits,
								// reads the 6-byte reply and pauses 100 ms before the next row.
								if (buffIndex == 864) {
									os.write(prnCommand);
									int blackBits = 0;
									for (int j = 0; j < 864; j++) {
										blackBits += countBits(prnCommand[j] & 0xff);
									}
									Thread.sleep((blackBits + 50) != 0 ? blackBits * 100 / 864 : 100);
									is.read(reply);
									Thread.sleep(100);
									buffIndex = 0;
								}

								// Progress is the share of page rows already packed, for example
								// row 1100 of 2200 is 50.
								listener.onPageProgress(pageNum, (y + bandY) * 100 / height);
							}
							y += bandRows;
						}
						pagesSuccessfullyPrinted++;
					}
				}
				os.flush();

				try {
					String error = transport.getError();
					if (error != null) {
						result = PrintResult.PRINTING_ERROR;
						Result detail = Result.ERROR_TRANSPORT;
						detail.setMessage(error);
						result.setDetail(detail);
					}
				} catch (Exception e) {
					String message = e.getMessage();
					// An HTTP 426 on an IPP transport that has not yet been upgraded marks it
					// upgraded, and continue restarts the outer loop so the whole job is sent
					// again.
					if (message != null && message.indexOf("HTTP error 426") > 0 && transport instanceof TransportIpp
							&& !((TransportIpp) transport).isUpgraded()) {
						((TransportIpp) transport).setUpgraded(true);
						continue;
					}
					// Anything other than HTTP 401 goes to the outer catch; a 401 becomes an
					// unauthorized result.
					if (message == null || message.indexOf("HTTP error 401") <= 0) {
						throw e;
					}
					result = PrintResult.PRINTING_ERROR;
					Result detail = Result.ERROR_UNAUTHORIZED;
					detail.setMessage(e.getMessage());
					result.setDetail(detail);
					// Leaves the loop so onFinish reports the error; the finally blocks still close the
					// transport and recycle the bitmap.
					break;
				} finally {
					streamOpen = false;
					try {
						// This runs on every exit from the check; a failing close replaces the
						// result with an internal error.
						transport.close();
					} catch (Exception e) {
						result = PrintResult.PRINTING_ERROR;
						Result detail = Result.ERROR_INTERNAL;
						detail.setMessage(e.getMessage());
						result.setDetail(detail);
					}
				}
				// Without this break the loop would resend the job, so only the 426 continue above
				// starts another pass.
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
			// The inner finally already clears streamOpen, so the transport is closed here only if
			// the exception came before it.
			if (streamOpen) {
				try {
					transport.close();
				} catch (Exception e2) {
					PrinterManager.reportError(e2);
				}
			}
			result = PrintResult.PRINTING_ERROR;
			String message = e.getMessage();
			Result detail = Result.ERROR_INTERNAL;
			// Connection failure messages are reported as an unreachable printer instead of an
			// internal error.
			if (message != null && (message.contains("failed to connect") || message.contains("Connection timed out") || message.contains("Host is down"))) {
				detail = Result.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			detail.setMessage(e.getMessage());
			result.setDetail(detail);
			PrinterManager.reportError(e);
		} finally {
			if (bitmap != null) bitmap.recycle();
		}

		// Cancellation takes priority over any computed result.
		listener.onFinish((listener.isCancelled()) ? PrintResult.CANCEL : result, pages.size(), pagesSuccessfullyPrinted);

		return true;
	}

	/**
	 * Counts the set bits by summing adjacent bit pairs, then nibbles, then bytes; for 0xB5
	 * (10110101) the steps give 80, then 101, then 50, then 5.
	 */
	private int countBits(int v) {
		v = v - ((v >> 1) & 0x55555555);
		v = (v & 0x33333333) + ((v >> 2) & 0x33333333);
		return ((v + (v >> 4) & 0xF0F0F0F) * 0x1010101) >> 24;
	}

}
