/*
 * Drives a printer that takes 1-bit raster pages, either over a USB transport with a request and
 * status exchange or as a plain output stream. The constructor registers paper, printout-mode and
 * duplex choices. checkPrintAllowed reads the selected paper and DPI from getParameters() and
 * probes how tall a render band memory allows. For every copy and page it renders bands through
 * PrintPage.getBitmap, dithers them, compresses chunks of up to 128 lines and writes them to the
 * transport's stream. Progress, cancellation and the final PrintResult go through the
 * PrintProgressListener, and the transport is closed once sending ends, normally or by exception.
 */
package com.torrofen.printservice.core.driver;

import com.torrofen.printservice.Result;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.ParameterValue;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.core.printerparameters.ChoiceParameter;
import com.torrofen.printservice.core.printerparameters.KeyValueParameter;
import com.torrofen.printservice.core.printerparameters.PaperSize;
import com.torrofen.printservice.core.printerparameters.StringParameter;
import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.core.transport.UsbTransport;
import com.torrofen.printservice.log.MemoryManager;
import com.torrofen.printservice.R;
import com.torrofen.printservice.cups.RasterFile;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class RasterPrinterDriver extends PrinterDriver {

	/**
	 * Registers each choice parameter through applyParameters after giving it a default that is
	 * also marked selected; a failure to select is passed to PrinterManager.reportError instead of
	 * aborting construction.
	 */
	public RasterPrinterDriver(String name, String model, TransportBase transport, Context context) {
		super(name, model, transport, context);
		PaperSize letter;

		// paper
		ChoiceParameter paperParam = new ChoiceParameter(context, "paper", R.string.parameter_paper, true);
		// letter
		letter = new PaperSize(context, "letter", R.string.paper_letter, 612, 792, 
				new Rect(14, 14, 598, 778),
				"1,608");
		// Sizes are in page units that checkPrintAllowed scales by dpi/72. The last string is
		// split there into media type and line width in bytes, so "1,608" gives media 1 and 608
		// bytes, room for 4864 dots per line.
		paperParam.addValue(letter);
		// a4
		PaperSize a4 = new PaperSize(context, "", R.string.paper_a4,595, 841, new Rect(13, 14, 582, 827), "9,592");
		// For this entry the format splits into media 9 and 592 bytes per line.
		paperParam.addValue(a4);

		paperParam.sortValues();

		// Whichever size selectDefaultPaper returns becomes both the default and the current
		// selection; it is chosen by object, so the sorting above does not change which one it is.
		PaperSize defaultPaper = selectDefaultPaper(a4, letter);
		
		paperParam.setDefaultValue(defaultPaper);
		try {
			paperParam.setSelectedValue(defaultPaper, false);
		} catch (Exception e) {
			PrinterManager.reportError(e);
		}
		applyParameters(paperParam);

		// printout mode
		ChoiceParameter printoutMode = new ChoiceParameter(context, "printoutmode", R.string.parameter_printoutmode, false);
		String resolution = name.endsWith("")?"":"";
		// normal
		printoutMode.addValue(new KeyValueParameter(context, "normal", R.string.printoutmode_normal, resolution, ""));
		// The default is looked up by id in the value list, so it is whichever entry carries the
		// id "normal".
		for (ParameterValue value : printoutMode.getValuesList())
			if (value.getId().equals("normal")) {
				printoutMode.setDefaultValue(value);
				try {
					printoutMode.setSelectedValue(value, false);
				} catch (Exception e) {
					PrinterManager.reportError(e);
				}
			}
		applyParameters(printoutMode);

		// duplex mode
		ChoiceParameter duplexMode = new ChoiceParameter(context, "duplexmode", R.string.parameter_duplexmode, false);
		// none
		duplexMode.addValue(new StringParameter(context, "None", R.string.off));
		// Same lookup by id as above; "None" is the only duplex value offered.
		for (ParameterValue value : duplexMode.getValuesList())
			if (value.getId().equals("None")) {
				duplexMode.setDefaultValue(value);
				try {
					duplexMode.setSelectedValue(value, false);
				} catch (Exception e) {
					PrinterManager.reportError(e);
				}
			}
		applyParameters(duplexMode);
		
	}

	/**
	 * Runs the whole print job synchronously once the base check passes. From then on it returns
	 * true whenever it completes and reports the outcome only through
	 * printProgressListener.onFinish, with CANCEL replacing any other result if the listener was
	 * cancelled.
	 */
	@Override
	public boolean checkPrintAllowed(Vector<PrintPage> pages, int copies, PrintProgressListener printProgressListener) {
		if (!super.checkPrintAllowed(pages, copies, printProgressListener)) {
			return false;
		}

		PrintResult result = PrintResult.OK;
		printProgressListener.onStart();
		Bitmap bitmap = null;
		// Incremented once per page of every copy and passed to onFinish; 2 pages printed 3 times
		// give 6.
		int copiesCount = 0;

		try {
			// Margins and printable size in dots. For letter at 300 dpi: left = 14*300/72 = 58,
			// right = (612-598)*300/72 = 58, width = 2550-116 = 2434; top and bottom are also 58,
			// so height = 3300-116 = 3184.
			int hres = getParameters().getHorizontalDpi();
			int vres = getParameters().getVerticalDpi();
			int left = getParameters().getPrintArea().left * hres / 72;
			int right = (getParameters().getWidth() - getParameters().getPrintArea().right) * hres / 72;
			int top = getParameters().getPrintArea().top * vres / 72;
			int bottom = (getParameters().getHeight() - getParameters().getPrintArea().bottom) * vres / 72;
			int width = getParameters().getWidth() * hres / 72 - left - right;
			int height = getParameters().getHeight() * vres / 72 - top - bottom;

			byte[] bits = null;
			int[] pixels = null;

			boolean trimmed = false;
			// Finds the tallest band, starting at 1024 rows and halving, for which a band bitmap
			// and the pixel and output buffers fit and a further 64 KiB array and 1024x256 test
			// bitmap can still be allocated. The break leaves band_h at the height that worked. If
			// nothing above 4 rows works, bitmap stays null and the job fails with a page-size
			// out-of-memory detail.
			int band_h = 1024;
			while (band_h > 4) {
				// Heights whose ARGB band would reach 32 MiB are skipped without trying; width
				// 2434 passes at 1024 rows, since 2434*4*1024 is about 10 MB.
				MemoryManager.collectGarbage();
				// check for bitmap, pixels and bits
				if (width * 4 * band_h < 32 * 1024 * 1024) {
					try {
						bitmap = Bitmap.createBitmap(width, band_h, Bitmap.Config.ARGB_8888);
						if (bitmap != null) {
							// pixels holds width*132 ints, more than the width*128 that one
							// chunk's getPixels call copies; bits is the 128 KiB output buffer
							// reused for every chunk.
							pixels = new int[width * 33 * 4];
							bits = new byte[128 * 1024];
							byte[] reserve = new byte[1024 * 64];
							if (reserve != null) {
								Bitmap test = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
								if (test != null) {
									test.recycle();
									break;
								}
							}
						}
					} catch (OutOfMemoryError e) {
						// A band bitmap that was already allocated is freed before the height is
						// halved; the first failure below 256 rows with no bitmap triggers one
						// extra collection.
						if (bitmap != null) {
							bitmap.recycle();
							bitmap = null;
						} else if (trimmed == false && band_h < 256) {
							trimmed = true;
							MemoryManager.collectGarbage();
						}
						// raster bitmap could be allocated half smaller
						pixels = null;
						bits = null;
					}
				}
				band_h = band_h / 2;
			}
			
			MemoryManager.collectGarbage();

			if (bitmap == null) {
				result = PrintResult.PRINTING_ERROR;
				result.setDetail(Result.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}

			if (result == PrintResult.OK) {
				printProgressListener.onSending();
				if (result == PrintResult.OK) {
					// The stream is opened only after the buffers exist; from here the finally
					// below closes the transport whatever happens.
					OutputStream out = transport.openStream(false);
					try {

					boolean usb = (transport instanceof UsbTransport);
					InputStream in = null;
					byte[] status_buf = null;
					byte[] command = null;

					// create cluster dithering
					int dither[][] = new int[8][8];
					// Builds an 8x8 threshold matrix from the 4x4 cluster template. The diagonal
					// quadrants use template values directly, the lower-right one step higher; the
					// off-diagonal quadrants use the template read in reverse transposed order,
					// inverted as 15 minus the value and offset by 32 or 33. Thresholds share the
					// 0..255000 darkness scale used below: a template value of 0 in the top-left
					// quadrant gives 254000 - 255000/65 = 250077.
					for (int j = 0; j < 4; j++) {
						for (int i = 0; i < 4; i++) {
							dither[j][i] = 254000 - 255000 * (RasterFile.cluster_template_4x[j][i] * 2 + 1) / 65;
							dither[j + 4][i + 4] = 254000 - 255000 * (RasterFile.cluster_template_4x[j][i] * 2 + 1 + 1) / 65;
							dither[j + 4][i] = 254000 - 255000 * (32 + (15 - RasterFile.cluster_template_4x[3 - i][3 - j]) * 2 + 1) / 65;
							dither[j][i + 4] = 254000 - 255000 * (33 + (15 - RasterFile.cluster_template_4x[3 - i][3 - j]) * 2 + 1) / 65;
						}
					}

					if (!usb) {
						out.write(new byte[] {});
					} else {
						in = ((UsbTransport) transport).getInput();
						// Every USB exchange writes a request, flushes, reads a 6-byte header,
						// takes bytes 2 and 3 as a little-endian total length, subtracts the 6
						// header bytes and reads that many body bytes. A header with 0x20, 0x00
						// there gives a 26-byte body. The third reply is kept as page_status
						// because its first two bytes go into command.
						status_buf = new byte[6];
						int length;
						out.write(new byte[] {});
						out.flush();
						in.read(status_buf);
						length = ((status_buf[2] & 0x00FF) + ((status_buf[3] & 0x00FF) << 8)) - 6;
						byte[] answer = new byte[length];
						in.read(answer);
						out.write(new byte[] {});
						out.flush();
						in.read(status_buf);
						length = ((status_buf[2] & 0x00FF) + ((status_buf[3] & 0x00FF) << 8)) - 6;
						answer = new byte[length];
						in.read(answer);
						out.write(new byte[] {});
						out.flush();
						in.read(status_buf);
						length = ((status_buf[2] & 0x00FF) + ((status_buf[3] & 0x00FF) << 8)) - 6;
						byte[] page_status = new byte[length];
						in.read(page_status);
						if (model.endsWith("")) {
							out.write(new byte[] {});									
							out.flush();
							in.read(status_buf);
							length = ((status_buf[2] & 0x00FF) + ((status_buf[3] & 0x00FF) << 8)) - 6;
							answer = new byte[length];
							in.read(answer);
						}
						
						// command is built only on this USB branch and is used later only on the
						// USB branch. At the end of the job it is resent with byte 20 changed, and
						// bytes 22 and 23 are reused in the final message.
						command = new byte[] {-95, -31, 76, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
								0, 0, 0, 0, 0, 0, 1, 1, page_status[0], page_status[1], 0, 0, 0, 0, 0,
								0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
								0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
								0, 0, 0, 0, 0, 0, 0, 0, 0};
						out.write(command);
						out.flush();
						in.read(status_buf);
						length = ((status_buf[2] & 0x00FF) + ((status_buf[3] & 0x00FF) << 8)) - 6;
						answer = new byte[length];
						in.read(answer);

						// wait until the status reports ready, at most 5 times
						for (int k = 0; k < 5; k++) {
							out.write(new byte[] {});
							out.flush();
							in.read(status_buf);
							length = ((status_buf[2] & 0xFF) + ((status_buf[3] & 0xFF) << 8)) - 6;
							answer = new byte[length];
							in.read(answer);
							// The low four bits of the fifth header byte are the only readiness
							// test; after five polls the job continues regardless.
							if ((status_buf[4] & 0xF) == 0) {
								break;
							}
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
							}
						}

						// Four more exchanges whose replies are read and discarded, keeping
						// requests and replies in step.
						for (int k = 0; k < 4; k++) {
							out.write(new byte[] {});
							out.flush();
							in.read(status_buf);
							length = ((status_buf[2] & 0xFF) + ((status_buf[3] & 0xFF) << 8)) - 6;
							answer = new byte[length];
							in.read(answer);
						}
					}

					// A format string that does not parse as two integers throws here and ends up
					// as an internal error in the outer catch.
					PaperSize pageSize = (PaperSize) getParameters().getParameter("paper").getSelectedValue();
					int media_type = Integer.parseInt(pageSize.format.split(",")[0]);
					int line_width = Integer.parseInt(pageSize.format.split(",")[1]);
					boolean enhancedRC = model.endsWith("");

					// Running count of pages sent across all copies; the USB page-end wait
					// compares the printer's counter with it.
					int pagesProcessed = 0;

					// Each copy resends every page in full. Cancellation is checked before each
					// copy, page and band, so a cancel still lets the chunks of the current band
					// finish.
					for (int copy = 0; copy < copies && !printProgressListener.isCancelled(); copy++) {
						// Printing pages
						for (int pagesCount = 0; pagesCount < pages.size() && !printProgressListener.isCancelled(); pagesCount++) {
							pagesProcessed++;

							printProgressListener.onPageStart(pagesCount);
							PrintPage page = pages.elementAt(pagesCount);

							byte[] startJob;
							if (!usb) {
								// The network header stores its own length, 128 or 112, in byte 2
								// and the media type in byte 4. The paper title, encoded UTF-16LE
								// and cut to 64 bytes, fills bytes 8 to 71.
								startJob = new byte[enhancedRC ? 128 : 112];
								startJob[0] = (byte) 0x02;
								startJob[1] = (byte) 0x00;
								startJob[2] = (byte) startJob.length;
								startJob[3] = (byte) 0x00;
								startJob[4] = (byte) media_type;
								startJob[5] = (byte) 0x00;
								startJob[6] = (byte) 0x00;
								startJob[7] = (byte) 0x00;
								byte[] title = pageSize.getTitle().getBytes("UTF-16LE");
								for (int i = 0; i < title.length && i < 64; i++) {
									startJob[8 + i] = title[i];
								}
								startJob[72] = (byte) 0x00;
								startJob[73] = (byte) 0x00;
								startJob[74] = (byte) 0x00;
								startJob[75] = (byte) 0x00;
								startJob[76] = (byte) 0x07;
								startJob[77] = (byte) 0x00;
								startJob[78] = (byte) 0x00;
								startJob[79] = (byte) 0x00;
								
								startJob[80] = (byte) 0x00;
								startJob[81] = (byte) 0x00;
								startJob[82] = (byte) 0x00;
								startJob[83] = (byte) 0x00;
								startJob[84] = (byte) 0x01;
								startJob[85] = (byte) 0x00;
								startJob[86] = (byte) 0x00;
								startJob[87] = (byte) 0x00;
								
								startJob[88] = (byte) 0x01;
								startJob[89] = (byte) 0x00;
								startJob[90] = (byte) 0x00;
								startJob[91] = (byte) 0x00;
								startJob[92] = (byte) 0x01;
								startJob[93] = (byte) 0x00;
								startJob[94] = (byte) 0x00;
								startJob[95] = (byte) 0x00;
								
								startJob[96] = (byte) 0x00;
								startJob[97] = (byte) 0x00;
								startJob[98] = (byte) 0x00;
								startJob[99] = (byte) 0x00;
								startJob[100] = (byte) 0xf9;
								startJob[101] = (byte) 0x08;
								startJob[102] = (byte) 0x00;
								
								out.write(startJob);
							} else {
								// Over USB only a 4-byte prefix is sent: byte 2 is 72+4+12+4+4 =
								// 96 for the longer header, or 68 otherwise.
								startJob = new byte[4];
								startJob[0] = (byte) 0xa9;
								startJob[1] = (byte) 0xd0;
								int lens = enhancedRC ? 72 : 44;
								lens += 4;
								startJob[2] = (byte) (lens + 12 + 4 + 4);
								startJob[3] = (byte) 0x00;
								out.write(startJob);
							}

							byte[] blank_page;
							if (!usb) {
								// The page header is 72 or 44 bytes on both transports, with its
								// own length in byte 2. Geometry is stored as 16-bit little-endian
								// pairs: left, top, line width in bytes, printable height in rows
								// and full page size in dots. A height of 3184 is written as 0x70,
								// 0x0C, and values above 65535 lose their high bits.
								blank_page = new byte[enhancedRC ? 8 + 64 : 8 + 36];
							} else {
								blank_page = new byte[enhancedRC ? 72 : 44];
							}
							blank_page[0] = (byte) 0xa0;
							blank_page[1] = (byte) 0xd0;
							blank_page[2] = (byte) blank_page.length;
							blank_page[3] = (byte) 0x00;
							blank_page[6] = (byte) 0xbc;
							blank_page[7] = (byte) 0x09;
							blank_page[8] = (byte) (media_type == 1 ? 13 : 2);
							blank_page[16] = (byte) 0x01;
							blank_page[17] = (byte) 0x81;
							blank_page[18] = (byte) 0x04;
							blank_page[19] = (byte) 0x00;
							blank_page[20] = (byte) 0x01;
							blank_page[21] = (byte) 0x01;
							blank_page[22] = (byte) 0x02;
							blank_page[23] = (byte) 0x00;
							blank_page[24] = (byte) 0x00;
							blank_page[25] = (byte) 0x00;
							blank_page[26] = (byte) (left & 0xFF);
							blank_page[27] = (byte) ((left >> 8) & 0xFF);
							blank_page[28] = (byte) (top & 0xFF);
							blank_page[29] = (byte) ((top >> 8) & 0xFF);
							blank_page[30] = (byte) (line_width & 0xFF);
							blank_page[31] = (byte) ((line_width >> 8) & 0xFF);
							blank_page[32] = (byte) (height & 0xFF);
							blank_page[33] = (byte) ((height >> 8) & 0xFF);
							blank_page[34] = (byte) ((pageSize.width * hres / 72) & 0xFF);
							blank_page[35] = (byte) (((pageSize.width * hres / 72) >> 8) & 0xFF);
							blank_page[36] = (byte) ((pageSize.height * vres / 72) & 0xFF);
							blank_page[37] = (byte) (((pageSize.height * vres / 72) >> 8) & 0xFF);
							// Only the USB header sets bytes 38 to 40; the network header leaves
							// them zero.
							if (usb) {
								blank_page[38] = (byte) 0x00;
								blank_page[39] = (byte) 0x00;
								blank_page[40] = (byte) 0x01;
							}
							if (!usb) {
								out.write(blank_page);
								out.write(new byte[] {});
								out.write(new byte[] {});
							} else {
								out.write(blank_page);
								out.write(new byte[] {});
								out.write(new byte[] {});
								out.write(new byte[] {});
								out.flush();
							}

							printProgressListener.onPageProgress(pagesCount, 0);

							// raster bands
							int band_y = 0;
							// The last band is shorter when height is not a multiple of band_h;
							// band_y advances only after a whole band has been sent.
							while (band_y < height && !printProgressListener.isCancelled()) {
								int real_band_h = height - band_y;
								if (real_band_h > band_h) {
									real_band_h = band_h;
								}
								// The previous band's bitmap, including the probe bitmap on the
								// first band, is freed before the next render, so only one band is
								// held at a time.
								if (bitmap != null) {
									bitmap.recycle();
									bitmap = null;
									MemoryManager.collectGarbage();
								}
								try {
									bitmap = page.getBitmap(new Rect(left, band_y + top, width + left, top + band_y + real_band_h));
								} catch (OutOfMemoryError e) {
									// A render that runs out of memory retries the same band_y
									// with half the band height; below 4 rows the job aborts with
									// the localized out-of-memory message. The reduced band_h
									// stays in effect for later bands and pages.
									MemoryManager.collectGarbage();
									band_h = band_h / 2;
									if (band_h < 4) {
										throw new Exception(context.getString(R.string.error_oom));
									}
									continue;
								}

								// chunks of up to 128 rows of the band
								int y = 0;
								// Each chunk is encoded from scratch: the output buffer is cleared
								// and the dictionary, direction flags and line buffers are reset,
								// so no chunk refers to lines of another.
								do {
									for (int alpha = 0; alpha < bits.length; alpha++) {
										bits[alpha] = 0x00;
									}
									int dstPos = 0;
									int dstBit = 0x80;

									// compression arrays
									byte[] compresion_refs = new byte[16];
									int compresion_refs_count = 0;
									int compresion_2_d_dir = 0;
									int compresion_err_dir = 0;

									byte[] new_color_pixels = new byte[line_width];
									byte[] old_color_pixels = new byte[line_width];
									byte[] color_pixels = new byte[line_width];

									// A 300-row band is sent as chunks of 128, 128 and 44 rows.
									int rows = 128;
									if (y + 128 > real_band_h) {
										rows = real_band_h - y;
									}

									// get pixels from a band
									bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, y, bitmap.getWidth(), rows);

									int srcPos = 0;
									for (int current_line = 0; current_line < rows; current_line++, srcPos += width) {

										// remember previous line, start the current one empty
										System.arraycopy(color_pixels, 0, old_color_pixels, 0, color_pixels.length);
										System.arraycopy(new_color_pixels, 0, color_pixels, 0, color_pixels.length);

										// The threshold row follows the absolute row in the
										// printable area, so the pattern continues across band and
										// chunk boundaries.
										int[] cluster = dither[(band_y + y + current_line) % 8];

										// pack the line into 1 bit per pixel
										int dstIndex = 0;
										// Packs up to line_width*8 pixels, MSB first. Pure white
										// pixels are skipped: entering a white run stores the
										// pending byte, and leaving one reloads the byte at i/8
										// and resets the bit position, so a byte split by white
										// keeps the bits set before the run.
										boolean white = false;
										int dstByte = 0;
										int srcBit = 0x80;
										for (int i = 0; i < width && i < line_width * 8; i++) {
											int pix = pixels[srcPos + i];

											if (pix == 0xFFFFFFFF) {
												if (!white) {
													white = true;
													color_pixels[dstIndex++] = (byte) dstByte;
												}
											} else {
												if (white) {
													white = false;
													srcBit = 0x80 >> (i % 8);
													dstIndex = i / 8;
													dstByte = color_pixels[dstIndex];
												}

												// Pure black always prints. Other pixels print when
												// darkness, 255000 minus luma with weights 299, 587
												// and 114, exceeds the threshold; mid grey
												// 128,128,128 gives 255000 - 128000 = 127000.
												if (pix == 0xFF000000) {
													dstByte |= srcBit;
												} else if (255000 - ((((pix >> 16) & 0xFF) * 299 + ((pix >> 8) & 0xFF) * 587 + (pix & 0xFF) * 114)) > cluster[i % 8]) {
													dstByte |= srcBit;
												}

												srcBit = srcBit >> 1;
												if (srcBit == 0x00) {
													srcBit = 0x80;
													color_pixels[dstIndex++] = (byte) dstByte;
													dstByte = 0;
												}
											}
										}

										// Encodes the line byte by byte into bits, MSB first,
										// tracked by dstPos and dstBit. len1 counts bytes equal to
										// the previous line at the same place, len2 bytes equal to
										// the previous line one byte further right, len3 bytes
										// equal to the byte one left and len4 bytes equal to the
										// byte two left. len1 and len2 stay 0 on a chunk's first
										// line.
										int pos = 0;
										while (pos < color_pixels.length) {
											// run lengths against the previous line and against this line
											int len1 = 0;
											int len2 = 0;
											if (current_line > 0) {
												while (pos + len1 < line_width && color_pixels[pos + len1] == old_color_pixels[pos + len1]) {
													len1++;
												}
												while (pos + len2 + 1 < line_width && color_pixels[pos + len2] == old_color_pixels[pos + len2 + 1]) {
													len2++;
												}
											}
											int len3 = 0;
											int len4 = 0;
											if (pos > 0) {
												while (pos + len3 < line_width && color_pixels[pos + len3] == color_pixels[pos + len3 - 1]) {
													len3++;
												}
											}
											if (pos > 1) {
												while (pos + len4 < line_width && color_pixels[pos + len4] == color_pixels[pos + len4 - 2]) {
													len4++;
												}
											}

											// When no run is longer than one byte, the byte goes
											// out as a literal through a 16-entry move-to-front
											// dictionary.
											if (len2 <= 1 && len1 <= 1 && len3 <= 1 && len4 <= 1) {
												// search through dictionary
												int decoder;
												for (decoder = 0; decoder < compresion_refs_count && compresion_refs[decoder] != color_pixels[pos]; decoder++) {
												}
												// A hit emits 6 bits: 1, 0, then 15 minus the index
												// in 4 bits, so index 0 gives 101111 and index 3
												// gives 101100. The hit then moves to the front.
												if (decoder != compresion_refs_count) {
													int mask = 8;
													for (int n = 0; n < 6; n++) {
														if (n == 0) {
															bits[dstPos] |= dstBit;
														} else if (n > 1) {
															if (((15 - decoder) & mask) != 0) {
																bits[dstPos] |= dstBit;
															}
															mask >>= 1;
														}
														dstBit >>= 1;
														if (dstBit == 0) {
															dstPos++;
															dstBit = 0x80;
														}
													}
													// move dictionary
													for (; decoder > 0; decoder--) {
														compresion_refs[decoder] = compresion_refs[decoder - 1];
													}
													compresion_refs[0] = color_pixels[pos];
												} else {
													// A miss emits 1101 plus the byte's 8 bits, or
													// 11111101 for a zero byte, then pushes the byte to
													// the front; at 16 entries the oldest drops off.
													if (color_pixels[pos] != 0) {
														for (int n = 0; n < 4; n++) {
															if (n != 2) {
																bits[dstPos] |= dstBit;
															}
															dstBit >>= 1;
															if (dstBit == 0) {
																dstPos++;
																dstBit = 0x80;
															}
														}
														// add original source byte
														int mask = 0x80;
														for (int n = 0; n < 8; n++) {
															if ((color_pixels[pos] & mask) != 0) {
																bits[dstPos] |= dstBit;
															}
															mask >>= 1;
															dstBit >>= 1;
															if (dstBit == 0) {
																dstPos++;
																dstBit = 0x80;
															}
														}
													} else {
														for (int n = 0; n < 8; n++) {
															if (n != 6) {
																bits[dstPos] |= dstBit;
															}
															dstBit >>= 1;
															if (dstBit == 0) {
																dstPos++;
																dstBit = 0x80;
															}
														}
													}
													// move dictionary
													if (compresion_refs_count < 16) {
														compresion_refs_count++;
													}
													for (int n = compresion_refs_count - 1; n > 0; n--) {
														compresion_refs[n] = compresion_refs[n - 1];
													}
													compresion_refs[0] = color_pixels[pos];
												}
												pos++;
											} else {
												// choose the longest run
												int max_type;
												// Ties prefer len1, then len2, len3 and len4. Codes
												// 0 and 2 share the two previous-line references and
												// swap meaning each time code 2 is sent; codes 3 and
												// 5 swap the same way whenever code 5 is sent. With
												// both flags 0, a same-place match is code 0 and a
												// shifted match code 2, after which a same-place
												// match becomes code 2.
												if (len1 >= len2 && len1 >= len3 && len1 >= len4) {
													max_type = compresion_2_d_dir != 0 ? 2 : 0;
												} else if (len2 >= len1 && len2 >= len3 && len2 >= len4) {
													max_type = compresion_2_d_dir != 0 ? 0 : 2;
													len1 = len2;
												} else if (len3 >= len1 && len3 >= len2 && len3 >= len4) {
													max_type = compresion_err_dir != 0 ? 5 : 3;
													len1 = len3;
												} else {
													max_type = compresion_err_dir != 0 ? 3 : 5;
													len1 = len4;
												}
												// pos skips the whole run here, before any splitting
												// into 128-byte blocks.
												pos += len1;

												// Runs over 127 bytes first send 11111100 and the
												// number of whole 128-byte blocks in the length code
												// below, leaving len1 as the remainder; a 300-byte
												// run sends 2 blocks, then 44.
												if (len1 > 127) {
													int WORD_code_value = len1 / 128;
													len1 %= 128;
													for (int n = 0; n < 8; n++) {
														if (n < 6) {
															bits[dstPos] |= dstBit;
														}
														dstBit >>= 1;
														if (dstBit == 0) {
															dstPos++;
															dstBit = 0x80;
														}
													}
													int order;
													for (order = 0; WORD_code_value > (1 << (order + 2)) - 1; order++) {
													}
													for (int n = 0; n <= order; n++) {
														if (n != order) {
															bits[dstPos] |= dstBit;
														}
														dstBit >>= 1;
														if (dstBit == 0) {
															dstPos++;
															dstBit = 0x80;
														}
													}
													if (WORD_code_value < 4) {
														for (int n = 0; n < (WORD_code_value == 1 ? 1 : 2); n++) {
															if ((n == 0 && WORD_code_value != 1) || (n == 1 && WORD_code_value == 2)) {
																bits[dstPos] |= dstBit;
															}
															dstBit >>= 1;
															if (dstBit == 0) {
																dstPos++;
																dstBit = 0x80;
															}
														}
													} else {
														int pos_result_4_write = (1 << (order + 2)) - 1 - WORD_code_value;
														int one_bit_pos = 1 << order;
														for (int n = 0; n <= order; n++) {
															if ((pos_result_4_write & one_bit_pos) != 0) {
																bits[dstPos] |= dstBit;
															}
															one_bit_pos >>= 1;
															dstBit >>= 1;
															if (dstBit == 0) {
																dstPos++;
																dstBit = 0x80;
															}
														}
													}
												}

												// Type codes on the wire: 0 is a single 0 bit, 2 is
												// 1100, 3 is 1110 and 5 is 111110.
												if (max_type == 0) {
													dstBit >>= 1;
													if (dstBit == 0) {
														dstPos++;
														dstBit = 0x80;
													}
												} else if (max_type == 2) {
													compresion_2_d_dir = (compresion_2_d_dir == 0) ? 1 : 0;
													for (int n = 0; n < 4; n++) {
														if (n < 2) {
															bits[dstPos] |= dstBit;
														}
														dstBit >>= 1;
														if (dstBit == 0) {
															dstPos++;
															dstBit = 0x80;
														}
													}
												} else if (max_type == 3) {
													for (int n = 0; n < 4; n++) {
														if (n < 3) {
															bits[dstPos] |= dstBit;
														}
														dstBit >>= 1;
														if (dstBit == 0) {
															dstPos++;
															dstBit = 0x80;
														}
													}
												} else {
													compresion_err_dir = (compresion_err_dir == 0) ? 1 : 0;
													for (int n = 0; n < 6; n++) {
														if (n < 5) {
															bits[dstPos] |= dstBit;
														}
														dstBit >>= 1;
														if (dstBit == 0) {
															dstPos++;
															dstBit = 0x80;
														}
													}
												}

												// run length
												if (len1 == 0) {
													// A remainder of zero, as after a 256-byte run, is
													// sent as six 1 bits.
													for (int n = 0; n < 6; n++) {
														bits[dstPos] |= dstBit;
														dstBit >>= 1;
														if (dstBit == 0) {
															dstPos++;
															dstBit = 0x80;
														}
													}
												} else {
													// Other lengths send order 1 bits and then a 0,
													// where order is the smallest value with len1 at
													// most 2^(order+2)-1. After that, 1 is sent as 0, 2
													// as 11 and 3 as 10; from 4 up, 2^(order+2)-1-len1
													// is sent in order+1 bits. For 5, order is 1, so 10
													// then 7-5 = 2 as 10 gives 1010; 127 gives 111110
													// then 000000.
													int order;
													for (order = 0; len1 > (1 << (order + 2)) - 1; order++) {
													}
													for (int n = 0; n <= order; n++) {
														if (n != order) {
															bits[dstPos] |= dstBit;
														}
														dstBit >>= 1;
														if (dstBit == 0) {
															dstPos++;
															dstBit = 0x80;
														}
													}
													if (len1 < 4) {
														for (int n = 0; n < (len1 == 1 ? 1 : 2); n++) {
															if ((n == 0 && len1 != 1) || (n == 1 && len1 == 2)) {
																bits[dstPos] |= dstBit;
															}
															dstBit >>= 1;
															if (dstBit == 0) {
																dstPos++;
																dstBit = 0x80;
															}
														}
													} else {
														int pos_result_4_write = (1 << (order + 2)) - 1 - len1;
														int one_bit_pos = 1 << order;
														for (int n = 0; n <= order; n++) {
															if ((pos_result_4_write & one_bit_pos) != 0) {
																bits[dstPos] |= dstBit;
															}
															one_bit_pos >>= 1;
															dstBit >>= 1;
															if (dstBit == 0) {
																dstPos++;
																dstBit = 0x80;
															}
														}
													}
												}
											}
										}
									}

									// trailing code, then pad with ones up to a 4-byte boundary
									for (int n = 0; n < 10; n++) {
										if (n < 7) {
											bits[dstPos] |= dstBit;
										}
										dstBit >>= 1;
										if (dstBit == 0) {
											dstPos++;
											dstBit = 0x80;
										}
									}
									// Padding ends only where a byte starts at a multiple of 4, so
									// dstPos is a multiple of 4. The loop below then XORs every
									// byte to be sent with 0x43, padding included.
									while (dstPos % 4 != 0 || dstBit != 0x80) {
										bits[dstPos] |= dstBit;
										dstBit >>= 1;
										if (dstBit == 0) {
											dstPos++;
											dstBit = 0x80;
										}
									}
									for (int n = 0; n < dstPos; n++) {
										bits[n] ^= 0x43;
									}

									// raster, save pixel data
									if (!usb) {
										if (enhancedRC) {
											out.write(new byte[] {});
										} else {
											out.write(new byte[] {});
										}
										// Network output writes each chunk without flushing; USB
										// flushes after every chunk.
										out.write(bits, 0, dstPos);
									} else {
										out.write(new byte[] {});
										out.write(bits, 0, dstPos);
										out.flush();
									}
									y += rows;
									// Progress is the share of printable height done; after the
									// first 128 rows of 3184 it is 128*100/3184 = 4.
									printProgressListener.onPageProgress(pagesCount, (band_y + y) * 100 / height);
								} while (y < real_band_h);
								band_y += real_band_h;
							}

							if (!usb) {
								if (enhancedRC) {
									out.write(new byte[] {});
								} else {
									out.write(new byte[] {});
								}
								out.write(new byte[] {});
								out.write(new byte[] {});
								if (enhancedRC) {
									out.write(new byte[] {});
								} else {
									out.write(new byte[] {});
								}
							} else {
								in = ((UsbTransport) transport).getInput();
								// After each page, USB sends two writes. It then polls up to 15
								// times, one second apart, until reply bytes 12 and 13 read as
								// little-endian equal pagesProcessed. One more exchange follows,
								// then a second poll that also needs the status low nibble to be 0
								// and compares bytes 14 and 15. Either poll gives up after 15
								// tries and the job carries on.
								status_buf = new byte[6];
								out.write(new byte[] {});
								out.flush();
								out.write(new byte[] {});
								out.flush();

								// wait until the printer reports the pages processed
								for (int repeat_count = 0; repeat_count < 15; repeat_count++) {
									out.write(new byte[] {});
									out.flush();
									in.read(status_buf);
									int length = ((status_buf[2] & 0xFF) + ((status_buf[3] & 0xFF) << 8)) - 6;
									byte[] answer = new byte[length];
									in.read(answer);
									int tmp = answer[12] & 0xFF;
									tmp += (answer[13] & 0xFF) << 8;
									if (tmp == pagesProcessed) {
										break;
									}
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
									}
								}

								out.write(new byte[] {});
								out.flush();
								in.read(status_buf);
								int length = ((status_buf[2] & 0xFF) + ((status_buf[3] & 0xFF) << 8)) - 6;
								byte[] answer = new byte[length];
								in.read(answer);

								for (int repeat_count = 0; repeat_count < 15; repeat_count++) {
									out.write(new byte[] {});
									out.flush();
									in.read(status_buf);
									length = ((status_buf[2] & 0xFF) + ((status_buf[3] & 0xFF) << 8)) - 6;
									answer = new byte[length];
									in.read(answer);
									if ((status_buf[4] & 0xF) == 0) {
										int tmp = answer[14] & 0xFF;
										tmp += (answer[15] & 0xFF) << 8;
										if (tmp == pagesProcessed) {
											break;
										}
									}
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
									}
								}
							}
							copiesCount++;
						}
					}

					// Over USB the job ends by resending command with byte 20 set to 6, then a
					// 6-byte message carrying the two page_status bytes held in command[22] and
					// command[23].
					if (!usb) {
						out.write(new byte[] {});
					} else {
						in = ((UsbTransport) transport).getInput();
						status_buf = new byte[6];
						command[20] = (byte) 0x06;
						out.write(command);
						out.flush();
						in.read(status_buf);
						int length = ((status_buf[2] & 0xFF) + ((status_buf[3] & 0xFF) << 8)) - 6;
						byte[] answer = new byte[length];
						in.read(answer);
						byte[] n = new byte[] {
								(byte) 0xa9, (byte) 0xe0, 0x06, 0x00, command[22], command[23]
						};
						out.write(n);
						out.flush();
						in.read(status_buf);
						length = ((status_buf[2] & 0xFF) + ((status_buf[3] & 0xFF) << 8)) - 6;
						answer = new byte[length];
						in.read(answer);
					}

						// A transport that recorded an error turns the result into PRINTING_ERROR
						// with ERROR_TRANSPORT and the transport's text, even though no exception
						// was thrown.
						String err = transport.getError(); 
						if (err != null) {
							result = PrintResult.PRINTING_ERROR;
							Result politics = Result.ERROR_TRANSPORT;
							politics.setMessage(err);
							result.setDetail(politics);
						}
					} catch (Exception e) {
						// Rethrown so the outer handler classifies it; the finally still closes
						// the transport first.
						e.printStackTrace();
						throw e;
					} finally {
						try {
							// A failure to close replaces the result with an internal error, even
							// after a successful send.
							transport.close();
						} catch (Exception e) {
							e.printStackTrace();
							result = PrintResult.PRINTING_ERROR;
							Result politics = Result.ERROR_INTERNAL;
							politics.setMessage(e.getMessage());
							result.setDetail(politics);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = PrintResult.PRINTING_ERROR;

			String exceptionMessage = e.getMessage();

			// determining problem
			Result politics = Result.ERROR_INTERNAL;
			// The message text decides the category: connection failures, timeouts and down hosts
			// map to network-unreachable, and anything else, including a null message, stays
			// internal.
			if (exceptionMessage != null && (exceptionMessage.contains("failed to connect") || exceptionMessage.contains("Connection timed out") ||
					exceptionMessage.contains("Host is down"))) {
				politics = Result.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			politics.setMessage(e.getMessage());
			result.setDetail(politics);

			PrinterManager.reportError(e);
		} finally {
			// Frees whichever band bitmap is still held, on success and failure alike.
			if (bitmap != null) {
				bitmap.recycle();
			}
		}

		if (printProgressListener.isCancelled()) {
			result = PrintResult.CANCEL;
		}

		// onFinish receives the page count of one copy and the number of pages sent across all
		// copies.
		printProgressListener.onFinish(result, pages.size(), copiesCount);
		return true;
	}

}
