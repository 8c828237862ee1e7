/*
 * Prints pages on a roll printer by rendering each page in horizontal bitmap chunks and streaming
 * them as 1-bit image bands over a transport. The constructor registers a paper choice of five
 * roll lengths, whose width depends on whether the model name ends in "III", with "roll2" as
 * default and selected, plus a single "normal" printout mode. After the base check passes,
 * checkPrintAllowed finds a chunk height that memory allows, writes every page for every copy, and
 * reports progress and the final result to the listener.
 */
package com.torrofen.printservice.core.driver;

import com.torrofen.printservice.Result;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.ParameterValue;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.R;
import com.torrofen.printservice.core.printerparameters.ChoiceParameter;
import com.torrofen.printservice.core.printerparameters.KeyValueParameter;
import com.torrofen.printservice.core.printerparameters.PaperSize;
import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.core.transport.TransportIpp;
import com.torrofen.printservice.log.MemoryManager;

import java.io.OutputStream;
import java.util.Vector;

public class RollPrinterDriver extends PrinterDriver {
	
	
	public RollPrinterDriver(String printerName, String printerModel, TransportBase transport, Context context) {
		super(printerName, printerModel, transport, context);
		ChoiceParameter paperParam = new ChoiceParameter(context, "paper", R.string.parameter_paper, true);
		// Sizes are in points (1/72 inch); at 203 dpi the 224-point width gives 224*203/72 = 631
		// px, minus 33 px of margin on each side from the 12..212 print area, so 565 printable
		// pixels.
		if (printerModel.endsWith("III")) {
			paperParam.addValue(new PaperSize(context, "roll1", R.string.paper_3x3, 224, 230, new Rect(12, 0, 212, 230), ""));
			paperParam.addValue(new PaperSize(context, "roll2", R.string.paper_3x5, 224, 360, new Rect(12, 0, 212, 360), ""));
			paperParam.addValue(new PaperSize(context, "roll3", R.string.paper_3x7, 224, 504, new Rect(12, 0, 212, 504), ""));
			paperParam.addValue(new PaperSize(context, "roll4", R.string.paper_3x9, 224, 648, new Rect(12, 0, 212, 648), ""));
			paperParam.addValue(new PaperSize(context, "roll5", R.string.paper_3x11, 224, 792, new Rect(12, 0, 212, 792), ""));
			
		} else {
			paperParam.addValue(new PaperSize(context, "roll1", R.string.paper_2x3, 164, 230, new Rect(14, 0, 150, 230), ""));
			paperParam.addValue(new PaperSize(context, "roll2", R.string.paper_2x5, 164, 360, new Rect(14, 0, 150, 360), ""));
			paperParam.addValue(new PaperSize(context, "roll3", R.string.paper_2x7, 164, 504, new Rect(14, 0, 150, 504), ""));
			paperParam.addValue(new PaperSize(context, "roll4", R.string.paper_2x9, 164, 648, new Rect(14, 0, 150, 648), ""));
			paperParam.addValue(new PaperSize(context, "roll5", R.string.paper_2x11, 164, 792, new Rect(14, 0, 150, 792), ""));
		}
		
		// Only "roll2" is made both default and selected; a failure to select it is reported and
		// construction continues.
		for (ParameterValue parameterValue : paperParam.getValuesList()) {
			if (parameterValue.getId().equals("roll2")) {
				paperParam.setDefaultValue(parameterValue);
				try {
					paperParam.setSelectedValue(parameterValue, false);
				} catch (Exception e) {
					PrinterManager.reportError(e);
				}
			}
		}

		applyParameters(paperParam);

		ChoiceParameter printoutModeParam = new ChoiceParameter(context, "printoutmode", R.string.parameter_printoutmode, false);
		KeyValueParameter paperValue = new KeyValueParameter(context, "normal", R.string.printoutmode_normal, "203x203", "");
		printoutModeParam.addValue(paperValue);
		printoutModeParam.setDefaultValue(paperValue);
		try {
			printoutModeParam.setSelectedValue(paperValue, false);
		} catch (Exception e) {
			PrinterManager.reportError(e);
		}

		applyParameters(printoutModeParam);
		
	}

	
	@Override
	public boolean checkPrintAllowed(Vector<PrintPage> pages, int copies, PrintProgressListener progressListener) {
		
		// False is returned only when the base check rejects the job; every other outcome, errors
		// included, reaches the listener through onFinish.
		if (!super.checkPrintAllowed(pages, copies, progressListener)) {
			return false;
		}
		
		PrintResult result = PrintResult.OK;
		Result detail = null;
		int pagesPrinted = 0;
		
		Bitmap chunk = null;
		byte[] bandCommand;
		
		progressListener.onStart();
		
		try {

		    int paddingLeft = 0;
		    int paddingRight = 0;
		    int paddingTop = 0;
		    int paddingBottom = 0;
		    // Heights 1024, 512, ... down to 8 are tried; a successful attempt breaks out before
		    // the halving, so chunkHeight keeps the height that worked.
		    int chunkHeight = 1024;
		    boolean trimmed = false;
		    int dpiX = getParameters().getHorizontalDpi();
		    int dpiY = getParameters().getVerticalDpi();
		    int widthPx = 0;
		    int heightPx = 0;
		    
		    // halve the chunk height until a chunk bitmap can be allocated
		    while (chunkHeight > 4) {
		    	MemoryManager.collectGarbage();
		        // Margins convert from points to pixels with integer division, e.g. 12*203/72 =
		        // 33.
		        paddingLeft = getParameters().getPrintArea().left * dpiX / 72; 
		        paddingRight = (getParameters().getWidth() - getParameters().getPrintArea().right) * dpiX / 72; 
		        paddingTop = getParameters().getPrintArea().top * dpiY / 72; 
		        paddingBottom = (getParameters().getHeight() - getParameters().getPrintArea().bottom) * dpiY / 72; 
		        widthPx = getParameters().getWidth() * dpiX / 72 - paddingLeft - paddingRight;
		        heightPx = getParameters().getHeight() * dpiY / 72 - paddingTop - paddingBottom;
		        
                try {
                	// allocate chunk
                	if ((widthPx * 4 * chunkHeight) < 16777216) {
                		chunk = Bitmap.createBitmap(widthPx, chunkHeight, Bitmap.Config.ARGB_8888);
                		if (chunk != null) {
                			// make sure some memory is still left besides the chunk
    	                	byte[] reserve = new byte[65536];
    	                	if (reserve != null) {
    	                		reserve = null;
    	                		Bitmap probe = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
    	                		if (probe != null) {
    	                			probe.recycle();
    	                			break;
    	                		}
    	                	}
    	                }
                	}
                } catch (OutOfMemoryError e) {
                	if (chunk != null) {
                		chunk.recycle();
                		chunk = null;
                	} else {
                		// The first failure below 256 rows with no chunk triggers one extra
                		// garbage collection.
                		if (!trimmed && chunkHeight < 256) {
                			trimmed = true;
                			MemoryManager.collectGarbage();
                		}
                	}
                }
                chunkHeight /= 2;
            }
            MemoryManager.collectGarbage();

	        // Chunk is still null when every height down to 8 failed or was over the size cap.
	        if (chunk == null) {
            	result = PrintResult.PRINTING_ERROR;
            	detail = Result.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE;
            	result.setDetail(detail);
            }

	        if (result == PrintResult.OK) {
	            progressListener.onSending();
	        
	            if (transport instanceof TransportIpp) {
	    			((TransportIpp) transport).setCredentials(driverVersion, driverVendor);
	    		}
	        }

	        // Runs at most twice: the only retry happens after an HTTP 426 from an IPP transport
	        // that was not yet upgraded; the finally block closes the transport before the retry
	        // reopens the stream.
	        for (;result == PrintResult.OK;) {
	        	OutputStream out = transport.openStream(false);
	        	try {

				for (int copy = 0; copy < copies; copy++) {
		        	if (progressListener.isCancelled()) break;
	                for (int page = 0; page < pages.size(); page++) {
	                	if (progressListener.isCancelled()) break;
	                	// ESC '3' with 0 sets line spacing to zero so that consecutive 8-row bands
	                	// print without gaps.
	                	byte[] commandSpacing = {0x1B, '3', 0x0};
	                	out.write(commandSpacing);
	                	
	            		progressListener.onPageStart(page);
	                    PrintPage printPage = pages.elementAt(page);
	            		progressListener.onPageProgress(page, 0);
	            		int line = 0;
	                    while (line < heightPx && !progressListener.isCancelled()) {
	            			// The last chunk is clipped to the rows left, e.g. 1014 rows with
	            			// chunkHeight 1024 gives a single 1014-row chunk.
	            			int currentChunkHeight = ((heightPx - line) > chunkHeight) ? chunkHeight : (heightPx - line);
	                        // Frees the previous chunk, including the one from the sizing loop,
	                        // before the page bitmap for the next rectangle is fetched.
	                        if (chunk != null) {
                       		    chunk.recycle();
                       		    chunk = null;
                       		    MemoryManager.collectGarbage();
	                        }
	                        try {
	                            chunk = printPage.getBitmap(new Rect(paddingLeft, line + paddingTop, widthPx + paddingLeft, line + paddingTop + currentChunkHeight));
	                        } catch (OutOfMemoryError e) {
	                        	MemoryManager.collectGarbage();
	                            chunkHeight /= 2;
	                            if (chunkHeight < 4) {
	                                throw new Exception(context.getString(R.string.error_oom));
	                            }
	                            continue;
	                        }
	                        int width = chunk.getWidth();
	                        int height = chunk.getHeight();
	                        for (int y = 0; y < height; y += 8) {
	                        	if (y >= height) {
	                        		continue;
	                        	}
	                        	
	                        	// The last band of a chunk may hold fewer than 8 rows; its unused
	                        	// low bits stay zero.
	                        	int dataHeight = 8;
			                    if (height - y <= dataHeight) {
			                    	dataHeight = height - y;
			                    }
			                    // Band layout is ESC, '*', mode byte, width low byte, width high
			                    // byte, one data byte per column, then a line feed; width 565
			                    // gives 53 and 2.
			                    bandCommand = new byte[width + 6];
			                    for (int i = 0; i < bandCommand.length; i++) {
			                    	bandCommand[i] = 0;
			                    }

			                    bandCommand[0] = 27;	// ESC
			                    bandCommand[1] = 42;	// *
			                    bandCommand[2] = 1;	// mode flag (m)
			                    bandCommand[3] = (byte) (width % 256);
			                    bandCommand[4] = (byte) (width / 256);

			                    int counter = 0;
			                    for (int x = 0; x < width; x++) {
			                        int bitAppend = 0;
			                        // Row y sets bit 7 (1 << (8-1) = 128) and row y+7 sets bit 0;
			                        // counter always equals x.
			                        for (int i = y; i < y + dataHeight; i++) {
			                        	int sample = chunk.getPixel(x, i);
			                            bitAppend++;
			                            // Luminance uses weights .3 red, .59 green, .1 blue; pure
			                            // red gives 76 and prints, while white gives 252 and stays
			                            // blank.
			                            int gray = (int) ((((0x00FF0000 & sample) >> 16) * .3) + ((0x000000FF & sample) * 0.1 + ((0x0000FF00 & sample) >> 8) * .59));
			                            if (gray < 128) {
			                                bandCommand[counter + 5] = (byte) ((1 << (8 - bitAppend)) | bandCommand[counter + 5]);
			                            }
			                        }
			                        counter++;
			                    }
			                    bandCommand[5 + width] = 10;
			                	out.write(bandCommand);
			            		// Progress counts rows already sent on this page as a percentage
			            		// of heightPx.
			            		progressListener.onPageProgress(page, ((y + line) * 100) / heightPx);
			                    Thread.sleep(10);
	                        }
	                        line += currentChunkHeight;
	                    }
	                    // ESC '2' restores the default line spacing after each page.
	                    out.write(27);
	                    out.write(50);
	                    // Counts pages across all copies, so it can exceed pages.size().
	                    pagesPrinted++;
	                }
				}

				out.flush();
				
		        	// A transport error reported after the flush turns a completed pass into a
		        	// transport failure.
		        	String error = transport.getError();
		        	if (error != null) {
		        		result = PrintResult.PRINTING_ERROR;
		        		detail = Result.ERROR_TRANSPORT;
		        		detail.setMessage(error);
		        		result.setDetail(detail);
		        	}
        		} catch (Exception e) {
        			String message = e.getMessage();
            		// indexOf > 0 matches only when the status text is not at the very start of
            		// the message.
            		if (message != null && message.indexOf("HTTP error 426") > 0 && transport instanceof TransportIpp
            				&& !((TransportIpp) transport).isUpgraded()) {
						((TransportIpp) transport).setUpgraded(true);
						pagesPrinted = 0;
						continue;
            		}
            		if (message != null && message.indexOf("HTTP error 401") > 0) {
            			result = PrintResult.PRINTING_ERROR;
                		detail = Result.ERROR_UNAUTHORIZED;
                		detail.setMessage(e.getMessage());
                		result.setDetail(detail);
                		// Leaves the loop so that progressListener.onFinish reports the error.
                		break;
        			} else {
        				// Other failures are rethrown; the finally block closes the transport
        				// first, and the outer handler classifies them.
        				throw(e);
	    			}
	    		} finally {
					try {
						transport.close();
					} catch (Exception e) {
						// A failure to close overrides the result, even after all pages were
						// written.
						result = PrintResult.PRINTING_ERROR;
						detail = Result.ERROR_INTERNAL;
						detail.setMessage(e.getMessage());
						result.setDetail(detail);
					}
				}
	        	break;
	        }
		} catch (Exception e) {
        	e.printStackTrace();
			result = PrintResult.PRINTING_ERROR;

			String message = e.getMessage();
			detail = Result.ERROR_INTERNAL;
			// Connection-failure messages are mapped to the off-network detail; everything else
			// stays an internal error.
			if (message != null && (message.contains("failed to connect")
					|| message.contains("Connection timed out") || message.contains("Host is down"))) {
				detail = Result.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}

			detail.setMessage(e.getMessage());
        	result.setDetail(detail);
        	PrinterManager.reportError(e);
        } finally {
        	// Frees the chunk on every exit path, including errors thrown while printing.
        	if (chunk != null) {
        		chunk.recycle();
        		chunk = null;
        	}
        }
        
        // Cancellation takes precedence over any error result set above.
        if (progressListener.isCancelled()) {
			result = PrintResult.CANCEL;
		}

        progressListener.onFinish(result, pages.size(), pagesPrinted);
        
        return true;
        
	}	
		
}
