/*
 * Builds a printer driver whose paper, print-out mode and duplex choices come from the text after
 * the last "|" in the printer name, then prints by rendering each page in horizontal bands. Each
 * band's rows are compressed and written to the transport stream. The constructor fills the
 * parameter set that the print method later reads back for DPI, print area and the selected mode.
 * The print method allocates one band bitmap and byte buffer, reuses them for every page and copy,
 * and re-sends the whole job once if an IPP transport reports HTTP 426.
 */
package com.torrofen.printservice.core.driver;

import com.torrofen.printservice.Result;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.R;
import com.torrofen.printservice.core.printerparameters.ChoiceParameter;
import com.torrofen.printservice.core.printerparameters.KeyValueParameter;
import com.torrofen.printservice.core.printerparameters.PaperSize;
import com.torrofen.printservice.core.printerparameters.StringParameter;
import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.core.transport.TransportIpp;
import com.torrofen.printservice.log.MemoryManager;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Vector;

public class PrinterDriver2 extends PrinterDriver {

	/**
	 * Each capability group is read the same way: find its key in the info text, take the text
	 * from two characters past that position up to the next comma (or the end), and split it on
	 * dashes.
	 */
	public PrinterDriver2(String name, String model, TransportBase transport, Context context) {
		super(name, model, transport, context);

		String info = name.substring(name.lastIndexOf("|") + 1);

		// US Letter and A4 are always offered, sized in points at 72 per inch, with a print area
		// covering the whole sheet.
		ChoiceParameter paper = new ChoiceParameter(context, "paper", R.string.parameter_paper, true);
		PaperSize usletter = new PaperSize(context, "letter", R.string.paper_letter, 612, 792, new Rect(0, 0, 612, 792), "");
		paper.addValue(usletter);
		PaperSize a4 = new PaperSize(context, "", R.string.paper_a4, 595, 842, new Rect(0, 0, 595, 842), "");
		paper.addValue(a4);
		int papersIndex = info.indexOf("");
		if (papersIndex >= 0) {
			int valuesIndex = info.indexOf(",", papersIndex);
			String values;
			if (valuesIndex < 0) {
				values = info.substring(papersIndex + 2);
			} else {
				values = info.substring(papersIndex + 2, valuesIndex);
			}
			// Only the code "10" among the listed paper codes adds the 4x6 inch photo size; the
			// loop stops at the first match, so a repeated code adds it once.
			String paperCodes[] = values.split("-");
			for (int i = 0; i < paperCodes.length; i++) {
				if ("10".equals(paperCodes[i])) {
					paper.addValue(new PaperSize(context, "photo", R.string.paper_photo, 288, 432, new Rect(0, 0, 288, 432), ""));
					break;
				}
			}
		}
		paper.sortValues();
		// The default is chosen between A4 and Letter only, so photo paper is never the default; a
		// failure to select it is reported without stopping construction.
		PaperSize select = selectDefaultPaper(a4, usletter);
		paper.setDefaultValue(select);
		try {
			paper.setSelectedValue(select, false);
		} catch (Exception e) {
			PrinterManager.reportError(e);
		}
		applyParameters(paper);

		// Without a resolution group, normal stays 300 and draft becomes 150, while high stays -1,
		// so no high mode can be offered.
		int draft = -1;
		int normal = 300;
		int high = -1;

		boolean haveDraft = false;
		boolean haveHigh = false;
		int resolutionsIndex = info.indexOf("");

		if (resolutionsIndex >= 0) {

			int valuesIndex = info.indexOf(",", resolutionsIndex);
			String values;
			if (valuesIndex < 0) {
				values = info.substring(resolutionsIndex + 2);
			} else {
				values = info.substring(resolutionsIndex + 2, valuesIndex);
			}

			// A field that fails to parse is left as 0 in the array instead of aborting.
			String[] resolutionFields = values.split("-");
			int[] resolutions = new int[resolutionFields.length];
			for (int i = 0; i < resolutionFields.length; i++) {
				try {
					resolutions[i] = Integer.parseInt(resolutionFields[i]);
				} catch (NumberFormatException e) {
				}
			}

			// The XOR swap puts the two listed resolutions in ascending order, so "600-300"
			// becomes [300, 600].
			if (resolutions.length > 1 && resolutions[1] < resolutions[0]) {
				resolutions[0] = resolutions[0] ^ resolutions[1];
				resolutions[1] = resolutions[0] ^ resolutions[1];
				resolutions[0] = resolutions[0] ^ resolutions[1];
			}

			// A lowest resolution above 400 is halved for normal and kept for high, so "720" gives
			// normal 360 and high 720; otherwise "300-600" gives normal 300 and high 600.
			if (resolutions[0] > 400) {
				normal = resolutions[0] / 2;
				high = resolutions[0];

				draft = -1;
			} else {
				normal = resolutions[0];
				if (resolutions.length > 1) {
					high = resolutions[1];
				} else {
					high = -1;
				}
				draft = -1;
			}

		}

		// Draft is always derived as half of normal, and only when normal is at least 300: normal
		// 300 gives draft 150.
		if (draft == -1 && normal >= 300) {
			draft = normal / 2;
		}

		int modesIndex = info.indexOf("");
		if (modesIndex >= 0) {
			int valuesIndex = info.indexOf(",", modesIndex);
			String values;
			if (valuesIndex < 0) {
				values = info.substring(modesIndex + 2);
			} else {
				values = info.substring(modesIndex + 2, valuesIndex);
			}
			// The mode flags only test whether the digits 3 or 5 occur anywhere in the group's
			// text.
			if (values.indexOf("3") >= 0) {
				haveDraft = true;
			}
			if (values.indexOf("5") >= 0) {
				haveHigh = true;
			}
		}

		// The local value always holds the entry added most recently, and each colour variant is
		// added only when no gray variant was added before it.
		ChoiceParameter printoutmode = new ChoiceParameter(context, "printoutmode", R.string.parameter_printoutmode, false);
		KeyValueParameter value = null;

		if (haveDraft && draft != -1) {
			if (info.indexOf("") >= 0) {
				value = new KeyValueParameter(context, "Draft.Gray", R.string.draft_grayscale, draft + "" + draft, "");
				printoutmode.addValue(value);
			}
			if (value == null || info.indexOf("") >= 0) {
				value = new KeyValueParameter(context, "Draft", R.string.draft, draft + "" + draft, "");
				printoutmode.addValue(value);
			}
		}

		if (info.indexOf("") >= 0) {
			value = new KeyValueParameter(context, "Normal.Gray", R.string.normal_grayscale, normal + "" + normal, "");
			printoutmode.addValue(value);
		}
		if (value == null || info.indexOf("") >= 0) {
			value = new KeyValueParameter(context, "Normal", R.string.printoutmode_normal, normal + "" + normal, "");
			printoutmode.addValue(value);
		}
		// The default is fixed before the high entries are added, so the default is the last
		// normal entry and never a draft or high mode.
		printoutmode.setDefaultValue(value);
		try {
			printoutmode.setSelectedValue(value, false);
		} catch (Exception e) {
			PrinterManager.reportError(e);
		}

		if (haveHigh && high != -1) {
			if (info.indexOf("") >= 0) {
				value = new KeyValueParameter(context, "High.Gray", R.string.high_quality_grayscale, high + "" + high, "");
				printoutmode.addValue(value);
			}
			if (value == null || info.indexOf("") >= 0) {
				value = new KeyValueParameter(context, "High", R.string.high_quality, high + "" + high, "");
				printoutmode.addValue(value);
			}
		}
		applyParameters(printoutmode);

		ChoiceParameter duplexmode = new ChoiceParameter(context, "duplexmode", R.string.parameter_duplexmode, false);
		StringParameter duplexValue = new StringParameter(context, "None", R.string.duplexmode_off);
		duplexmode.addValue(duplexValue);
		duplexmode.setDefaultValue(duplexValue);
		try {
			duplexmode.setSelectedValue(duplexValue, false);
		} catch (Exception e) {
			PrinterManager.reportError(e);
		}

		// "None" is always present and is the default; double-sided printing is only added as an
		// extra choice.
		if (info.indexOf("") >= 0 || info.indexOf("") >= 0 || info.indexOf("") >= 0) {
			duplexValue = new StringParameter(context, "DuplexNoTumble", R.string.duplexmode_on);
			duplexmode.addValue(duplexValue);
		}
		applyParameters(duplexmode);

	}

	/**
	 * Despite its name, this method runs the whole print job and reports progress and the final
	 * outcome through the listener; it returns false only when the base check refuses.
	 */
	@Override
	public boolean checkPrintAllowed(Vector<PrintPage> pageList, int copies, PrintProgressListener listener) {

		if (!super.checkPrintAllowed(pageList, copies, listener)) return false;
		PrintResult result = PrintResult.OK;
		int sentPagesCount = 0;

		listener.onStart();

		Bitmap bitmap = null;
		int left = 0;
		int top = 0;
		int widthPixels = 0;
		int heightPixels = 0;
		byte[] data = null;

		// A driver without a name fails as unsupported with the model text as the message, and
		// nothing is sent.
		if (name == null) {
			result = PrintResult.PRINTING_ERROR;
			Result error = Result.ERROR_PRINTER_UNSUPPORTED;
			error.setMessage(model);
			result.setDetail(error);
		} else {
			try {

				int xdpi = getParameters().getHorizontalDpi();
				int ydpi = getParameters().getVerticalDpi();

				// Both axes are halved together until neither exceeds 600, so 1200x1200 becomes
				// 600x600 and the aspect ratio is kept.
				while (xdpi > 600 || ydpi > 600) {
					xdpi /= 2;
					ydpi /= 2;
				}
				// find a band height whose buffers fit in memory
				int height = 1024;
				int bufferRowBytes = 0;
				boolean memoryReleased = false;
				// Starting at 1024 rows and halving each pass, the search stops at the first band
				// whose bitmap, matching byte buffer and a further 1024x256 test bitmap can all be
				// allocated.
				while (height > 4) {
					MemoryManager.collectGarbage();
					try {
						// The print area is in points; the margins are converted to pixels and
						// removed from the sheet size to get the band width and page height.
						left = getParameters().getPrintArea().left * xdpi / 72;
						int right = (getParameters().getWidth() - getParameters().getPrintArea().right) * xdpi / 72;
						top = getParameters().getPrintArea().top * ydpi / 72;
						int bottom = (getParameters().getHeight() - getParameters().getPrintArea().bottom) * ydpi / 72;
						widthPixels = getParameters().getWidth() * xdpi / 72 - left - right;
						heightPixels = getParameters().getHeight() * ydpi / 72 - top - bottom;
						// Bands over 16 MiB of ARGB data are skipped: a 5100-pixel line fails at
						// 1024 rows (about 20.9 MB) and passes at 512 rows.
						if ((widthPixels * 4 * height) < 16 * 1024 * 1024) {
							bitmap = Bitmap.createBitmap(widthPixels, height, Bitmap.Config.ARGB_8888);
							if (bitmap != null) {
								bufferRowBytes = bitmap.getRowBytes();
								data = new byte[bufferRowBytes * height];
								// make sure some memory is still left for rendering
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
						// On allocation failure a held bitmap is freed first; once the band height
						// is below 256, garbage collection is forced once.
						if (bitmap != null) {
							bitmap.recycle();
							bitmap = null;
						} else if (!memoryReleased && height < 256) {
							memoryReleased = true;
							MemoryManager.collectGarbage();
						}
						data = null;
					}
					height /= 2;
				}

				MemoryManager.collectGarbage();

				if (bitmap == null) {
					result = PrintResult.PRINTING_ERROR;
					result.setDetail(Result.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
				}

				if (result == PrintResult.OK) {
					listener.onSending();
					if (transport instanceof TransportIpp) {
						((TransportIpp) transport).setCredentials(driverVersion, driverVendor);
					}
					// the whole job is sent again when the transport asks for an upgrade (HTTP 426)
					while (result == PrintResult.OK) {
						OutputStream os = transport.openStream(false);
						try {
						// The count includes every copy.
						int totalPageCount = pageList.size() * copies;
						os.write(new byte[]{});
						os.flush();
						for (int i = 0; i < copies && !listener.isCancelled(); i++) {
							for (int j = 0; j < pageList.size() && !listener.isCancelled(); j++) {
								listener.onPageStart(j);
								PrintPage page = pageList.elementAt(j);
								// The mode is read again for each page; a ".Gray" suffix sends one
								// byte per pixel instead of three.
								String modeId = ((KeyValueParameter) getParameters().getParameter("printoutmode").getSelectedValue()).getValue();
								boolean gray = modeId.endsWith(".Gray");
								int bpp = 4;
								if ("Draft".equals(modeId)) {
									bpp = 3;
								} else if ("High".equals(modeId)) {
									bpp = 5;
								}
								os.write(new byte[]{});
								os.flush();
								listener.onPageProgress(j, 0);
								int k = 0;
								// k is the first page row of the current band; the last band may
								// be shorter than the band height.
								while (k < heightPixels) {
									int h = heightPixels - k;
									if (h > height) h = height;
									if (bitmap != null) {
										bitmap.recycle();
										bitmap = null;
										MemoryManager.collectGarbage();
									}
									try {
										bitmap = page.getBitmap(new Rect(left, top + k, left + widthPixels, top + k + h));
									} catch (OutOfMemoryError e) {
										MemoryManager.collectGarbage();
										// When a band cannot be rendered, the band height is
										// halved, the buffer is reallocated, and the same rows are
										// tried again; below 4 rows the job fails.
										height /= 2;
										if (height < 4) {
											throw new Exception(context.getString(R.string.error_oom));
										} else {
											data = new byte[bufferRowBytes * height];
											continue;
										}
									}

									// The band's pixels are copied as four bytes each into the
									// shared buffer, where the row stride comes from the bitmap.
									bitmap.copyPixelsToBuffer(ByteBuffer.wrap(data));

									int width = bitmap.getWidth();

									int rowBytes = bitmap.getRowBytes();
									int row = 0;
									int skipLineCount = 0;
									// Each row sent starts with one byte counting the identical
									// rows dropped before it; the cap of 255 keeps the count in
									// one byte, and the comparison never crosses into the next
									// band.
									while (row < h) {
										// a line equal to the next one is not sent, only counted
										if (row + 1 < h && skipLineCount < 255) {
											boolean skip = true;
											int ofs1 = row * rowBytes;
											int ofs2 = (row + 1) * rowBytes;
											for (int xx = 0; xx < width * 4; xx++) {
												if (data[ofs1++] != data[ofs2++]) {
													skip = false;
													break;
												}
											}
											if (skip) {
												row++;
												skipLineCount++;
												continue;
											}
										}

										os.write(skipLineCount);

										int offset = row * rowBytes;
										int lineBufferPos = 0;

										// run-length encoding of the line: repeated pixels or literal pixels
										while (lineBufferPos < width) {
											// A run first grows while each pixel equals the
											// previous one; a run of one then switches to a
											// literal run that grows while pixels differ.
											int runLength = 0;
											boolean repeat = true;
											int nextOffset = offset;
											do {
												runLength++;
												lineBufferPos++;
												nextOffset += 4;
											} while (lineBufferPos < width && data[nextOffset] == data[nextOffset - 4] &&
													data[nextOffset + 1] == data[nextOffset - 3] &&
													data[nextOffset + 2] == data[nextOffset - 2] &&
													data[nextOffset + 3] == data[nextOffset - 1]);
											if (runLength == 1 && lineBufferPos < width) {
												repeat = false;
												do {
													runLength++;
													lineBufferPos++;
													nextOffset += 4;
												} while (lineBufferPos < width && data[nextOffset] != data[nextOffset - 4] &&
														data[nextOffset + 1] != data[nextOffset - 3] &&
														data[nextOffset + 2] != data[nextOffset - 2] &&
														data[nextOffset + 3] != data[nextOffset - 1]);
											}

											if (repeat) {
												// a white run up to the end of the line ends the line
												if (lineBufferPos == width && (data[offset] & 0xff) == 0xff && (data[offset + 1] & 0xff) == 0xff && (data[offset + 2] & 0xff) == 0xff) {
													// Byte 128 marks the end of a line whose remaining
													// pixels are all white, checked on the first three
													// bytes of the run's pixel.
													os.write(128);
													break;
												}
												if (gray) {
													// The weights 306, 601 and 117 add up to 1024, so
													// shifting by 10 gives a weighted average where
													// white 255 stays 255.
													data[offset] = (byte) (((306 * (data[offset] & 0xff) + 601 * (data[offset + 1] & 0xff) + 117 * (data[offset + 2] & 0xff))) >> 10);
												}
												// Repeat runs are sent as count-minus-one bytes 0 to
												// 127 followed by one pixel, so 300 equal pixels
												// become 127, 127 and 43.
												for (int k1 = 0; k1 < runLength / 128; k1++) {
													os.write(128 - 1);
													os.write(data, offset, gray ? 1 : 3);
												}
												int lastRun = runLength % 128;
												if (lastRun > 0) {
													os.write(lastRun - 1);
													os.write(data, offset, gray ? 1 : 3);
												}
											} else {
												// pack the pixels in place as gray or RGB bytes
												int src = offset;
												int dst = offset;
												while (src < nextOffset) {
													if (gray) {
														data[dst] = (byte) (((306 * (data[src] & 0xff) + 601 * (data[src + 1] & 0xff) + 117 * (data[src + 2] & 0xff))) >> 10);
														src += 4;
														dst++;
													} else {
														data[dst++] = data[src];
														data[dst++] = data[src + 1];
														data[dst++] = data[src + 2];
														src += 4;
													}
												}
												// Full literal blocks start with the byte 0x81
												// (written as -127) for 128 pixels; a shorter tail
												// of n pixels starts with -(n-1), or 0 for one
												// pixel, which keeps it apart from the end-of-line
												// byte 128.
												for (int k1 = 0; k1 < runLength / 128; k1++) {
													os.write(-128 + 1);
													os.write(data, offset + (gray ? 1 : 3) * (k1 * 128), 128 * (gray ? 1 : 3));
												}
												int lastRun = runLength % 128;
												if (lastRun > 0) {
													if (lastRun == 1) {
														os.write(0);
													} else {
														os.write(-(lastRun - 1));
													}
													os.write(data, dst - (gray ? 1 : 3) * lastRun, lastRun * (gray ? 1 : 3));
												}
											}
											offset = nextOffset;
										}
										row++;
										skipLineCount = 0;
									}
									k += h;
									// Progress is reported as the percentage of page rows sent so
									// far.
									listener.onPageProgress(j, 100 * k / heightPixels);
								}
								++sentPagesCount;
							}
						}
						listener.onSendingFinished();
						os.flush();
							// A transport error reported after the data was sent turns the result
							// into a printing error carrying that message.
							String transportError = transport.getError();
							if (transportError != null) {
								result = PrintResult.PRINTING_ERROR;
								Result error = Result.ERROR_TRANSPORT;
								error.setMessage(transportError);
								result.setDetail(error);
							}
						} catch (Exception e) {
							String message = e.getMessage();
							// Only the first 426 response on an IPP transport restarts the job,
							// with the sent-page count reset; after the upgrade flag is set, a
							// second 426 is rethrown.
							if (message != null && message.indexOf("HTTP error 426") > 0 && transport instanceof TransportIpp && !((TransportIpp) transport).isUpgraded()) {
								((TransportIpp) transport).setUpgraded(true);
								sentPagesCount = 0;
								continue;
							} else if (message != null && message.indexOf("HTTP error 401") > 0) {
								// An HTTP 401 ends the job as unauthorized without a retry.
								result = PrintResult.PRINTING_ERROR;
								Result error = Result.ERROR_UNAUTHORIZED;
								error.setMessage(e.getMessage());
								result.setDetail(error);
								break;
							} else {
								throw e;
							}
						} finally {
							// The transport is closed after every attempt, including one about to
							// retry, and a failure to close replaces the result with an internal
							// error.
							try {
								transport.close();
							} catch (Exception e1) {
								result = PrintResult.PRINTING_ERROR;
								Result error = Result.ERROR_INTERNAL;
								error.setMessage(e1.getMessage());
								result.setDetail(error);
							}
						}
						// Without this break the loop would send the job again; only the upgrade
						// branch continues it.
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = PrintResult.PRINTING_ERROR;
				String message = e.getMessage();
				Result error = Result.ERROR_INTERNAL;
				// Connection failures are recognised only by text in the exception message and
				// reported as an unreachable printer; any other exception is an internal error.
				if (message != null && (message.contains("failed to connect") || message.contains("Connection timed out") || message.contains("Host is down"))) {
					error = Result.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
				}
				error.setMessage(e.getMessage());
				result.setDetail(error);
				PrinterManager.reportError(e);
			} finally {
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
		}

		// A cancelled job is reported as cancelled whatever the result was, along with the number
		// of pages in the list and the number of pages sent.
		listener.onFinish(listener.isCancelled() ? PrintResult.CANCEL : result, pageList.size(), sentPagesCount);

		return true;
	}

}
