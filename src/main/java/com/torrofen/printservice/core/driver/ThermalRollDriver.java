package com.torrofen.printservice.core.driver;

import com.torrofen.printservice.Result;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Pair;

import com.torrofen.printservice.ParameterValue;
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

	protected ChoiceParameter duplexModeParameter;

	public ThermalRollDriver(String address, String model, TransportBase transport, Context context) {
		super(address, model, transport, context);
		ChoiceParameter paper = new ChoiceParameter(context, "paper", R.string.parameter_paper, true);
		PaperSize tmp2 = null;
		if (model.toLowerCase().contains("ftp-628")) {
			tmp2 = new PaperSize(context, "roll1", R.string.paper_2x3, 164, 230, new Rect(14, 0, 150, 230), "48");
			paper.addValue(tmp2);
			paper.addValue(new PaperSize(context, "roll2", R.string.paper_2x5, 164, 360, new Rect(14, 0, 150, 360), "48"));
			paper.addValue(new PaperSize(context, "roll3", R.string.paper_2x7, 164, 504, new Rect(14, 0, 150, 504), "48"));
			paper.addValue(new PaperSize(context, "roll4", R.string.paper_2x9, 164, 648, new Rect(14, 0, 150, 648), "48"));
			paper.addValue(new PaperSize(context, "roll5", R.string.paper_2x11, 164, 792, new Rect(14, 0, 150, 792), "48"));
			paper.addValue(new PaperSize(context, "roll6", R.string.paper_2x22, 164, 1584, new Rect(14, 0, 150, 1584), "48"));
		}
		if (model.toLowerCase().contains("ftp-638")) {
			tmp2 = new PaperSize(context, "roll1", R.string.paper_3x3, 226, 216, new Rect(11, 0, 215, 216), "72");
			paper.addValue(tmp2);
			paper.addValue(new PaperSize(context, "roll2", R.string.paper_3x5, 226, 360, new Rect(11, 0, 215, 360), "72"));
			paper.addValue(new PaperSize(context, "roll3", R.string.paper_3x7, 226, 504, new Rect(11, 0, 215, 504), "72"));
			paper.addValue(new PaperSize(context, "roll4", R.string.paper_3x9, 226, 648, new Rect(11, 0, 215, 648), "72"));
			paper.addValue(new PaperSize(context, "roll5", R.string.paper_3x11, 226, 792, new Rect(11, 0, 215, 792), "72"));
		}
		paper.sortValues();
		paper.setDefaultValue((ParameterValue) tmp2);
		try {
			paper.setSelectedValue(tmp2, false);
		} catch (Exception e) { PrinterManager.reportError(e); }
		applyParameters(paper);

		ChoiceParameter colorMode = new ChoiceParameter(context, "printoutmode", R.string.parameter_printoutmode, false);
		KeyValueParameter colorMode2 = new KeyValueParameter(context, "normal", R.string.printoutmode_normal, "", "");
		colorMode.addValue(colorMode2);
		colorMode.setDefaultValue((ParameterValue) colorMode2);
		try {
			colorMode.setSelectedValue(colorMode2, false);
		} catch (Exception e) { PrinterManager.reportError(e); }
		applyParameters(colorMode);

		duplexModeParameter = new ChoiceParameter(context, "duplexmode", R.string.parameter_duplexmode, false);
		StringParameter tmp = new StringParameter(context, "None", R.string.duplexmode_off);
		duplexModeParameter.addValue(tmp);
		duplexModeParameter.setDefaultValue((ParameterValue) tmp);
		try {
			duplexModeParameter.setSelectedValue(tmp, false);
		} catch (Exception e) { PrinterManager.reportError(e); }
		
	}

	@Override
	public boolean checkPrintAllowed(Vector<PrintPage> pages, int copies, PrintProgressListener listener) {
		if (!super.checkPrintAllowed(pages, copies, listener))
			return false;
		
		PrintResult result = PrintResult.OK;
		int printedPages = 0;
		Bitmap pageBitmap = null;

		listener.onStart();
		
		if (model == null) {
			result = PrintResult.PRINTING_ERROR;
			Result temp = Result.ERROR_PRINTER_UNSUPPORTED;
			temp.setMessage(model);
			result.setDetail(temp);
		} else {
			try {
				int scaleX = getParameters().getHorizontalDpi();
				int scaleY = getParameters().getVerticalDpi();
				while (scaleX > 600 || scaleY > 600) {
					scaleX /= 2;
					scaleY /= 2;
				}
				// Выделяем память под буфер страницы
				Pair<int[], Pair<Bitmap, int[]>> pbp = createBandBitmap(scaleX, scaleY);
				int iStripHeight = pbp.first[0];
				int printerWidth = pbp.first[5];
				int printerHeight = pbp.first[6];
				pageBitmap = pbp.second.first;
				int[] pixels = pbp.second.second;
				MemoryManager.collectGarbage();
				if (pageBitmap == null) {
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

							int width = pageBitmap.getWidth();
							listener.onPageProgress(i, 0);

							// номер начальной строки в части страницы
							int startLine = 0;
							while (startLine < printerHeight) {

								int lines;
								// Получаем очередную полосу страницы, при нехватке памяти уменьшаем её высоту
								while (true) {
									lines = printerHeight - startLine;
									if (lines > iStripHeight) {
										lines = iStripHeight;
									}
									if (pageBitmap != null) {
										pageBitmap.recycle();
										pageBitmap = null;
										MemoryManager.collectGarbage();
									}
									try {
										pageBitmap = page.getBitmap(new Rect(0, startLine, printerWidth, startLine + lines));
										break;
									} catch (OutOfMemoryError e) {
									}
									MemoryManager.collectGarbage();
									iStripHeight /= 2;
									if (iStripHeight < 4)
										throw new Exception(context.getString(R.string.error_oom));
								}

								int stripLine = 0;
								do {
									// Выводим очередную порцию, не более 128 строк
									int count = 128;
									if (stripLine + 128 > lines) {
										count = lines - stripLine;
									}

									pageBitmap.getPixels(pixels, 0, width, 0, stripLine, width, count);

									// Переводим в изображение, пригодное для печати
									int[] err_tmp = new int[3];
									// строка ошибок хранится в буфере после 128 строк изображения
									int errRow = printerWidth * 128;
									byte[] buff2 = new byte[dotsPerLine * count];
									for (int y = 0, rowPos = 0; y < count; y++, rowPos += printerWidth) {
										int dithMatrix = errRow;
										int levMatrix = errRow - 1;
										int rightPos = errRow + 1;
										for (int x = 0; x < printerWidth && x < dotsPerLine * 8; x++) {

											// Дизеринг Флойда-Штейнберга

											int color = pixels[rowPos + x];
											int gray = (color >> 16 & 0xff) * 299 + ((color & 0xff) * 114 + (color >> 8 & 0xff) * 587);
											int err = err_tmp[0] + pixels[dithMatrix] * 5;
											if (x + 1 < printerWidth) {
												err += pixels[rightPos] * 3;
											}
											if (x - 1 >= 0)
												err += pixels[levMatrix] * 7;

											err = err / 16 + gray;
											if (err < 0) err = 0;
											if (err > 255000) err = 255000;

											if (err < 128000) {
												buff2[dotsPerLine * y + x / 8] |= 0x80 >> x % 8;
												pixels[rowPos + x] = 0xff000000;
											} else {
												err -= 255000;
												pixels[rowPos + x] = 0xffffffff;
											}
											err_tmp[0] = pixels[dithMatrix];
											pixels[dithMatrix] = err;
											levMatrix++;
											dithMatrix++;
											rightPos++;
										}
									}

									out.write(new byte[] {});

									// Строки из одинаковых байтов передаём сжатыми
									for (int y = 0; y < count; y++) {
										int x;
										for (x = 1; x < dotsPerLine; x++) {
											if (buff2[dotsPerLine * y] != buff2[dotsPerLine * y + x])
												break;
										}
										if (x == dotsPerLine) {
											out.write(new byte[] { (byte) -(dotsPerLine - 1), buff2[dotsPerLine * y] });
										} else {
											out.write((byte) (dotsPerLine - 1));
											out.write(buff2, dotsPerLine * y, dotsPerLine);
										}
									}

									stripLine += count;

									listener.onPageProgress(i, (startLine + stripLine) * 100 / printerHeight);
								} while (stripLine < lines);

								startLine += lines;
							}
							out.write(new byte[] { 0x1b, 0x4a, dotsPerLine == 48 ? (byte) 0xA0 : (byte) 0x60 });
							out.write(new byte[] {});
							out.write(new byte[dotsPerLine]);
							out.flush();
							printedPages++;

						}

					}

					out.flush();

						String error = transport.getError();
						if (error != null) {
							result = PrintResult.PRINTING_ERROR;
							Result temp = Result.ERROR_TRANSPORT;
							temp.setMessage(error);
							result.setDetail(temp);
						}
					} catch (Exception e) {
						throw e;
					} finally {
						try {
							transport.close2();
						} catch(Exception e) {
							result = PrintResult.PRINTING_ERROR;
							Result temp = Result.ERROR_INTERNAL;
							temp.setMessage(e.getMessage());
							result.setDetail(temp);
						}
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
				result = PrintResult.PRINTING_ERROR;
				String exMessage = e.getMessage();
				Result temp = Result.ERROR_INTERNAL;
				if ((exMessage != null) && 
						((exMessage.contains("failed to connect")) ||
						(exMessage.contains("Connection timed out")) ||
						(exMessage.contains("Host is down")))) {
					temp = Result.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
				}
				temp.setMessage(e.getMessage());
				result.setDetail(temp);
				PrinterManager.reportError(e);
			}  finally {
				if (pageBitmap != null) {
					pageBitmap.recycle();
				}
			}

		}

		if (listener.isCancelled())
			result = PrintResult.CANCEL;
		listener.onFinish(result, pages.size(), printedPages);

		return true;
	}
	
	
	private Pair<int[], Pair<Bitmap, int[]>> createBandBitmap(int scaleX, int scaleY) {
		int iStripHeight = 1024;
		int left = 0;
		int right = 0;
		int bottom = 0;
		int top = 0;
		int printerWidth = 0;
		int printerHeight = 0;
		Bitmap pageBitmap = null;
		int[] pixels = null;
		boolean forceGC = false;
		while (iStripHeight > 4) {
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
				if (printerWidth * 4 * iStripHeight < 16 * 1024 * 1024) {
					pageBitmap = Bitmap.createBitmap(printerWidth, iStripHeight, Bitmap.Config.ARGB_8888);
					if (pageBitmap != null) {
						pixels = new int[printerWidth * 129];
						// выделяем данные под буфер
						final byte[] data = new byte[65536];
						// Проверяем еще немного памяти
						if (data != null) {
							// Последняя проверка, выделяем 1 Мбайт
							Bitmap tmp = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
							if (tmp != null) {
								tmp.recycle();
								break;
							}
						}
					}
				}
			} catch (OutOfMemoryError e) {
				// Если не удалось думаем экономно!
				if (pageBitmap != null) {
					pageBitmap.recycle();
					pageBitmap = null;
				} else {
					if (forceGC == false) {
						if (iStripHeight < 256) {
							forceGC = true;
							MemoryManager.collectGarbage();
						}
					}
				}
			}
			iStripHeight /= 2;
		}
		return Pair.create(new int[] { iStripHeight, left, right, bottom, top, printerWidth, printerHeight }, Pair.create(pageBitmap, pixels));
	}
	
}
