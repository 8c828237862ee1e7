/*
 * Builds the paper, print-mode, tray and duplex choices for a printer model, then prints by piping
 * page bitmaps through an external renderer process to the printer transport. The constructor
 * either adds a fixed paper and mode list or reads one model line from a bundled asset file,
 * keeping part of it in jobInfo. checkPrintAllowed renders each page in horizontal bands, writes
 * the rows to the renderer's stdin, and lets a StreamPump thread copy the renderer's stdout to the
 * transport. After each row the print loop waits until the pump is blocked reading, so producer
 * and consumer stay in step.
 */
package com.torrofen.printservice.core.driver;

import com.torrofen.printservice.Result;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.torrofen.printservice.ParameterValue;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.R;
import com.torrofen.printservice.core.printerparameters.ChoiceParameter;
import com.torrofen.printservice.core.printerparameters.DeviceParameter;
import com.torrofen.printservice.core.printerparameters.FixedKeyValueParameter;
import com.torrofen.printservice.core.printerparameters.FixedStringParameter;
import com.torrofen.printservice.core.printerparameters.KeyValueParameter;
import com.torrofen.printservice.core.printerparameters.PaperBin;
import com.torrofen.printservice.core.printerparameters.PaperSize;
import com.torrofen.printservice.core.printerparameters.StringParameter;
import com.torrofen.printservice.core.printerparameters.XmlPaperSize;
import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.core.transport.TransportIpp;
import com.torrofen.printservice.log.MemoryManager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Vector;

/**
 * Driver state is set once by the constructor (jobInfo) and reused across print jobs; pumpThread
 * is replaced for every renderer run.
 */
public class PrinterAssetDriver extends PrinterDriver {
	
	/**
	 * Uses US symbols so the inch sizes written into paper values always use '.' as the decimal
	 * separator, whatever the device locale.
	 */
	private static final DecimalFormat sizeFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
	
	/**
	 * Renderer selection data: the asset file's first line plus the first field of the chosen
	 * model line. It stays null in the fixed-list branch or when parsing fails before the model
	 * line is read.
	 */
	private String jobInfo;
	/**
	 * Pump of the current renderer run, read by the print loop to wait on and to pick up copy
	 * errors.
	 */
	private PrinterAssetDriver.StreamPump pumpThread;
	
	/**
	 * Fills four choice parameters and hands each non-empty one to applyParameters. Parsing
	 * failures are reported and leave the choices filled up to the point of failure.
	 */
	public PrinterAssetDriver(String id, String name, TransportBase transport, Context context) {
		super(id, name, transport, context);
		
		ChoiceParameter paper = new ChoiceParameter(context, "paper", R.string.parameter_paper, true);
		ChoiceParameter printout = new ChoiceParameter(context, "printoutmode", R.string.parameter_printoutmode, false);
		ChoiceParameter tray = new ChoiceParameter(context, "tray", R.string.parameter_tray, false);
		ChoiceParameter duplex = new ChoiceParameter(context, "duplexmode", R.string.parameter_duplexmode, false);

		// Fixed list for these models: Letter and A4 paper and two 360x360 modes, with no tray or
		// duplex values.
		if (id.contains("epson l")) {
			PaperSize size = null, a4Size = null, letterSize = null;
			size = new PaperSize(context, "letter", R.string.paper_letter, 612, 792, new Rect(0, 0, 612, 792), "");
			paper.addValue(size);
			letterSize = size;
			size = new PaperSize(context, "a4", R.string.paper_a4, 595, 842, new Rect(0, 0, 595, 842), "");
			paper.addValue(size);
			a4Size = size;
			paper.sortValues();
			// Picks A4 or Letter as both the default and the selected paper.
			size = selectDefaultPaper(a4Size, letterSize);
			paper.setDefaultValue(size);
			try {
				paper.setSelectedValue(size, false);
			} catch (Exception e) {
				PrinterManager.reportError(e);
			}
										
			KeyValueParameter mode = null;
			mode = new KeyValueParameter(context, "PLAIN_NORMAL", R.string.standard, "360x360", "");
			printout.addValue(mode);
			mode = new KeyValueParameter(context, "PLAIN_NORMAL.MONO", R.string.standard_grayscale, "360x360", "");
			printout.addValue(mode);
			for (ParameterValue parameter : printout.getValuesList()) {
				if (parameter.getId().equals("PLAIN_NORMAL")) {
					printout.setDefaultValue(parameter);
					try {
						printout.setSelectedValue(parameter, false);
					} catch (Exception e) {
						PrinterManager.reportError(e);
					}
				}
			}
			
		} else {
			
			name.indexOf(" series");
			int index = Integer.parseInt(id.substring(id.lastIndexOf("|") + 1));
			try {
				AssetManager assets = context.getAssets();
				BufferedReader reader = new BufferedReader(new InputStreamReader(assets.open("printservice/" + id.substring(0, id.indexOf("|")) + ".dat")), 8192);
				
				String firstLine = reader.readLine();
				// the second line is skipped
				reader.readLine();
				
				String selectedLine = null;
				for (int i = index - 2; i > 0; i--) {
					selectedLine = reader.readLine();
					if (selectedLine == null) {
						break;
					}
					if (selectedLine.length() <= 0) {
						break;
					}
				}
				
				String line;
				// Skips the remaining model lines up to the first blank line. The four sections
				// that follow are each ended by a blank line or end of file.
				while (true) {
					line = reader.readLine();
					if (line == null) {
						break;
					}
					if (line.length() <= 0) {
						break;
					}
				}

				// The sections come in order: paper sizes, input sources, print qualities, duplex
				// modes. Entries are addressed by their 0-based position within the section.
				Vector<String> paperSizesVector = new Vector<String>();
				while (true) {
					line = reader.readLine();
					if (line == null) {
						break;
					}
					if (line.length() <= 0) {
						break;
					}
					paperSizesVector.add(line);
				}
				
				Vector<String> inputSourcesVector = new Vector<String>();
				while (true) {
					line = reader.readLine();
					if (line == null) {
						break;
					}
					if (line.length() <= 0) {
						break;
					}
					inputSourcesVector.add(line);
				}

				Vector<String> printQualitiesVector = new Vector<String>();
				while (true) {
					line = reader.readLine();
					if (line == null) {
						break;
					}
					if (line.length() <= 0) {
						break;
					}
					printQualitiesVector.add(line);
				}

				Vector<String> duplexModesVector = new Vector<String>();
				while (true) {
					line = reader.readLine();
					if (line == null) {
						break;
					}
					if (line.length() <= 0) {
						break;
					}
					duplexModesVector.add(line);
				}
				
				// data[0] goes into jobInfo. data[1] to data[4] each have the form
				// "ranges;default" for paper, tray, quality and duplex.
				String[] data = selectedLine.split("\\|");
				jobInfo = firstLine + "|" + data[0];
				
				reader.close();

				// The number after ';' is a position in the expanded list of entries, counted by n
				// below, not a section index.
				int j = data[1].indexOf(";");
				int defaultPaperSize = Integer.parseInt(data[1].substring(j + 1));
				String[] tempArray;

				String paperRanges = data[1].substring(0, j);
				if (paperRanges.length() == 0) {
					tempArray = new String[0];
				} else {
					tempArray = paperRanges.split("\\,");
				}
				int n = 0;
				PaperSize size = null, a4Size = null, letterSize = null, defaultSize = null;
				// Each comma part is either a single index or "from-to", both inclusive. For
				// example, "0-2,5" adds entries 0, 1, 2 and 5; a default of 3 then selects entry
				// 5.
				for (int i = 0; i < tempArray.length; i++) {
					int k = tempArray[i].indexOf("-");
					int from = Integer.parseInt((k < 0) ? tempArray[i] : tempArray[i].substring(0, k));
					int to = Integer.parseInt((k < 0) ? tempArray[i] : tempArray[i].substring(k + 1));
					for (int l = from; l <= to; l++) {
						String[] fields = paperSizesVector.get(l).split("\\|");
						String[] numbers = fields[2].split("\\ ");
						float width = Float.parseFloat(numbers[0]);
						float height = Float.parseFloat(numbers[1]);
						numbers = fields[3].split("\\ ");
						RectF rectf = new RectF(Float.parseFloat(numbers[0]), Float.parseFloat(numbers[1]), Float.parseFloat(numbers[2]), Float.parseFloat(numbers[3]));
						// The file rectangle measures y from the bottom, so it is flipped to
						// top-down. With height 842 and bounds 0 12 595 830, the result is Rect(0,
						// 12, 595, 830).
						Rect rect = new Rect(Math.round(rectf.left), Math.round(height - rectf.bottom), Math.round(rectf.right), Math.round(height - rectf.top));
						
						String paperName = fields[1];
						int resId = 0;
						try {
							// Looks up a string resource by a name derived from the paper name.
							// "A4 (Borderless)" becomes paper_a4_borderless. If no such field
							// exists, resId stays 0.
							resId = R.string.class.getField("paper_" + paperName.toLowerCase().replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_")).getInt(null);
						} catch (Exception e) {}
						if (resId == 0) {
							// Without a resource the raw file name is shown. The last argument
							// gives the size in inches; 612 by 792 points gives
							// "PaperSize=8.50x11.00".
							size = new XmlPaperSize(context, fields[0], paperName, Math.round(width), Math.round(height), rect, "PaperSize=" + sizeFormat.format(width/72.0) + "x" + sizeFormat.format(height/72.0));
						} else {
							size = new PaperSize(context, fields[0], resId, Math.round(width), Math.round(height), rect, "PaperSize=" + sizeFormat.format(width/72.0) + "x" + sizeFormat.format(height/72.0));
						}
						
						if (size.getId().equalsIgnoreCase("a4")) {
							a4Size = size;
						}
						if (size.getId().equalsIgnoreCase("letter")) {
							letterSize = size;
						}
						// If the default position matches no entry, defaultSize stays null unless
						// both A4 and Letter are present.
						if (defaultPaperSize == n) {
							defaultSize = size;
						}
						paper.addValue(size);
						n++;
					}
				}
				paper.sortValues();
				// When both A4 and Letter are offered, the value from selectDefaultPaper replaces
				// the file's default.
				if (letterSize != null && a4Size != null) {
					size = selectDefaultPaper(a4Size, letterSize);
					defaultSize = size;
				}
				paper.setDefaultValue(defaultSize);
				try {
					paper.setSelectedValue(defaultSize, false);
				} catch (Exception e) {
					PrinterManager.reportError(e);
				}

				j = data[2].indexOf(";");
				int defaultInputSource = Integer.parseInt(data[2].substring(j + 1));
				DeviceParameter tempDeviceParameter = null;
				String inputSources = data[2].substring(0, j);
				if (inputSources.length() == 0) {
					tempArray = new String[0];
				} else {
					tempArray = inputSources.split("\\,");
				}
				n = 0;
				for (int i = 0; i < tempArray.length; i++) {
					int k = tempArray[i].indexOf("-");
					int from = Integer.parseInt((k < 0) ? tempArray[i] : tempArray[i].substring(0, k));
					int to = Integer.parseInt((k < 0) ? tempArray[i] : tempArray[i].substring(k + 1));
					for (int l = from; l <= to; l++) {
						String[] fields = inputSourcesVector.get(l).split("\\|");
						String paperBinParam = fields[1];
						int resId = 0;
						try {
							resId = R.string.class.getField(paperBinParam.toLowerCase().replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_")).getInt(null);
						} catch (Exception e) {}
						if (resId != 0) {
							// The third field is optional, and an empty value is used when it is
							// absent.
							if (fields.length < 3) {
								tempDeviceParameter = new DeviceParameter(context, fields[0], resId, "");
							} else {
								tempDeviceParameter = new DeviceParameter(context, fields[0], resId, fields[2]);
							}
						} else if (fields.length < 3) {
							tempDeviceParameter = new PaperBin(fields[0], paperBinParam, "");
						} else {
							tempDeviceParameter = new PaperBin(fields[0], paperBinParam, fields[2]);
						}
						tray.addValue(tempDeviceParameter);
						if (defaultInputSource == n) {
							tray.setDefaultValue(tempDeviceParameter);
							try {
								tray.setSelectedValue(tempDeviceParameter, false);
							} catch (Exception e) {
								PrinterManager.reportError(e);
							}
						}
						n++;
					}
				}

				j = data[3].indexOf(";");
				int defaultInputQuality = Integer.parseInt(data[3].substring(j + 1));
				KeyValueParameter keyValueParameter = null;
				String inputQualities = data[3].substring(0, j);
				if (inputQualities.length() == 0) {
					tempArray = new String[0];
				} else {
					tempArray = inputQualities.split("\\,");
				}
				n = 0;
				for (int i = 0; i < tempArray.length; i++) {
					int k = tempArray[i].indexOf("-");
					int from = Integer.parseInt((k < 0) ? tempArray[i] : tempArray[i].substring(0, k));
					int to = Integer.parseInt((k < 0) ? tempArray[i] : tempArray[i].substring(k + 1));
					for (int l = from; l <= to; l++) {
						String[] fields = printQualitiesVector.get(l).split("\\|");
						// An empty quality value is replaced by "300" before it becomes the
						// parameter value.
						if (fields[2].length() == 0) {
							fields[2] = "300";
						}
						String paperQualityParam = fields[1];
						int resId = 0;
						try {
							resId = R.string.class.getField(paperQualityParam.toLowerCase().replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_")).getInt(null);
						} catch (Exception e) {}
						if (resId == 0) {
							keyValueParameter = new FixedKeyValueParameter(fields[0], paperQualityParam, fields[2]);
						} else {
							keyValueParameter = new KeyValueParameter(context, fields[0], resId, fields[2]);
						}
						printout.addValue(keyValueParameter);
						if (defaultInputQuality == n) {
							printout.setDefaultValue(keyValueParameter);
							try {
								printout.setSelectedValue(keyValueParameter, false);
							} catch (Exception e) {
								PrinterManager.reportError(e);
							}
						}
						n++;
					}
				}

				j = data[4].indexOf(";");
				int defaultDuplexMode = Integer.parseInt(data[4].substring(j + 1));
				StringParameter stringParameter = null;
				String duplexModes = data[4].substring(0, j);
				if (duplexModes.length() == 0) {
					tempArray = new String[0];
				} else {
					tempArray = duplexModes.split("\\,");
				}
				n = 0;
				for (int i = 0; i < tempArray.length; i++) {
					int k = tempArray[i].indexOf("-");
					int from = Integer.parseInt((k < 0) ? tempArray[i] : tempArray[i].substring(0, k));
					int to = Integer.parseInt((k < 0) ? tempArray[i] : tempArray[i].substring(k + 1));
					for (int l = from; l <= to; l++) {
						String[] fields = duplexModesVector.get(l).split("\\|");
						String duplexModeParam = fields[1];
						int resId = 0;
						try {
							resId = R.string.class.getField(duplexModeParam.toLowerCase().replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_")).getInt(null);
						} catch (Exception e) {}
						if (resId == 0) {
							stringParameter = new FixedStringParameter(fields[0], duplexModeParam);
						} else {
							stringParameter = new StringParameter(context, fields[0], resId);
						}
						duplex.addValue(stringParameter);
						if (defaultDuplexMode == n) {
							duplex.setDefaultValue(stringParameter);
							try {
								duplex.setSelectedValue(stringParameter, false);
							} catch (Exception e) {
								PrinterManager.reportError(e);
							}
						}
						n++;
					}
				}

			} catch (Exception e) {
				PrinterManager.reportError(e);
				e.printStackTrace();
			}
		}
		
		// Only choices that received values are applied, so the fixed-list branch applies paper
		// and print mode only.
		if (paper.getValuesList().size() > 0) {
			applyParameters(paper);
		}
		if (printout.getValuesList().size() > 0) {
			applyParameters(printout);
		}
		if (tray.getValuesList().size() > 0) {
			applyParameters(tray);
		}
		if (duplex.getValuesList().size() > 0) {
			applyParameters(duplex);
		}
		
	}
	
	@Override
	public boolean checkPrintAllowed(Vector<PrintPage> pages, int copies, final PrintProgressListener listener) {
		// When the base check refuses, the method returns false without calling any listener
		// method.
		if (!super.checkPrintAllowed(pages, copies, listener)) {
			return false;
		}
		PrintResult result = PrintResult.OK;
		int completedPages = 0;
		
		listener.onStart();
		
		Bitmap bitmap = null;
		try {
			// Unsupported models get no renderer run; the detail carries the printer name.
			if (jobInfo == null) {
				result = PrintResult.PRINTING_ERROR;
				Result detail = Result.ERROR_PRINTER_UNSUPPORTED;
				detail.setMessage(name);
				result.setDetail(detail);
			} else {
				
				// Fields 0 and 2 form the renderer path, and field 3 is the renderer's first
				// argument.
				String selectedChoices[] = jobInfo.split("\\|");
				
				int paperWidth = 0;
				int paperHeight = 0;
				int imageLeft = 0;
				int imageTop = 0;
				// size limitations
				int bandHeight = 1024;
				byte[] bytes = null;
				int bytesPerRow = 0;
				boolean isMemoryLow = false;
				
				int dpiX = getParameters().getHorizontalDpi();
				int dpiY = getParameters().getVerticalDpi();
				// Both resolutions are halved together until each is at most 600, which keeps
				// their ratio. 2400x1200 becomes 1200x600, then 600x300.
				while (dpiX > 600 || dpiY > 600) {
					dpiX = dpiX/2;
					dpiY = dpiY/2;
				}
				
				// halve the band height until the band and some spare memory can be allocated
				while (true) {
					if (bandHeight < 5) {
						break;
					}
					MemoryManager.collectGarbage();
					try {
						// Margins and sizes are in points and are converted to device pixels.
						// Letter at 300 dpi with a zero margin gives a paperWidth of 612*300/72 =
						// 2550.
						imageLeft = getParameters().getPrintArea().left * dpiX / 72;
						int imageRight = (getParameters().getWidth() - getParameters().getPrintArea().right) * dpiX / 72;
						imageTop = getParameters().getPrintArea().top * dpiY / 72;
						int imageBottom = (getParameters().getHeight() - getParameters().getPrintArea().bottom) * dpiY / 72;
						paperWidth = getParameters().getWidth() * dpiX / 72 - imageLeft - imageRight;
						paperHeight = getParameters().getHeight() * dpiY / 72 - imageTop - imageBottom;
						
						// Keeps a 4-byte-per-pixel band below 16777216 bytes. Larger bands skip
						// the allocation and simply halve.
						if (4 * bandHeight * paperWidth < 16777216) {
							bitmap = Bitmap.createBitmap(paperWidth, bandHeight, Bitmap.Config.ARGB_8888);
							if (bitmap != null) {
								bytesPerRow = bitmap.getRowBytes();
								bytes = new byte[bandHeight * bytesPerRow];
								byte[] buffer = new byte[65536];
								if (buffer != null) {
									// The 1024x256 probe bitmap checks that some memory remains
									// free beyond the band buffers. It is freed at once, and only
									// its success ends the loop.
									Bitmap probe = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
									if (probe != null) {
										probe.recycle();
										break;
									}
								}
							}
						}
					} catch (OutOfMemoryError e) {
						if (bitmap != null) {
							bitmap.recycle();
							bitmap = null;
						} else {
							// An extra collection runs once, when allocation fails with nothing
							// allocated and the band is already below 256 rows.
							if (!isMemoryLow && bandHeight < 256) {
								isMemoryLow = true;
								MemoryManager.collectGarbage();
							}
						}
						bytes = null;
					}
					bandHeight = bandHeight/2;
				}
				
				MemoryManager.collectGarbage();
				// After the loop, bitmap is non-null only if a band of at least 8 rows fit.
				if (bitmap == null) {
					result = PrintResult.PRINTING_ERROR;
					result.setDetail(Result.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
				}
				
				if (result == PrintResult.OK) {
					listener.onSending();
					
					if (transport instanceof TransportIpp) {
						((TransportIpp) transport).setCredentials(driverVersion, driverVendor);
					}
					
					// the whole job is sent again after the transport was upgraded on HTTP error 426
					while (result == PrintResult.OK) {
						
						OutputStream stream = transport.openStream(false);
						
						// The renderer executable lives under an internal directory chosen by
						// jobInfo field 0, and its parent is the working directory.
						File rendererDir = new File(MemoryManager.getInternalDir(selectedChoices[0]), selectedChoices[2]);
												
						String paperId = getParameters().getPaper().getSelectedValue().getId();
						
						ChoiceParameter modeParameter = getParameters().getParameter("printoutmode");
						ParameterValue modeItem = null;
						if (modeParameter != null) {
							modeItem = modeParameter.getSelectedValue();
						}
						String mode = "";
						if (modeItem != null) {
							mode = modeItem.getId();
						}
						boolean monoMode = false;
						// The ".MONO" suffix is stripped from the mode id before it is passed on,
						// and it turns on one-byte gray output.
						if (mode.endsWith(".MONO")) {
							mode = mode.substring(0, mode.length() - 5);
							monoMode = true;
						}
						
						ChoiceParameter duplexParameter = getParameters().getParameter("duplexmode");
						ParameterValue duplexItem = null;
						if (duplexParameter != null) {
							duplexItem = duplexParameter.getSelectedValue();
						}
						String duplexMode = "None";
						if (duplexItem != null) {
							duplexMode = duplexItem.getId();
						}
						
						ChoiceParameter trayParameter = getParameters().getParameter("tray");
						ParameterValue trayItem = null;
						if (trayParameter != null) {
							trayItem = trayParameter.getSelectedValue();
						}
						String tray = "Auto";
						if (trayItem != null) {
							tray = trayItem.getId();
						}
						
						String cmd[] = null;
						// Arguments in order: renderer-specific field, pixel width, pixel height,
						// horizontal dpi, color flag, paper id, mode, duplex mode id (default
						// "None") and tray id (default "Auto").
						cmd = new String[] {
								rendererDir.getAbsolutePath(),
								selectedChoices[3],
								String.valueOf(paperWidth),
								String.valueOf(paperHeight),
								String.valueOf(dpiX),
								monoMode ? "MONO" : "COLOR",
								paperId,
								mode,
								duplexMode,
								tray
						};

						// The renderer reads raw rows on stdin and writes printer data on stdout,
						// which the pump copies to the transport.
						final Process process = Runtime.getRuntime().exec(cmd, null, rendererDir.getParentFile());
						
						// A pump left from an earlier run is interrupted before the new one takes
						// its place.
						if (pumpThread != null) {
							pumpThread.interrupt();
						}
						pumpThread = new StreamPump();
						pumpThread.startCopying(process.getInputStream(), stream);
						
						final String[] errorText = new String[1];
						// Collects every stderr line, joined by newlines, so the text can be
						// attached to a write failure below.
						final Thread errorThread = new Thread() {
							@Override
							public void run() {
								try {
									DataInputStream stderr = new DataInputStream(process.getErrorStream());
									String s;
									while (true) {
										s = stderr.readLine();
										if (s == null) {
											break;
										}
										if (errorText[0] == null) {
											errorText[0] = s;
										} else {
											errorText[0] += "\n" + s;
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
									PrinterManager.reportError(e);
								}
							}
						};
						errorThread.start();
						
						OutputStream output = process.getOutputStream();
						try {
							// Renders the whole page list once per copy; cancellation is checked
							// before each copy and each page.
							for (int copy = 0; copy < copies && !listener.isCancelled(); copy++) {
								for (int k = 0; k < pages.size() && !listener.isCancelled(); k++) {
									
									listener.onPageStart(k);
									PrintPage page = pages.elementAt(k);
									listener.onPageProgress(k, 0);
									
									for (int i = 0; i < paperHeight;) {
										int bandRows = paperHeight - i;
										if (bandRows > bandHeight) {
											bandRows = bandHeight;
										}
										
										// The band bitmap from the previous step, or from the
										// allocation probe, is freed before the next band is
										// rendered.
										if (bitmap != null) {
											bitmap.recycle();
											bitmap = null;
											MemoryManager.collectGarbage();
										}
										try {
											bitmap = page.getBitmap(new Rect(imageLeft, imageTop + i, imageLeft + paperWidth, imageTop + i + bandRows));
										} catch (OutOfMemoryError e) {
											MemoryManager.collectGarbage();
											bandHeight = bandHeight/2;
											if (bandHeight < 4) {
												throw new Exception(context.getString(R.string.error_oom));
											}
											bytes = new byte[bandHeight * bytesPerRow];
											continue;
										}
										
										// ARGB_8888 pixels are copied as four bytes each, red
										// first, with each row taking getRowBytes bytes.
										bitmap.copyPixelsToBuffer(ByteBuffer.wrap(bytes));
										
										int width = bitmap.getWidth() * (monoMode ? 1 : 3);
										int rowLength = width;
										int paddedLength;
										// Each output row holds 3 bytes per pixel in color or 1 in
										// mono, padded with zeros to a multiple of 4 bytes. For
										// example, 2550 color pixels give 7650 bytes, so paddedLength =
										// ((61200 + 31) / 32) * 4 = 7652, and the last 2 bytes are
										// zero.
										paddedLength = ((width * 8 + 31) / 32) * 4;
										// width now holds the per-row byte gap between 4*width and
										// the bitmap's row stride, which is skipped after each
										// row.
										width = bitmap.getRowBytes() - bitmap.getWidth() * 4;
										
										int src = 0;
										// Each row is compacted in place at the start of bytes.
										// Since at most 3 bytes are written for every 4 read, m
										// never passes src, so unread pixels are not overwritten.
										for (int l = 0; l < bandRows; l++) {
											int m = 0;
											do {
												if (monoMode) {
													// Gray value from red, green and blue weights that
													// sum to 1024, so the 10-bit shift divides by the
													// total and keeps the result within 0 to 255.
													bytes[m] = (byte) (
															((bytes[src + 0] & 0xFF) * 306 +
															(bytes[src + 1] & 0xFF) * 601 +
															(bytes[src + 2] & 0xFF) * 117) >> 10);
													m++;
												} else {
													bytes[m++] = bytes[src];
													bytes[m++] = bytes[src + 1];
													bytes[m++] = bytes[src + 2];
												}
												src += 4;
											} while (m < rowLength);
											src += width;

											for (; m < paddedLength; m++) {
												bytes[m] = 0x00;
											}
											output.write(bytes, 0, m);
											output.flush();
											
											// Waits until the pump is blocked on the renderer's
											// stdout for more than 10 ms or has ended, so rows are
											// not written faster than the output drains. A pump
											// that ended with an error aborts the job.
											while (pumpThread.isAlive() && !pumpThread.isStalled()) {
												Thread.yield();
											}
											if (!pumpThread.isAlive()) {
												Exception pumpError = pumpThread.getError();
												if (pumpError != null) {
													throw pumpError;
												}
											}
										}
										i += bandRows;
										listener.onPageProgress(k, i * 100 / paperHeight);
									}
									// Counts pages across all copies, so with 2 copies of 3 pages
									// a full run reports 6.
									completedPages++;
								}
							}
							
							listener.onSendingFinished();
							
							// Closing stdin tells the renderer the input has ended. Then wait for
							// it to exit, and for the pump to write the rest of its output.
							output.close();
							process.waitFor();
							pumpThread.join();
							if (pumpThread.getError() != null) {
								throw pumpThread.getError();
							}
						} catch (Exception e) {
							// A renderer still running is stopped, so that its stderr ends; the
							// stderr of one that has exited is read to its end.
							try {
								process.exitValue();
							} catch (IllegalThreadStateException running) {
								process.destroy();
							}
							errorThread.join();
							try {
								stream.close();
							} catch (Exception closeError) {
								closeError.printStackTrace();
							}
							if (errorText[0] != null && e != pumpThread.getError() && (e instanceof IOException || "Broken pipe".equals(e.getMessage()))) {
								// report the renderer's error output together with the write failure
								throw new Exception(errorText[0], e);
							}
							throw e;
						}
						stream.flush();
					
						// Set only when an HTTP 426 reply switches the IPP transport to upgraded
						// mode; the loop then reopens the stream and sends the whole job again.
						boolean upgraded = false;
						try {
							String transportError = transport.getError();
							if (transportError != null) {
								result = PrintResult.PRINTING_ERROR;
								Result detail = Result.ERROR_TRANSPORT;
								detail.setMessage(transportError);
								result.setDetail(detail);
							}
						} catch (Exception e) {
							String msg = e.getMessage();
							// The upgrade is tried once: an already upgraded transport rethrows,
							// and the outer catch reports the failure.
							if (msg != null && msg.indexOf("HTTP error 426") > 0 && transport instanceof TransportIpp && !((TransportIpp) transport).isUpgraded()) {
								((TransportIpp) transport).setUpgraded(true);
								upgraded = true;
							} else if (msg != null && msg.indexOf("HTTP error 401") > 0) {
								result = PrintResult.PRINTING_ERROR;
								Result.ERROR_UNAUTHORIZED.setMessage(e.getMessage());
								result.setDetail(Result.ERROR_UNAUTHORIZED);
							} else {
								throw e;
							}
						} finally {
							try {
								// The transport is closed after every attempt, even one that is
								// about to be retried, and a close failure overrides the result.
								transport.close();
							} catch (Exception e) {
								result = PrintResult.PRINTING_ERROR;
								Result detail = Result.ERROR_INTERNAL;
								detail.setMessage(e.getMessage());
								result.setDetail(detail);
							}
						}
						if (!upgraded) {
							break;
						}
					}
				}
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			result = PrintResult.PRINTING_ERROR;
			String msg = e.getMessage();
			Result detail = Result.ERROR_INTERNAL;
			// Connection-failure messages are reported as the printer being unreachable; any other
			// message is reported as an internal error.
			if (msg != null && (msg.contains("failed to connect") || msg.contains("Connection timed out") || msg.contains("Host is down"))) {
				detail = Result.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			detail.setMessage(msg);
			result.setDetail(detail);
			PrinterManager.reportError(e);
		}
		
		finally {
			// Frees the last band bitmap on every path, including errors.
			if(bitmap!=null){
				bitmap.recycle();
			}
		}
		
		if (listener.isCancelled()) {
			// Cancel present, set cancel result code
			result = PrintResult.CANCEL;
		}
		// Reports the outcome through the listener. Once the base check passes, the method returns
		// true even when printing failed.
		listener.onFinish(result, pages.size(), completedPages);

		return true;
	}
	
	/**
	 * Copies the renderer output to the transport stream.
	 */
	private class StreamPump extends Thread {
		
		/**
		 * Set by startCopying before the thread starts, so run always sees both streams.
		 */
		InputStream input;
		OutputStream output;
		/**
		 * reading and readStart are shared with the print thread and are only touched under this
		 * object's lock.
		 */
		boolean reading;
		long readStart;
		Exception error;
		final byte buffer[] = new byte[8192];
		/**
		 * Number of bytes held in buffer that are not yet written; flushBuffer resets it to 0.
		 */
		int bufferLength = 0;
		
		/**
		 * Must be called once per pump, because it starts the thread.
		 */
		public void startCopying(InputStream input, OutputStream output) {
			this.input = input;
			this.output = output;
			start();
		}
		
		/**
		 * Reads up to 4096 bytes at a time and gathers them in the 8192-byte buffer. The buffer is
		 * written when the next chunk would not fit and again at end of input. A write failure
		 * stores its error and ends the thread.
		 */
		@Override
		public void run() {
			
			byte[] array = new byte[4096];
			try {
				while (true) {
					int len = readChunk(array);
					if (len == -1) {
						flushBuffer();
						return;
					}
					if (bufferLength + len > buffer.length && !flushBuffer()) {
						return;
					}
					System.arraycopy(array, 0, buffer, bufferLength, len);
					bufferLength += len;
				}
			} catch (Exception e) {
				error = e;
				e.printStackTrace();
				PrinterManager.reportError(e);
			}
			
		}
		
		/**
		 * True only while a read has been blocked for more than 10 ms, meaning the renderer has no
		 * more output ready for now.
		 */
		boolean isStalled() {
			boolean result = false;
			if (isAlive()) {
				// isAlive() means that thread is running
				// isStalled() check is sensitive to a moment between read() finishes and set of reading = false
				synchronized (this) {
					if (reading && System.currentTimeMillis() - readStart > 10) {
						result = true;
					}
				}
			}
			return result;
		}
		
		/**
		 * Marks the blocking read with its start time so isStalled can tell waiting apart from
		 * copying.
		 */
		int readChunk(byte[] array) throws IOException {
			synchronized (this) {
				reading = true;
				readStart = System.currentTimeMillis();
			}
			int len = input.read(array);
			synchronized (this) {
				reading = false;
			}
			return len;
		}
		
		/**
		 * Writes the buffered bytes and returns false if writing fails, storing the exception for
		 * getError.
		 */
		boolean flushBuffer() {
			try {
				if (transport.getUri().startsWith("bjnp://")) {
					// we should look for ESC[K<0x02>\0\0 and <?xml and flush before them
					int flushed = 0;
					// flushed marks the first unwritten byte. With markers at 100 and 300 in 500
					// bytes, the writes cover 0-99 and 100-299, and the last write covers 300-499.
					// A marker starting in the final five bytes is not matched.
					for (int i = 0; i < bufferLength; ++i) {
						if (buffer[i] == 0x1B) {
							if (i + 5 < bufferLength) {
								if (buffer[i + 1] == '[' && buffer[i + 2] == 'K' && buffer[i + 3] == 0x02 && buffer[i + 4] == 0 && buffer[i + 5] == 0) {
									if (flushed < i) {
										output.write(buffer, flushed, i - flushed);
										output.flush();
										flushed = i;
									}
								}
							}
						} else if (buffer[i] == '<') {
							if (i + 5 < bufferLength) {
								if (buffer[i + 1] == '?' && buffer[i + 2] == 'x' && buffer[i + 3] == 'm' && buffer[i + 4] == 'l' && buffer[i + 5] == ' ') {
									if (flushed < i) {
										output.write(buffer, flushed, i - flushed);
										output.flush();
										flushed = i;
									}
								}
							}
						}
					}
					// The last segment is written without a flush of its own.
					if (flushed < bufferLength) {
						output.write(buffer, flushed, bufferLength - flushed);
					}
				} else {
					output.write(buffer, 0, bufferLength);
				}
				bufferLength = 0;
				return true;
			} catch (Exception e) {
				error = e;
				return false;
			}
		}
		
		Exception getError() {
			return error;
		}
		
	}
	
}
