/*
 * Sets up a printer driver with three paper sizes and one printout mode, and prints each page as
 * rows of 1-bit pixels through the transport. A print call enters through checkPrintAllowed, which
 * refuses when PrinterStatus is not ready and otherwise routes by the fillPattern field. The four
 * test values go to printPatternPages, which writes a fixed generated bitmap for every page and
 * copy. LT_IMAGE_PRTGRAPHIC goes to printImagePages, which reads each page bitmap in strips, turns
 * it to black and white by error diffusion and streams the rows. Both paths run the superclass
 * check first, open one transport stream per page and copy, and report through the
 * PrintProgressListener from onStart to onFinish.
 */
package com.torrofen.printservice.core.driver;

import com.torrofen.printservice.Result;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.ParameterValue;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.core.printerparameters.ChoiceParameter;
import com.torrofen.printservice.core.printerparameters.KeyValueParameter;
import com.torrofen.printservice.core.printerparameters.PaperSize;
import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.core.transport.TransportIpp;
import com.torrofen.printservice.core.transport.TransportN5;
import com.torrofen.printservice.core.transport.TransportN5.BitWriter;
import com.torrofen.printservice.log.MemoryManager;
import com.torrofen.printservice.R;
import com.device.printer.control.Cleanup;
import com.device.printer.control.PrinterStatus;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

public class DriverN5 extends PrinterDriver {
	
	/**
	 * Selects the print path in checkPrintAllowed; the default sends real page images rather than
	 * a test pattern.
	 */
	FillPattern fillPattern = FillPattern.LT_IMAGE_PRTGRAPHIC;
	
	public DriverN5(String name, String model, TransportBase transport, Context context) {
		super(name, model, transport, context);
		
		// create & apply new parameters
		
		// paper size choice 
		ChoiceParameter paperSizeChoice = new ChoiceParameter(context, "paper", R.string.parameter_paper, true);

		// add values
		paperSizeChoice.addValue(new PaperSize(context, "3x3in", R.string.paper_3x3, 216, 216, new Rect(0, 0, 216, 216), "99"));
		// Sizes are in 1/72 inch, as the dpi * size / 72 conversions below show, so 216 by 288 is
		// 3 by 4 inches. printImagePages parses the last argument as the number of bytes per
		// output row.
		paperSizeChoice.addValue(new PaperSize(context, "3x4in", R.string.paper_3x4, 216, 288, new Rect(0, 0, 216, 288), "99"));
		paperSizeChoice.addValue(new PaperSize(context, "3x6in", R.string.paper_3x6, 216, 432, new Rect(0, 0, 216, 432), "99"));
		
		// sort & choose default & apply
		paperSizeChoice.sortValues();
		// The default and selection are set after sorting, so both are the first value in sorted
		// order; a failed selection is only printed.
		paperSizeChoice.setDefaultValue(paperSizeChoice.getValuesList().get(0));
		try {
			paperSizeChoice.setSelectedValue(paperSizeChoice.getValuesList().get(0), false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		applyParameters(paperSizeChoice);

		// printout mode paramater
		ChoiceParameter printoutModeChoice = new ChoiceParameter(context, "printoutmode", R.string.parameter_printoutmode, false); 
		printoutModeChoice.addValue(new KeyValueParameter(context, "normal", R.string.printoutmode_normal, "192x192"));
		// Only one value is added, so this loop just finds "normal" and makes it both default and
		// selected.
		for(ParameterValue value : printoutModeChoice.getValuesList()) {
			if (value.getId().equals("normal")) {
				printoutModeChoice.setDefaultValue(value);
				try {
					printoutModeChoice.setSelectedValue(value, false);
				} catch (Exception e) {
					PrinterManager.reportError(e);
				}
			}
		}
		applyParameters(printoutModeChoice);
	}
 
	/*
	 * вывод картинок, сгенерированных внутри принтсервиса
	 */
	private boolean printPatternPages(Vector<PrintPage> pages, int nCopies, PrintProgressListener ppListener) {
		
		// Calls the superclass check, not this class's override, which would route straight back
		// into this method.
		if (!super.checkPrintAllowed(pages, nCopies, ppListener))
			return false;

		PrintResult res = PrintResult.OK;
				
		ppListener.onStart();
	    
	    int pp_dpiX = getParameters().getHorizontalDpi();
	    int pp_dpiY = getParameters().getVerticalDpi();
	    // keep the resolution at or below 600 dpi
	    while (pp_dpiX > 600 || pp_dpiY > 600) {
	    	// Both axes are halved together, so their ratio holds; for example 1200 by 1200 is
	    	// halved once to 600 by 600.
	    	pp_dpiX /= 2;
	    	pp_dpiY /= 2;
	    }

	    // no margins
	    int pp_left = 0;
	    int pp_symbolsPerLine = 0;
	    int pp_firstLine = 0;
	    int pp_lastLine = 0;
	    
	    // Multiplying before dividing keeps precision: at 192 dpi the 216-unit width gives 192 *
	    // 216 / 72 = 576 pixels. Here these sizes only request and log the page bitmap.
	    int pp_bmpWidth = pp_dpiX * getParameters().getWidth()/72 - pp_left - pp_symbolsPerLine;
	    int pp_bmpHeight = pp_dpiY * getParameters().getHeight()/72 - pp_firstLine - pp_lastLine;
		TransportN5.logMessage("TAG", "!!! DriverN5: pp_height " + pp_bmpHeight);

		ppListener.onSending();

		try {
			// Copies form the outer loop and pages the inner one, so each page of each copy gets
			// its own stream and its own write of the pattern.
			for (int i = 0; i < nCopies && !ppListener.isCancelled(); i++)
			for (int page = 0; page < pages.size() && !ppListener.isCancelled(); page++) {
				MemoryManager.collectGarbage();
				ppListener.onPageStart(page);

				PrintPage prPage = pages.elementAt(page);

				ppListener.onPageProgress(page, 0);
				TransportN5.logMessage("TAG", "!!! DriverN5: Page " + page + ", h=" + prPage.getBitmap(new Rect(0, 0, pp_bmpWidth, pp_bmpHeight)).getHeight() + ", w=" + prPage.getBitmap(new Rect(0, 0, pp_bmpWidth, pp_bmpHeight)).getWidth());

				String dirPath = TransportN5.getTestDirPath();
				File file = null;
				if (dirPath != null) {
					file = new File(dirPath);
				}


				ppListener.onPageProgress(page, 100);
				// The finally below closes this stream even when the write throws.
				OutputStream out = transport.openStream(false);
				try {
				
				byte[] buffer = null;
				int pp_heightLines = 255;
				switch (fillPattern) {
				case DIAGONAL:
	                //пиксилы по диагонали 
					pp_heightLines = 255;
					// Rows are 576 pixels, or 72 bytes, so this buffer is 72 * 255 = 18360 bytes.
					// With a slope of 255/576 (about 0.443) x runs from 0 to 575 while y climbs
					// from 0 to about 254, truncated to int.
					buffer = new byte[576 * pp_heightLines/8];
		    		float xCur = 0, yPerColumn = 1.0f; 
		    		yPerColumn = 255 * 1.0f/576;
		    		float yCur = 0;
		    		for (int line = 0; line < 576; line++) {
	    				BitWriter.setPixel(buffer, (int)xCur, (int)yCur, (byte)1);
		    			xCur += 1;
		    			yCur += yPerColumn;
		    		}
	    			break;
				case STRIPES:
	                //полосы
					pp_heightLines = 1152;
					// 72 * 1152 = 82944 bytes, each set to 255 - 15 = 0xF0, that is bits 11110000.
					buffer = new byte[576 * pp_heightLines/8];
		    		Arrays.fill(buffer, (byte)(255 - 15));
					break;
				case VERT_HALF:
	                //вертикально - полоса шириной в половину
					pp_heightLines = 1152;
					buffer = new byte[576 * pp_heightLines/8];
			        // y is a byte column from 0 to 71 and buffer[y + 72 * line] addresses it in
			        // each row, so the first 36 bytes of every row are 0xFF and the rest zero.
			        for (int y = 0; y < 72; y++)
			    		for (int line = 0; line < 1152; line++) {
			    			buffer[y + 576*line/8] = (y < 36) ? (byte)255 : 0;
			    		}
					break;
				case TWO_BUFFERS:
	                //два небольших бордера
					pp_heightLines = 576;
					// 576 * 576 / 8 = 41472 bytes; coordinates 0, 1, 574 and 575 are set in both
					// argument positions, giving a two-pixel line along all four edges of the
					// square.
					buffer = new byte[576 * pp_heightLines/8];
			        for (int x = 0; x < 576; x++) {
			        	BitWriter.setPixel(buffer, x, 0, (byte)1);
			        	BitWriter.setPixel(buffer, x, 1, (byte)1);
			        	BitWriter.setPixel(buffer, x, 575, (byte)1);
			        	BitWriter.setPixel(buffer, x, 574, (byte)1);
			        	BitWriter.setPixel(buffer, 0, x, (byte)1);
			        	BitWriter.setPixel(buffer, 1, x, (byte)1);
			        	BitWriter.setPixel(buffer, 575, x, (byte)1);
			        	BitWriter.setPixel(buffer, 574, x, (byte)1);
					}
					break;
				// checkPrintAllowed sends this value to printImagePages, so it never reaches here
				// and the buffer written below is always allocated.
				case LT_IMAGE_PRTGRAPHIC:
					break;
				}
				
	            
				TransportN5.logMessage("TAG", "!!! DriverN5: xpage w = " + 576 + ", height = " + pp_heightLines);
				TransportN5.logMessage("TAG", "!!! DriverN5: end filling buffer " + buffer.length);
	            
				out.write(buffer);
				TransportN5.logMessage("TAG", "!!! DriverN5: end data write");
				out.flush();

				} finally {
					out.close();
				}
			}
		} catch (OutOfMemoryError e) {
			TransportN5.logMessage("TAG", "!!! DriverN5: OutOfMemoryError");
			e.printStackTrace();
			res = PrintResult.PRINTING_ERROR;
			Result detail = Result.ERROR_EXCEPTION;
			detail.setMessage(e.getMessage());
			res.setDetail(detail);
		} catch (Exception e) {
			e.printStackTrace();
			TransportN5.logMessage("TAG", "!!! DriverN5: some exception" + e.getMessage());
			res = PrintResult.PRINTING_ERROR;
			Result detail = Result.ERROR_INTERNAL;
			detail.setMessage(e.getMessage());
			res.setDetail(detail);
		} finally {
			Cleanup.cleanup();
		}
		// Cancellation overrides the result; this path reports zero pages completed.
		ppListener.onFinish(ppListener.isCancelled() ? PrintResult.CANCEL : res, pages.size(), 0);

		return res == PrintResult.OK;
		
	}
	
	/*
	 * вывод картинок, посланных из вне (перевод в черно-белые картинки и последующий вывод на печать)
	 */
	private boolean printImagePages(Vector<PrintPage> pages, int nCopies, PrintProgressListener ppListener) {
		
		// Uses the superclass check for the same reason as printPatternPages.
		if (!super.checkPrintAllowed(pages, nCopies, ppListener))
			return false;
	
		int page;
		OutputStream out = null;

		PrintResult res;
		res = PrintResult.OK;
	    
		ppListener.onStart();

	    // Working with bitmaps
	    Bitmap bmp = null;
		int pages_ok = 0; 

		try {
		    // no margins
		    int pp_left = 0;
		    int pp_top = 0;
		    int pp_firstLine = 0;
		    int pp_lastLine = 0;
		    int pp_symbolsPerLine = 0;

		    int pp_dpiX = getParameters().getHorizontalDpi();
		    int pp_dpiY = getParameters().getVerticalDpi();
		    int pp_bmpWidth = pp_dpiX * getParameters().getWidth()/72 - pp_left - pp_symbolsPerLine;
		    int pp_bmpHeight = pp_dpiY * getParameters().getHeight()/72 - pp_firstLine - pp_lastLine;

			int rowBytes;
		    int currentLine;
		    // Heights 1024, 512 and so on down to 8 are tried, and the loop stops at the first
		    // where the strip bitmap, stripData, a 64 KiB reserve and a 1024 by 256 test bitmap
		    // all allocate; bmp and stripData stay allocated for the whole job.
		    int stripHeight = 1024;
		    boolean trimmed = false;
		    int[] stripData = null;

			// find a strip height for which the bitmaps fit in memory
			while (stripHeight > 4) {
				MemoryManager.collectGarbage();
				try {
				    pp_bmpWidth = pp_dpiX * getParameters().getWidth()/72 - pp_left - pp_symbolsPerLine;
				    pp_bmpHeight = pp_dpiY * getParameters().getHeight()/72 - pp_firstLine - pp_lastLine;
					// Heights whose ARGB strip would reach 16 MiB are skipped without allocating;
					// at width 576, 576 * 4 * 1024 = 2359296 bytes passes at once.
					if (pp_bmpWidth * 4 * stripHeight < 16 * 1024 * 1024) {
						bmp = Bitmap.createBitmap(pp_bmpWidth, stripHeight, Bitmap.Config.ARGB_8888);
						if (bmp != null) {
							// 129 rows: up to 128 pixel rows read per pass plus one row at index
							// width * 128 that carries diffused error from row to row.
							stripData = new int[pp_bmpWidth * 129];
							byte[] reserve = new byte[65536];
							if (reserve != null) {
								// The test bitmap is recycled at once; it only proves there is
								// room beyond the strip.
								Bitmap test_bmp = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
					            if (test_bmp != null) {
					            	test_bmp.recycle();
									break;
					            }
							}
						}
					}
				} catch (OutOfMemoryError e) {
					// A partly built set is freed before the next, smaller height; if the strip
					// bitmap itself failed, one extra collection is tried once the height is under
					// 256.
					if (bmp != null) {
						bmp.recycle();
						bmp = null;
					} else if (!trimmed && stripHeight < 256) {
						trimmed = true;
						MemoryManager.collectGarbage();
					}
					stripData = null;
				}
				
				stripHeight /= 2;
			}

			MemoryManager.collectGarbage();
			// Only when every tried height failed does bmp remain null here.
			if (bmp == null) {
	    		res = PrintResult.PRINTING_ERROR;
	    		res.setDetail(Result.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
	    	}

			if (res == PrintResult.OK) {
				ppListener.onSending();
				pages_ok = 0; 
				// Normally runs once; the whole job repeats only through the continue taken after
				// a transport upgrade.
				while (res == PrintResult.OK) {
					pages_ok = 0;
					for (int i = 0; i < nCopies && !ppListener.isCancelled(); i++)
					for (page = 0; page < pages.size() && !ppListener.isCancelled(); page++) {
			    		// out is cleared after each page, so it is non-null in the outer finally
			    		// only when a page failed part way.
			    		out = transport.openStream(false);

						// The selected paper's format string, such as "99", caps each row at that
						// many bytes, here 792 pixels.
						rowBytes = Integer.parseInt(((PaperSize)getParameters().getPaper().getSelectedValue()).format);

						ppListener.onPageStart(page);

						PrintPage prPage = pages.elementAt(page);

						TransportN5.logMessage("TAG", "!!! DriverN5: xpage w = " + prPage.getBitmap(new Rect(0, 0, pp_bmpWidth, pp_bmpHeight)).getWidth() + ", h=" + prPage.getBitmap(new Rect(0, 0, pp_bmpWidth, pp_bmpHeight)).getHeight());

						ppListener.onPageProgress(page, 0);
						
						currentLine = 0;
			            // Sends the page in horizontal strips of at most stripHeight lines.
			            while (currentLine < pp_bmpHeight && !ppListener.isCancelled()) {
							int pp_lines = pp_bmpHeight - currentLine;
				            if (pp_lines > stripHeight) {
				            	pp_lines = stripHeight;
				            }
					        
							// Recycles the previous strip, including the probe bitmap on the first
							// pass, so only one strip bitmap is held at a time.
							if (bmp != null) {
								bmp.recycle();
								bmp = null;
								MemoryManager.collectGarbage();
							}
							try {
								Rect sourceRect = new Rect(pp_left, currentLine + pp_top, pp_left + pp_bmpWidth, currentLine + pp_top + pp_lines);
								bmp = prPage.getBitmap(sourceRect);
								TransportN5.logMessage("TAG", "!!! DriverN5: pp_цidth " + pp_bmpWidth);
							} catch (OutOfMemoryError e) {
					    		MemoryManager.collectGarbage();
								// After an out-of-memory error the strip is halved and the same
								// currentLine is retried; under 4 lines the job fails with the
								// out-of-memory message.
								stripHeight /= 2;
								if (stripHeight < 4) {
									throw new Exception(context.getString(R.string.error_oom));
								}
								continue;
							}
	
							int line = 0;
							while (line < pp_lines) {
								int step = 128;
								// Passes of at most 128 rows match the pixel rows stripData has
								// room for.
								if (line + 128 > pp_lines) {
									step = pp_lines - line;
								}
								// Pixels are packed with the bitmap's width as stride while
								// rowStart steps by pp_bmpWidth, so the page bitmap is expected to
								// be pp_bmpWidth wide.
								bmp.getPixels(stripData, 0, bmp.getWidth(), 0, line, bmp.getWidth(), step);

								TransportN5.logMessage("TAG", "!!! DriverN5: xbmp w = " + bmp.getWidth());

								// error diffusion to 1 bit per pixel; the diffused error is kept in the row after the pixel rows
								int[] prevError = new int[3];
								int errorRow = pp_bmpWidth * 128;
								int rowStart = 0;
								for (int row = 0; row < step; row++) {
									byte[] line_buff = new byte[rowBytes];
									int errPos = errorRow;
									int errLeft = errorRow - 1;
									int errRight = errorRow + 1;
									int x;
									// Pixels beyond rowBytes bytes per row are dropped, because
									// line_buff has only rowBytes bytes.
									for (x = 0; x < pp_bmpWidth && x < rowBytes * 8; x++) {
										int color = stripData[rowStart + x];
										// The weights 299, 587 and 114 sum to 1000, so gray runs
										// from 0 to 255000, in thousandths of an 8-bit level.
										int gray = ((color >> 16) & 0xff) * 299 + ((color & 0xff) * 114 + ((color >> 8) & 0xff) * 587);
										// errPos holds the previous row's value at x (weight 5)
										// and errRight the one at x + 1 (weight 3); errLeft was
										// already overwritten and holds this row's x - 1 (weight
										// 7); prevError[0] is the previous row's x - 1 value saved
										// before overwriting (weight 1). The weights total 16,
										// divided out below.
										int error = prevError[0] + stripData[errPos] * 5;
										if (x + 1 < pp_bmpWidth) {
											error += stripData[errRight] * 3;
										}
										if (x - 1 >= 0) {
											error += stripData[errLeft] * 7;
										}
										int value = error / 16 + gray;
										if (value < 0) {
											value = 0;
										}
										if (value > 255000) {
											value = 255000;
										}
										// Values under 128000 print black and keep their whole
										// value as error; lighter ones store value - 255000.
										// Example: gray 127500 with no error prints black and adds
										// about 7 * 127500 / 16 = 55781 to the next pixel.
										if (value < 128000) {
											// Bits are packed most significant first, so pixel 0
											// is bit 7 of byte 0.
											line_buff[x / 8] |= 1 << (7 - x % 8);
										} else {
											value -= 255000;
										}
										prevError[0] = stripData[errPos];
										stripData[errPos] = value;
										errLeft++;
										errPos++;
										errRight++;
									}
									// Only the bytes covering the pixels handled are sent: width
									// 576 gives 72 bytes even though rowBytes is 99, and width 600
									// gives 75.
									out.write(line_buff, 0, x / 8 + (x % 8 > 0 ? 1 : 0));
									rowStart += pp_bmpWidth;
								}
								line += step;
				            	// Progress is the share of page lines done, for example 256 of 864
				            	// lines gives 29.
				            	ppListener.onPageProgress(page, 100 * (currentLine + line)/pp_bmpHeight);
					        }
							currentLine += pp_lines;
						}
						
		                out.flush();
		                out.close();
		                out = null;
		                
		                pages_ok++;
		            }

					try {
						// The transport is checked once, after all copies and pages have been
						// streamed.
						String transportError = transport.getError();
						if (transportError != null) {
							res = PrintResult.PRINTING_ERROR;
							Result detail = Result.ERROR_TRANSPORT;
							detail.setMessage(transportError);
							res.setDetail(detail);
						}
					} catch (Exception e) {
						TransportN5.logMessage("TAG", "!!! DriverN5: exception 1");
						e.printStackTrace();
						String message = e.getMessage();
						// indexOf > 0 requires the text after the message start. The continue
						// re-enters the while with res still OK, so every copy and page is sent
						// again, with pages_ok reset.
						if (message != null && message.indexOf("HTTP error 426") > 0 && transport instanceof TransportIpp && !((TransportIpp) transport).isUpgraded()) {
							// repeat the job over a secure connection
							((TransportIpp) transport).setUpgraded(true);
							continue;
						}
						// Any failure other than 401 goes to the outer catch as a general error.
						if (message == null || message.indexOf("HTTP error 401") <= 0) {
							throw e;
						}
						res = PrintResult.PRINTING_ERROR;
						Result detail = Result.ERROR_UNAUTHORIZED;
						detail.setMessage(e.getMessage());
						res.setDetail(detail);
						// The listener is told here because the return skips the onFinish at the
						// end; the finally still closes the transport first.
						ppListener.onFinish(res, pages.size(), pages_ok);
						return false;
					} finally {
						try {
							// Runs on every exit from the try above, including the continue and
							// the return, so a retry starts on a closed transport.
							transport.close();
						} catch (Exception e) {
							res = PrintResult.PRINTING_ERROR;
							Result detail = Result.ERROR_INTERNAL;
							detail.setMessage(e.getMessage());
							res.setDetail(detail);
						}
					}
					break;
				}
			}
		} catch (Exception e) {
			TransportN5.logMessage("TAG", "!!! DriverN5: exception 2");
			e.printStackTrace();
			res = PrintResult.PRINTING_ERROR;
			String message = e.getMessage();
			Result detail = Result.ERROR_INTERNAL;
			// These connection messages are reported as the printer being unreachable; any other
			// exception stays ERROR_INTERNAL.
			if (message != null && (message.contains("failed to connect") || message.contains("Connection timed out") || message.contains("Host is down"))) {
				detail = Result.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			detail.setMessage(e.getMessage());
			res.setDetail(detail);
			PrinterManager.reportError(e);
		} finally {
			// Frees the last strip bitmap and any stream left open by a failure, whatever the
			// outcome.
			if (bmp != null) {
				bmp.recycle();
			}
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
        // Cancellation overrides the result, and pages_ok counts pages finished in the last pass.
        ppListener.onFinish(ppListener.isCancelled() ? PrintResult.CANCEL : res, pages.size(), pages_ok);

		return res == PrintResult.OK;
	}

	/**
	 * Overrides the shared check to act as the print entry point: a not-ready printer ends the job
	 * through onFinish with no page printed, otherwise the result is that of the chosen print
	 * path.
	 */
	@Override
	public boolean checkPrintAllowed(Vector<PrintPage> pages, int nCopies, PrintProgressListener ppListener) {
    	// check ready state
		if (!PrinterStatus.isReady()) {
            PrintResult res = PrintResult.PRINTING_ERROR;
            res.setDetail(Result.ERROR_N5_PRINTER_NOT_READY);
            ppListener.onFinish(res, pages.size(), 0);
            return false;
        }
		
		switch (fillPattern) {
		case DIAGONAL:
		case STRIPES:
		case VERT_HALF:
		case TWO_BUFFERS:
			return printPatternPages(pages, nCopies, ppListener);
		case LT_IMAGE_PRTGRAPHIC:
			return printImagePages(pages, nCopies, ppListener);
		}
		return false;
	}
	
	/**
	 * The first four values print fixed test patterns, and LT_IMAGE_PRTGRAPHIC prints the pages'
	 * own images.
	 */
	enum FillPattern {
		DIAGONAL,
		TWO_BUFFERS,
		STRIPES,
		VERT_HALF,
		LT_IMAGE_PRTGRAPHIC,
	}
}
