/*
 * Drives thermal roll printers: the constructor offers roll sizes by model, and checkPrintAllowed
 * renders each page in horizontal strips, dithers them to one bit per dot by Floyd-Steinberg error
 * diffusion and streams the rows to the transport. createBandBitmap first turns the paper geometry
 * into a pixel size and finds a strip height that fits in memory. The print loop keeps that height
 * and halves it further whenever page.getBitmap runs out of memory. Page geometry comes from
 * getParameters(), so the paper chosen in the constructor sets both the pixel size and the bytes
 * sent per row.
 */
package com.torrofen.printservice.core.driver;

import com.torrofen.printservice.Result;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Pair;

import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.R;
import com.torrofen.printservice.core.printerparameters.ChoiceParameter;
import com.torrofen.printservice.core.printerparameters.KeyValueParameter;
import com.torrofen.printservice.core.printerparameters.PaperSize;
import com.torrofen.printservice.core.printerparameters.StringParameter;
import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.log.MemoryManager;

import java.io.OutputStream;
import java.util.Vector;

public class ThermalRollDriver extends PrinterDriver {

	/**
	 * Its only choice is "None". Unlike the paper and mode choices, it is kept in this field and
	 * not passed to applyParameters.
	 */
	protected ChoiceParameter duplexModeParameter;

	public ThermalRollDriver(String address, String model, TransportBase transport, Context context) {
		super(address, model, transport, context);
		ChoiceParameter paper = new ChoiceParameter(context, "paper", R.string.parameter_paper, true);
		PaperSize defaultPaper = null;
		// Sizes are in points with a print-area rect. The last string is parsed later as bytes per
		// printed row, so "48" gives 384 dots per line and "72" gives 576. If the model matches
		// neither name, the default stays null.
		if (model.toLowerCase().contains("ftp-628")) {
			defaultPaper = new PaperSize(context, "roll1", R.string.paper_2x3, 164, 230, new Rect(14, 0, 150, 230), "48");
			paper.addValue(defaultPaper);
			paper.addValue(new PaperSize(context, "roll2", R.string.paper_2x5, 164, 360, new Rect(14, 0, 150, 360), "48"));
			paper.addValue(new PaperSize(context, "roll3", R.string.paper_2x7, 164, 504, new Rect(14, 0, 150, 504), "48"));
			paper.addValue(new PaperSize(context, "roll4", R.string.paper_2x9, 164, 648, new Rect(14, 0, 150, 648), "48"));
			paper.addValue(new PaperSize(context, "roll5", R.string.paper_2x11, 164, 792, new Rect(14, 0, 150, 792), "48"));
			paper.addValue(new PaperSize(context, "roll6", R.string.paper_2x22, 164, 1584, new Rect(14, 0, 150, 1584), "48"));
		}
		if (model.toLowerCase().contains("ftp-638")) {
			defaultPaper = new PaperSize(context, "roll1", R.string.paper_3x3, 226, 216, new Rect(11, 0, 215, 216), "72");
			paper.addValue(defaultPaper);
			paper.addValue(new PaperSize(context, "roll2", R.string.paper_3x5, 226, 360, new Rect(11, 0, 215, 360), "72"));
			paper.addValue(new PaperSize(context, "roll3", R.string.paper_3x7, 226, 504, new Rect(11, 0, 215, 504), "72"));
			paper.addValue(new PaperSize(context, "roll4", R.string.paper_3x9, 226, 648, new Rect(11, 0, 215, 648), "72"));
			paper.addValue(new PaperSize(context, "roll5", R.string.paper_3x11, 226, 792, new Rect(11, 0, 215, 792), "72"));
		}
		// The default is the roll1 object itself, so sorting first does not change which size is
		// chosen.
		paper.sortValues();
		paper.setDefaultValue(defaultPaper);
		try {
			paper.setSelectedValue(defaultPaper, false);
		} catch (Exception e) { PrinterManager.reportError(e); }
		applyParameters(paper);

		ChoiceParameter colorMode = new ChoiceParameter(context, "printoutmode", R.string.parameter_printoutmode, false);
		KeyValueParameter normalMode = new KeyValueParameter(context, "normal", R.string.printoutmode_normal, "", "");
		colorMode.addValue(normalMode);
		colorMode.setDefaultValue(normalMode);
		try {
			colorMode.setSelectedValue(normalMode, false);
		} catch (Exception e) { PrinterManager.reportError(e); }
		applyParameters(colorMode);

		duplexModeParameter = new ChoiceParameter(context, "duplexmode", R.string.parameter_duplexmode, false);
		StringParameter duplexOff = new StringParameter(context, "None", R.string.duplexmode_off);
		duplexModeParameter.addValue(duplexOff);
		duplexModeParameter.setDefaultValue(duplexOff);
		try {
			duplexModeParameter.setSelectedValue(duplexOff, false);
		} catch (Exception e) { PrinterManager.reportError(e); }
		
	}

	@Override
	public boolean checkPrintAllowed(Vector<PrintPage> pages, int copies, PrintProgressListener listener) {
		if (!super.checkPrintAllowed(pages, copies, listener))
			return false;
		
		PrintResult result = PrintResult.OK;
		int printedPages = 0;
		Bitmap bandBitmap = null;

		listener.onStart();
		
		if (model == null) {
			result = PrintResult.PRINTING_ERROR;
			Result detail = Result.ERROR_PRINTER_UNSUPPORTED;
			detail.setMessage(model);
			result.setDetail(detail);
		} else {
			try {
				// Both resolutions are halved together until neither exceeds 600, which keeps
				// their ratio. For example, 1200x2400 becomes 600x1200 and then 300x600.
				int scaleX = getParameters().getHorizontalDpi();
				int scaleY = getParameters().getVerticalDpi();
				while (scaleX > 600 || scaleY > 600) {
					scaleX /= 2;
					scaleY /= 2;
				}
				// Выделяем память под буфер страницы
				Pair<int[], Pair<Bitmap, int[]>> geometry = createBandBitmap(scaleX, scaleY);
				// The array is ordered stripHeight, left, right, bottom, top, printerWidth,
				// printerHeight, and only indices 0, 5 and 6 are read. The bitmap only proves that
				// memory is available and is recycled before the first strip, but its width still
				// sets the getPixels stride.
				int stripHeight = geometry.first[0];
				int printerWidth = geometry.first[5];
				int printerHeight = geometry.first[6];
				bandBitmap = geometry.second.first;
				int[] pixels = geometry.second.second;
				MemoryManager.collectGarbage();
				// A null bitmap means that no strip height from 1024 down to 8 fit in memory.
				if (bandBitmap == null) {
					result = PrintResult.PRINTING_ERROR;
					result.setDetail(Result.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
				}

				if (result == PrintResult.OK) {
					listener.onSending();
				}
				
				if (result == PrintResult.OK) {

					OutputStream out = transport.openStream(false);
					try {

					// буфер данных для передачи
					int dotsPerLine = Integer.parseInt(((PaperSize) getParameters().getPaper().getValue()).format);
					out.write(new byte[] {});
					out.flush();

					// копии, пока не отменено
					for (int j = 0; j < copies && !listener.isCancelled(); j++) {

						// страницы, пока не отменено
						for (int i = 0; i < pages.size() && !listener.isCancelled(); i++) {

							listener.onPageStart(i);

							out.write(new byte[] {});
							out.write(new byte[] {});
							out.flush();

							PrintPage page = pages.elementAt(i);

							int width = bandBitmap.getWidth();
							listener.onPageProgress(i, 0);

							// номер начальной строки в части страницы
							int startLine = 0;
							// Strips hold at most stripHeight lines, and the last strip takes the
							// rest. For example, 792 lines with strips of 512 give 512 and then
							// 280.
							while (startLine < printerHeight) {

								int lines;
								// Получаем очередную полосу страницы, при нехватке памяти уменьшаем её высоту
								while (true) {
									lines = printerHeight - startLine;
									if (lines > stripHeight) {
										lines = stripHeight;
									}
									// The previous strip is freed before the next is requested, so
									// two strips are never held at once.
									if (bandBitmap != null) {
										bandBitmap.recycle();
										bandBitmap = null;
										MemoryManager.collectGarbage();
									}
									try {
										bandBitmap = page.getBitmap(new Rect(0, startLine, printerWidth, startLine + lines));
										break;
									} catch (OutOfMemoryError e) {
									}
									// After an OutOfMemoryError the height is halved and the same
									// startLine is retried. The smaller height persists for the
									// rest of the job, and below 4 the job fails.
									MemoryManager.collectGarbage();
									stripHeight /= 2;
									if (stripHeight < 4)
										throw new Exception(context.getString(R.string.error_oom));
								}

								int stripLine = 0;
								// Chunks are capped at 128 lines because the pixels buffer holds
								// only 128 image rows plus one error row.
								do {
									// Выводим очередную порцию, не более 128 строк
									int count = 128;
									if (stripLine + 128 > lines) {
										count = lines - stripLine;
									}

									bandBitmap.getPixels(pixels, 0, width, 0, stripLine, width, count);

									// Переводим в изображение, пригодное для печати
									int[] prevError = new int[3];
									// строка ошибок хранится в буфере после 128 строк изображения
									int errRow = printerWidth * 128;
									// Each output row is exactly dotsPerLine bytes. Dots past
									// dotsPerLine*8 are dropped by the x limit below.
									byte[] rowBits = new byte[dotsPerLine * count];
									for (int y = 0, rowPos = 0; y < count; y++, rowPos += printerWidth) {
										int errorPos = errRow;
										int errorLeft = errRow - 1;
										int errorRight = errRow + 1;
										for (int x = 0; x < printerWidth && x < dotsPerLine * 8; x++) {

											// Дизеринг Флойда-Штейнберга

											int color = pixels[rowPos + x];
											// Luminance is scaled by 1000, from 0 for black to
											// 255000 for white.
											int gray = (color >> 16 & 0xff) * 299 + ((color & 0xff) * 114 + (color >> 8 & 0xff) * 587);
											// errorPos still holds the error from the pixel above
											// (weight 5) and errorRight the one above-right
											// (weight 3). errorLeft was already overwritten by
											// this row's previous pixel (weight 7), and
											// prevError[0] keeps the old above-left value (weight
											// 1). The sum over 16 is added to gray.
											int err = prevError[0] + pixels[errorPos] * 5;
											if (x + 1 < printerWidth) {
												err += pixels[errorRight] * 3;
											}
											if (x - 1 >= 0)
												err += pixels[errorLeft] * 7;

											err = err / 16 + gray;
											if (err < 0) err = 0;
											if (err > 255000) err = 255000;

											// Below the midpoint the dot prints, with bits set
											// most significant first; for example, x = 10 sets
											// 0x20 in byte 1. A printed dot keeps its positive
											// error, while a white one keeps err minus 255000,
											// which is zero or negative.
											if (err < 128000) {
												rowBits[dotsPerLine * y + x / 8] |= 0x80 >> x % 8;
												// The pixel is overwritten with pure black or white
												// and is not read again; only the error row is.
												pixels[rowPos + x] = 0xff000000;
											} else {
												err -= 255000;
												pixels[rowPos + x] = 0xffffffff;
											}
											// The old value in this slot is saved before it is
											// overwritten, and it becomes the above-left term for
											// the next pixel.
											prevError[0] = pixels[errorPos];
											pixels[errorPos] = err;
											errorLeft++;
											errorPos++;
											errorRight++;
										}
									}

									out.write(new byte[] {});

									// Строки из одинаковых байтов передаём сжатыми
									for (int y = 0; y < count; y++) {
										// A row whose bytes are all equal is sent as the negated
										// count dotsPerLine-1 plus that byte. Any other row is
										// sent as dotsPerLine-1 followed by all its bytes. With 48
										// bytes per row, a blank row costs 2 bytes instead of 49.
										int x;
										for (x = 1; x < dotsPerLine; x++) {
											if (rowBits[dotsPerLine * y] != rowBits[dotsPerLine * y + x])
												break;
										}
										if (x == dotsPerLine) {
											out.write(new byte[] { (byte) -(dotsPerLine - 1), rowBits[dotsPerLine * y] });
										} else {
											out.write((byte) (dotsPerLine - 1));
											out.write(rowBits, dotsPerLine * y, dotsPerLine);
										}
									}

									stripLine += count;

									// Progress is lines done over page height; for example, 280 of
									// 792 lines gives 35.
									listener.onPageProgress(i, (startLine + stripLine) * 100 / printerHeight);
								} while (stripLine < lines);

								startLine += lines;
							}
							// Each page ends with a three-byte command whose last byte depends on
							// dotsPerLine, followed by dotsPerLine zero bytes.
							out.write(new byte[] { 0x1b, 0x4a, dotsPerLine == 48 ? (byte) 0xA0 : (byte) 0x60 });
							out.write(new byte[] {});
							out.write(new byte[dotsPerLine]);
							out.flush();
							printedPages++;

						}

					}

					out.flush();

						// The transport error string is read once, after all copies, and a
						// non-null value turns the result into a transport error.
						String error = transport.getError();
						if (error != null) {
							result = PrintResult.PRINTING_ERROR;
							Result detail = Result.ERROR_TRANSPORT;
							detail.setMessage(error);
							result.setDetail(detail);
						}
					} catch (Exception e) {
						// Rethrowing lets the outer catch classify the failure while the finally
						// block still closes the transport.
						throw e;
					} finally {
						try {
							transport.close();
						} catch(Exception e) {
							// A failure while closing replaces whatever result the job had
							// reached.
							result = PrintResult.PRINTING_ERROR;
							Result detail = Result.ERROR_INTERNAL;
							detail.setMessage(e.getMessage());
							result.setDetail(detail);
						}
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
				result = PrintResult.PRINTING_ERROR;
				String exMessage = e.getMessage();
				Result detail = Result.ERROR_INTERNAL;
				// Messages about a failed connect, a timeout or a down host are reported as the
				// printer being off the network. Any other exception counts as an internal error.
				if ((exMessage != null) && 
						((exMessage.contains("failed to connect")) ||
						(exMessage.contains("Connection timed out")) ||
						(exMessage.contains("Host is down")))) {
					detail = Result.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
				}
				detail.setMessage(e.getMessage());
				result.setDetail(detail);
				PrinterManager.reportError(e);
			}  finally {
				if (bandBitmap != null) {
					bandBitmap.recycle();
				}
			}

		}

		// Cancellation overrides any other result, and onFinish receives both the total and the
		// printed page counts.
		if (listener.isCancelled())
			result = PrintResult.CANCEL;
		listener.onFinish(result, pages.size(), printedPages);

		return true;
	}
	
	
	/**
	 * Tries strip heights 1024, 512 and so on down to 8. It keeps the first height for which the
	 * strip bitmap, the 129-row pixel buffer, a 64 KiB reserve and a 1024x256 probe can all be
	 * allocated, and frees the probe at once. Margins go from points to pixels; for example, width
	 * 164 with area 14..150 at 200 dpi gives margins of 38 and printerWidth 455 - 76 = 379.
	 */
	private Pair<int[], Pair<Bitmap, int[]>> createBandBitmap(int scaleX, int scaleY) {
		int stripHeight = 1024;
		int left = 0;
		int right = 0;
		int bottom = 0;
		int top = 0;
		int printerWidth = 0;
		int printerHeight = 0;
		Bitmap bandBitmap = null;
		int[] pixels = null;
		boolean forceGC = false;
		while (stripHeight > 4) {
			MemoryManager.collectGarbage();
			try {
				// вычисляем размеры поля в пикселах
				left = getParameters().getPrintArea().left * scaleX / 72;
				right = (getParameters().getWidth() - getParameters().getPrintArea().right) * scaleX / 72;
				bottom = (getParameters().getHeight() - getParameters().getPrintArea().bottom) * scaleY / 72;
				top = getParameters().getPrintArea().top * scaleY / 72;
				printerWidth = getParameters().getWidth() * scaleX / 72 - left - right;
				printerHeight = getParameters().getHeight() * scaleY / 72 - top - bottom;
				// Выделяем память под буфер страницы
				// создание буфера
				if (printerWidth * 4 * stripHeight < 16 * 1024 * 1024) {
					// Heights whose bitmap would reach 16 MiB at four bytes per pixel are skipped
					// untried. At 379 pixels wide, even 1024 lines take only about 1.5 MB.
					bandBitmap = Bitmap.createBitmap(printerWidth, stripHeight, Bitmap.Config.ARGB_8888);
					if (bandBitmap != null) {
						pixels = new int[printerWidth * 129];
						// выделяем данные под буфер
						final byte[] reserve = new byte[65536];
						// Проверяем еще немного памяти
						if (reserve != null) {
							// Последняя проверка, выделяем 1 Мбайт
							Bitmap probe = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
							if (probe != null) {
								probe.recycle();
								break;
							}
						}
					}
				}
			} catch (OutOfMemoryError e) {
				// Если не удалось думаем экономно!
				if (bandBitmap != null) {
					// A strip bitmap that was created is freed before the next, smaller try.
					bandBitmap.recycle();
					bandBitmap = null;
				} else {
					// If the bitmap itself failed, one extra collection is forced the first time
					// the height is below 256.
					if (forceGC == false) {
						if (stripHeight < 256) {
							forceGC = true;
							MemoryManager.collectGarbage();
						}
					}
				}
			}
			// A successful try breaks before this halving, so the returned height is the one that
			// fit. Running out leaves the height at 4.
			stripHeight /= 2;
		}
		return Pair.create(new int[] { stripHeight, left, right, bottom, top, printerWidth, printerHeight }, Pair.create(bandBitmap, pixels));
	}
	
}
