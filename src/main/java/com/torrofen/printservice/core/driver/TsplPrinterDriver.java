/*
 * Drives a label printer that takes text commands. The constructor offers up to three label sizes
 * and one 203x203 print mode. checkPrintAllowed first probes memory for the largest band height,
 * starting at 1024 rows and halving. It then fetches each page in bands of that height, splits
 * each band into chunks of up to 128 rows, error-diffuses them into packed one-bit rows and
 * streams them. The selected paper size sets both the SIZE command and the bytes sent per row, and
 * an IPP transport may resend once after a protocol upgrade.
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

public class TsplPrinterDriver extends PrinterDriver {

	public TsplPrinterDriver(String name, String model, TransportBase transport, Context context) {

		super(name, model, transport, context);
		
		// supported paper sizes
		ChoiceParameter param = new ChoiceParameter(context, "paper", R.string.parameter_paper, true);
		// Sizes and print areas are in 1/72 inch, since the driver later scales them by dpi/72;
		// the last argument is parsed as the bytes per bitmap row.
		param.addValue(new PaperSize(context, "2x3in", R.string.paper_2x3, 144, 216, new Rect(6, 12, 138, 204), "48"));

		
		PaperSize paper3x4 = new PaperSize(context, "3x4in", R.string.paper_3x4, 216, 288, new Rect(6, 12, 210, 276), "74");
		param.addValue(paper3x4);
		
		PaperSize paper4x6 = null;
		// Models whose name contains alpha-3r, in any case, get no 4x6 size and default to 3x4
		// instead.
		if (model.toLowerCase().contains("alpha-3r") != true){
			
			paper4x6 = new PaperSize(context, "4x6in", R.string.paper_4x6, 288, 432, new Rect(6, 12, 282, 420), "99");
			param.addValue(paper4x6);
		}
		
		param.sortValues();
		
		ParameterValue defaultPaper;
		
		if (model.toLowerCase().contains("alpha-3r") != true){
			
			defaultPaper = paper4x6;
		} else {
			
			defaultPaper = paper3x4;
		}
		
		// The default is both stored and selected, so a job prints with it even if nothing is
		// chosen.
		param.setDefaultValue(defaultPaper);
		try {
			param.setSelectedValue(defaultPaper, false);
		} catch (Exception e) {
			PrinterManager.reportError(e);
		}
		applyParameters(param);
		
		param = new ChoiceParameter(context, "printoutmode", R.string.parameter_printoutmode, false);
		param.addValue(new KeyValueParameter(context, "normal", R.string.printoutmode_normal, "203x203"));
		// Only one value exists, so this loop just finds normal and makes it default and selected.
		for (ParameterValue pv : param.getValuesList())
			if (pv.getId().equals("normal")) {
				param.setDefaultValue(pv);
				try {
					param.setSelectedValue(pv, false);
				} catch (Exception e) {
					PrinterManager.reportError(e);
				}
			}
		applyParameters(param);
	}

	
	@Override
	public boolean checkPrintAllowed(Vector<PrintPage> pages, int copies, PrintProgressListener listener) {
		// When the base class rejects the job this returns false without calling the listener;
		// otherwise the listener gets onStart and later onFinish.
		if (super.checkPrintAllowed(pages, copies, listener) == false)
			return false;
		OutputStream os = null;
		PrintResult result = PrintResult.OK;
		
		listener.onStart();
		Bitmap byteBitmap = null;
		int[] pixels = null;
		int i, j, k;
		int pageWidth, pageHeight;
		int printedPages = 0;
		int margin_left, margin_right, margin_top, margin_bottom;
		int xdpi, ydpi;
		
		try {
			xdpi = getParameters().getHorizontalDpi();
			ydpi = getParameters().getVerticalDpi();
			margin_left = (getParameters().getPrintArea().left * xdpi) / 72;  // inches * DPI
			margin_right = ((getParameters().getWidth() - getParameters().getPrintArea().right) * xdpi) / 72;
			margin_top = (getParameters().getPrintArea().top * ydpi) / 72;
			margin_bottom = ((getParameters().getHeight() - getParameters().getPrintArea().bottom) * ydpi) / 72;
			// Worked example for 4x6 at 203 dpi: 432*203/72 = 1218 rows, top and bottom margins
			// 12*203/72 = 33 each, so pageHeight = 1152.
			pageWidth = (getParameters().getWidth() * xdpi) / 72 - margin_left - margin_right;
			pageHeight = (getParameters().getHeight() * ydpi) / 72 - margin_top - margin_bottom;


			int blockHeight = 1024;
			
			boolean recycled = false;
			
			// Tries heights 1024, 512, down to 8; the break skips the halving, so blockHeight
			// keeps the first height that fit, and each failed try frees its bitmap first.
			while (blockHeight > 4) {
				try {
					MemoryManager.collectGarbage();
					margin_left = (getParameters().getPrintArea().left * xdpi) / 72;  // inches * DPI
					margin_right = ((getParameters().getWidth() - getParameters().getPrintArea().right) * xdpi) / 72;
					margin_top = (getParameters().getPrintArea().top * ydpi) / 72;
					margin_bottom = ((getParameters().getHeight() - getParameters().getPrintArea().bottom) * ydpi) / 72;
					pageWidth = (getParameters().getWidth() * xdpi) / 72 - margin_left - margin_right;
					pageHeight = (getParameters().getHeight() * ydpi) / 72 - margin_top - margin_bottom;
					
					// Skips heights whose ARGB bitmap, at 4 bytes per pixel, would reach 16777216
					// bytes; width 780 with 1024 rows needs 3,194,880 bytes and passes.
					if (pageWidth * 4 * blockHeight < 16777216) {
						byteBitmap = Bitmap.createBitmap(pageWidth, blockHeight, Bitmap.Config.ARGB_8888);
						if (byteBitmap != null) {
							// Holds up to 128 rows of pixels plus one extra row, starting at
							// pageWidth*128, for the diffusion error.
							pixels = new int[pageWidth * (128 + 1)];
							// The 64 KB array and the 1024x256 bitmap only test spare memory; the
							// test bitmap is freed at once.
							if (new byte[65536] != null) {
								Bitmap test = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
								if (test != null) {
									test.recycle();
									break;
								}
							}
						}
					}
				} catch(OutOfMemoryError e) {
					if (byteBitmap != null) {
						byteBitmap.recycle();
						byteBitmap = null;
					} else if (!recycled){
						if (blockHeight < 256){  
						MemoryManager.collectGarbage();
						recycled = true;
						}
					}
					pixels = null;
				}
				blockHeight /= 2;
			}
			
			MemoryManager.collectGarbage();
			// Null here means every height down to 8 failed.
			if (byteBitmap == null)	{ // OK, we've reached minimum block size
				result = PrintResult.PRINTING_ERROR;
				result.setDetail(Result.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}
			
			if (result == PrintResult.OK) {
	        
				listener.onSending();

		        if (transport instanceof TransportIpp)
				{
					((TransportIpp) transport).setCredentials(driverVersion, driverVendor);
				}

				// Runs once, and again only when an IPP server asks for an upgrade; every other
				// path breaks or returns.
				while (result == PrintResult.OK) {
					os = transport.openStream(false);
					// Each copy resends the whole page set, each page as its own label with its
					// own PRINT; cancellation is checked between pages and between bands.
					for (int c = 0; c < copies && !listener.isCancelled(); ++c) {
						for (i = 0; i < pages.size() && !listener.isCancelled(); ++i) {
						
							
							PaperSize paperSize = (PaperSize)getParameters().getPaper().getSelectedValue();
							// Columns past bytesPerRow*8 are dropped from every row.
							int bytesPerRow = Integer.parseInt(paperSize.format);
							if (paperSize.getId().equals("2x3in"))
								os.write("SIZE 2,3\r\n".getBytes());
							else
								if (paperSize.getId().equals("3x4in"))
									os.write("SIZE 3,4\r\n".getBytes());
								else
									if (paperSize.getId().equals("4x6in"))
										os.write("SIZE 4,6\r\n".getBytes());	
							os.write("GAP 0,0\r\n".getBytes());
							os.write("CLS\r\n".getBytes());	
							
							listener.onPageStart(i);
							PrintPage page = pages.elementAt(i);
							
							// The height sent here must equal the number of rows written below,
							// each bytesPerRow bytes long.
							os.write(("BITMAP 0,0," + Integer.toString(bytesPerRow) + "," + Integer.toString(pageHeight) + ",0," ).getBytes());
							
							listener.onPageProgress(i, 0);
							int bandRows = 0;
							// j advances only after a band is written, so a retry after running
							// out of memory refetches the same rows at half the height.
							for (j = 0; j < pageHeight && !listener.isCancelled();) {
								bandRows = pageHeight - j;
								if (bandRows > blockHeight) 
									bandRows = blockHeight;
									// Frees the previous band, or the probe bitmap on the first
									// band, before each fetch.
									if (byteBitmap != null){
										byteBitmap.recycle();
										byteBitmap = null;
										MemoryManager.collectGarbage();
									}
									
									
								try {	
									byteBitmap = page.getBitmap(new Rect(0 + margin_left, 0 + margin_top + j, pageWidth + margin_left, margin_top + j + bandRows));
									
								} catch (OutOfMemoryError e) {
									
									MemoryManager.collectGarbage();
	
									blockHeight /= 2;
									// Below 4 rows the exception goes to the outer catch and ends
									// the job as an error.
									if (blockHeight >= 4) {
										continue;
									} else {
										throw new Exception(context.getString(R.string.error_oom));
									}
								}				
								
								for (k = 0; k < bandRows;) {
									// For example, bandRows = 300 is handled as chunks of 128, 128 and
									// 44 rows.
									int addr = 0, chunkRows = k + 128 > bandRows ? bandRows - k : 128;
									// Chunk rows are copied to the start of pixels; the error row
									// after them is left alone, so error carries into the next
									// chunk and band.
									byteBitmap.getPixels(pixels, 0, byteBitmap.getWidth(), 0, k, byteBitmap.getWidth(), chunkRows);
									int[] prevError = new int[3];
									for (int l = 0; l < (chunkRows); l++){
										// error of the previous row is kept behind the 128 pixel rows
										int offset = pageWidth * 128;
										int errorLeft = offset - 1;
										int errorRight = offset + 1;
										byte[] rowBits = new byte[bytesPerRow];
										
									
										for (int x = 0; x < pageWidth; x++) {
											// A row carries only bytesPerRow * 8 columns; at 203 dpi,
											// 4x6in gives pageWidth 812 - 16 - 16 = 780, which is
											// under 99 * 8 = 792.
											if (x < (bytesPerRow * 8)){
												int r = (pixels[addr + x] >> 16) & 0xff;
												int g = (pixels[addr + x] >> 8) & 0xff;
												int b = (pixels[addr + x]) & 0xff;
												
												// Weights sum to 1000, so white is 255000 and the
												// threshold 128000 is mid grey.
												int lum = 299 * r + 587 * g + 114 * b;
												// Gathered Floyd–Steinberg error: weight 7 from the
												// left pixel (already rewritten for this row), 1
												// from the upper-left (prevError keeps its old value
												// because that slot was overwritten), 5 from above
												// and 3 from the upper-right, 16 in total.
												int err = prevError[0] + 5 * pixels[offset];
												if (x  + 1 < pageWidth)
													err += 3 * pixels[errorRight];
												if (x  - 1 >= 0)
													err += 7 * pixels[errorLeft];
												int value = err / 16 + lum;
												if (value < 0)
													value = 0;
												if (value > 255000)
													value = 255000;
												// A dark pixel sets its bit and keeps value as
												// positive error, lightening neighbours; a light one
												// keeps value minus 255000, so lum 200000 leaves
												// -55000 and darkens them.
												if (value < 128000){
													rowBits[x / 8] |= 1 << (7 - (x % 8));
												} else 
													value -= 255000;
												prevError[0] = pixels[offset];
												// This slot now holds the current row's error, read
												// as left error by column x+1 and as above error by
												// the next row.
												pixels[offset] = value;	
												errorLeft++;
												offset++;
												errorRight++;

											}
										}
										// The inversion sends dark pixels as 0 bits and light
										// pixels as 1 bits.
										for (int g = 0; g < rowBits.length; g++)
											rowBits[g] = (byte)(rowBits[g] ^ 0xFFFFFFFF);
										os.write(rowBits);
										
										addr += pageWidth;
								
									}
								k += chunkRows;

								// For pageHeight 1152, the first 128-row chunk of the first band
								// reports 128*100/1152 = 11.
								listener.onPageProgress(i, (j + k) * 100 / pageHeight);
								}
								j += bandRows;
	
							}

						// Ends the bitmap data, then PRINT outputs the label.
						os.write("\r\n".getBytes());	
						os.write("PRINT 1,1\r\n".getBytes());
						os.flush();
						printedPages++;
						}
					}
					try {
						// Transport errors are read only after all data is written, either as a
						// message here or as a thrown exception.
						String transportError = transport.getError();
						if (transportError != null) {
							result = PrintResult.PRINTING_ERROR;
							Result detail = Result.ERROR_TRANSPORT;
							detail.setMessage(transportError);
							result.setDetail(detail);
						}
					} catch (Exception e) {
						String message = e.getMessage();
						// the server asks for a protocol upgrade: resend over the upgraded connection
						if (message != null && message.indexOf("HTTP error 426") > 0
								&& transport instanceof TransportIpp
								&& !((TransportIpp) transport).isUpgraded()) {
							((TransportIpp) transport).setUpgraded(true);
							// Counts restart because every page is resent; the finally closes the
							// transport before the loop reopens it.
							printedPages = 0;
							continue;
						}
						// Errors other than 401 go on to the outer catch.
						if (message == null || message.indexOf("HTTP error 401") <= 0)
							throw e;
						result = PrintResult.PRINTING_ERROR;
						Result detail = Result.ERROR_UNAUTHORIZED;
						detail.setMessage(e.getMessage());
						result.setDetail(detail);
						// Reports the finish to the listener, then returns false.
						listener.onFinish(
							listener.isCancelled() ? PrintResult.CANCEL : result, pages.size(), printedPages);
						return false;
					} finally {
						// Clearing os keeps the outer catch from closing the transport a second
						// time.
						os = null;
						try {
							transport.close();
						} catch (Exception e) {
				    		result = PrintResult.PRINTING_ERROR;
				    		Result detail = Result.ERROR_INTERNAL;
				    		detail.setMessage(e.getMessage());
							result.setDetail(detail);
						}
					}
					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Closes the transport only while a stream from openStream is still held.
			if (os != null) {
				try {
					transport.close();
				} catch (Exception e2) {
					PrinterManager.reportError(e2);
				}
			}
			result = PrintResult.PRINTING_ERROR;
			String message = e.getMessage();
			Result detail = Result.ERROR_INTERNAL;
			if (message != null) {
				// Connection failures, recognised by message text, map to network unreachable; all
				// else stays an internal error.
				if (message.contains("failed to connect") || message.contains("Connection timed out") || message.contains("Host is down")) 
					detail = Result.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			detail.setMessage(e.getMessage());
			result.setDetail(detail);

			PrinterManager.reportError(e);
		} finally {
			if (byteBitmap != null)
				byteBitmap.recycle();
			
		}

		listener.onFinish(
			listener.isCancelled() ? PrintResult.CANCEL : result, pages.size(), printedPages);
		// Returns true even when result is an error; only a base-class rejection or a 401 returns
		// false.
		return true;
	}

}
