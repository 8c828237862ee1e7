/*
 * Drives Star printers through the StarIO library. The constructor splits the driver name into a
 * port name and port settings, then builds the paper-size and printout-mode choices from the model
 * string. checkPrintAllowed finds a band height that fits in memory, renders each page of each
 * copy band by band through PrintPage.getBitmap, and hands every band to printBitmap. printBitmap
 * turns a band into raster, cut or feed commands chosen by the port settings and print mode, and
 * sendData joins them, opens the port, checks printer status before and after writing, and
 * releases the port. Progress, cancellation and the final PrintResult are reported through the
 * PrintProgressListener.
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
import com.torrofen.printservice.core.internal.StarMicronicsProvider;
import com.torrofen.printservice.core.printerparameters.ChoiceParameter;
import com.torrofen.printservice.core.printerparameters.KeyValueParameter;
import com.torrofen.printservice.core.printerparameters.PaperSize;
import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.log.CutCommandBuilder;
import com.torrofen.printservice.log.MemoryManager;
import com.torrofen.printservice.log.RasterCommandBuilder;
import com.torrofen.printservice.R;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class StarIoDriver extends PrinterDriver {
	
	private String portName;
	private String portSettings;
	
	boolean paperSensing = true;
	boolean coverSensing = true;
	
	public StarIoDriver(String driverName, String model, TransportBase transport, Context context) {
		
		super(driverName, model, transport, context);

		// For a name like "portName:ABC portSettings:xyz" this yields "ABC", because the -1 drops
		// the single separator before "portSettings". If "portSettings" is absent, indexOf gives
		// -1, the end index becomes -2, and substring throws StringIndexOutOfBoundsException.
		portName = driverName.substring(driverName.indexOf("portName:") + "portName:".length(), driverName.indexOf("portSettings") - 1);
		// Everything after "portSettings:" up to the end. It is later tested for "portable"
		// ignoring case, and in printBitmap for "escpos" with case kept.
		portSettings = driverName.substring(driverName.indexOf("portSettings:") + "portSettings:".length());
		
		ChoiceParameter basePaperSize = new ChoiceParameter(context, "paper", R.string.parameter_paper, true);
		
		// Models are matched as case-insensitive substrings of the model. Each list is scanned on
		// its own, so a model matching several lists gets every matching size set, and the
		// last match becomes the default. If nothing matches, no paper values are added.
		// Non-portable settings never offer the 2-inch sizes.
		if (portSettings.toLowerCase().contains("portable")) {
		
			// Breaking out of the labelled block stops the scan at the first matching name. That
			// way a list's sizes are added once, even when several names from the same list occur
			// in the model.
			loop: {
				for (String item : StarMicronicsProvider.sm200Models) {
					if (model.toLowerCase().contains(item.toLowerCase())) {
						PaperSize defaultSize;
						// The last argument is the format string that checkPrintAllowed parses as
						// the raster width for printBitmap. At 203 dpi, the 164-wide paper with
						// print area 14..150 gives exactly 384 dots (see the margin arithmetic
						// there).
						basePaperSize.addValue(defaultSize = new PaperSize(context, "roll1", R.string.paper_2x3, 164, 230, new Rect(14, 0, 150, 230), "384"));
						basePaperSize.addValue(new PaperSize(context, "roll2", R.string.paper_2x5, 164, 360, new Rect(14, 0, 150, 360), "384"));
						basePaperSize.addValue(new PaperSize(context, "roll3", R.string.paper_2x7, 164, 504, new Rect(14, 0, 150, 504), "384"));
						basePaperSize.addValue(new PaperSize(context, "roll4", R.string.paper_2x9, 164, 648, new Rect(14, 0, 150, 648), "384"));
						basePaperSize.addValue(new PaperSize(context, "roll5", R.string.paper_2x11, 164, 792, new Rect(14, 0, 150, 792), "384"));
						basePaperSize.addValue(new PaperSize(context, "roll6", R.string.paper_2x22, 164, 1584, new Rect(14, 0, 150, 1584), "384"));
						// The first size becomes both default and selection. A failure to select
						// is reported, and construction continues.
						basePaperSize.setDefaultValue(defaultSize);
						try {
							basePaperSize.setSelectedValue(defaultSize, false);
						} catch (Exception e) {
							PrinterManager.reportError(e);
						}
						break loop;
					}
				}
			};
			
			loop: {
				for (String item : StarMicronicsProvider.sm300Models) {
					if (model.toLowerCase().contains(item.toLowerCase())) {	
						PaperSize defaultSize;
						basePaperSize.addValue(defaultSize = new PaperSize(context, "roll1", R.string.paper_3x3, 246, 216, new Rect(14, 0, 218, 216), "576"));
						basePaperSize.addValue(new PaperSize(context, "roll2", R.string.paper_3x5, 246, 360, new Rect(14, 0, 218, 360), "576"));
						basePaperSize.addValue(new PaperSize(context, "roll3", R.string.paper_3x7, 246, 504, new Rect(14, 0, 218, 504), "576"));
						basePaperSize.addValue(new PaperSize(context, "roll4", R.string.paper_3x9, 246, 648, new Rect(14, 0, 218, 648), "576"));
						basePaperSize.addValue(new PaperSize(context, "roll5", R.string.paper_3x11, 246, 792, new Rect(14, 0, 218, 792), "576"));
						basePaperSize.setDefaultValue(defaultSize);
						try {
							basePaperSize.setSelectedValue(defaultSize, false);
						} catch (Exception e) {
							PrinterManager.reportError(e);
						}
						break loop;
					}				
				}
			};	

			loop: {
				for (String item : StarMicronicsProvider.sm400Models) {
					if (model.toLowerCase().contains(item.toLowerCase())) {		
						PaperSize defaultSize;
						basePaperSize.addValue(defaultSize = new PaperSize(context, "roll1", R.string.paper_4x6, 328, 432, new Rect(14, 0, 309, 432), "832"));
						basePaperSize.addValue(new PaperSize(context, "roll2", R.string.paper_4x9, 328, 648, new Rect(14, 0, 309, 648), "832"));
						basePaperSize.addValue(new PaperSize(context, "roll3", R.string.paper_4x12, 328, 864, new Rect(14, 0, 309, 864), "832"));
						basePaperSize.setDefaultValue(defaultSize);
						try {
							basePaperSize.setSelectedValue(defaultSize, false);
						} catch (Exception e) {
							PrinterManager.reportError(e);
						}
						break loop;
					}				
				}
			};			
							
		
		} else {
			
			// Same 3-inch and 4-inch tables as the portable branch, without the 2-inch list.
			loop: {
				for (String item : StarMicronicsProvider.sm300Models) {
					if (model.toLowerCase().contains(item.toLowerCase())) {	
						PaperSize defaultSize;
						basePaperSize.addValue(defaultSize = new PaperSize(context, "roll1", R.string.paper_3x3, 246, 216, new Rect(14, 0, 218, 216), "576"));
						basePaperSize.addValue(new PaperSize(context, "roll2", R.string.paper_3x5, 246, 360, new Rect(14, 0, 218, 360), "576"));
						basePaperSize.addValue(new PaperSize(context, "roll3", R.string.paper_3x7, 246, 504, new Rect(14, 0, 218, 504), "576"));
						basePaperSize.addValue(new PaperSize(context, "roll4", R.string.paper_3x9, 246, 648, new Rect(14, 0, 218, 648), "576"));
						basePaperSize.addValue(new PaperSize(context, "roll5", R.string.paper_3x11, 246, 792, new Rect(14, 0, 218, 792), "576"));
						basePaperSize.setDefaultValue(defaultSize);
						try {
							basePaperSize.setSelectedValue(defaultSize, false);
						} catch (Exception e) {
							PrinterManager.reportError(e);
						}
						break loop;
					}				
				}
			};	

			loop: {
				for (String item : StarMicronicsProvider.sm400Models) {
					if (model.toLowerCase().contains(item.toLowerCase())) {		
						PaperSize defaultSize;
						basePaperSize.addValue(defaultSize = new PaperSize(context, "roll1", R.string.paper_4x6, 328, 432, new Rect(14, 0, 309, 432), "832"));
						basePaperSize.addValue(new PaperSize(context, "roll2", R.string.paper_4x9, 328, 648, new Rect(14, 0, 309, 648), "832"));
						basePaperSize.addValue(new PaperSize(context, "roll3", R.string.paper_4x12, 328, 864, new Rect(14, 0, 309, 864), "832"));
						basePaperSize.setDefaultValue(defaultSize);
						try {
							basePaperSize.setSelectedValue(defaultSize, false);
						} catch (Exception e) {
							PrinterManager.reportError(e);
						}
						break loop;
					}				
				}
			};	
			
		}
		
		// Applied even when no model matched and the choice holds no values.
		applyParameters(basePaperSize);
		
		// Only one printout mode, "normal", is offered. It carries "203x203" as its value.
		ChoiceParameter basePrintoutMode = new ChoiceParameter(context, "printoutmode", R.string.parameter_printoutmode, false);
		
		KeyValueParameter normalMode = new KeyValueParameter(context, "normal", R.string.printoutmode_normal, "203x203", "");
		basePrintoutMode.addValue(normalMode);
		basePrintoutMode.setDefaultValue(normalMode);
		try {
			basePrintoutMode.setSelectedValue(normalMode, false);
		} catch (Exception e) {
			PrinterManager.reportError(e);
		}
		applyParameters(basePrintoutMode);
		
		
	}
		
	
	/**
	 * Standard wraps the raster in the cut builder's start and end commands. Graphics appends the
	 * feed bytes instead. Neither applies when the settings contain "escpos".
	 */
	public enum PrintMode {Standard, Graphics };
	
	public static void printBitmap(Context context, String portName, String portSetting, Bitmap bitmapToPrint, int maxWidth, boolean compress, PrintMode mode) 
	{          
        
            
        try 
        {            
            ArrayList<byte[]> commands = new ArrayList<byte[]>();
            
            RasterCommandBuilder rasterCommandBuilder = new RasterCommandBuilder(bitmapToPrint,false, maxWidth);
            
			// With "escpos" in the settings, only the ESC/POS raster is sent, with no cut or feed
			// commands and no use of mode.
			if (!portSetting.contains("escpos")) {
				CutCommandBuilder cutCommandBuilder = new CutCommandBuilder(
						CutCommandBuilder.CutSize.Medium, CutCommandBuilder.CutMode.FeedAndFullCut,
						CutCommandBuilder.CutMode.FeedAndFullCut, CutCommandBuilder.CutAlgorithm.Standard,
						0, 0, 0);	
				if (mode == PrintMode.Standard) { 
					
					commands.add(cutCommandBuilder.getStartCommand());
					commands.add(rasterCommandBuilder.getStandardCommands(compress));
					commands.add(cutCommandBuilder.getEndCommand());
					
				} else {
					
					commands.add(rasterCommandBuilder.getGraphicsCommands(compress));
					// feed the paper
					byte[] feed = new byte[] {27, 100, 2}; // 2 lines
					commands.add(feed);

				}
					
			} else {
				
				commands.add(rasterCommandBuilder.getEscPosCommands(compress, true));
			
			}

            
            sendData(context, portName, portSetting, commands);
        }
        catch(OutOfMemoryError oom) 
        {
        	// An OutOfMemoryError is passed on unchanged to the caller. Any other failure from
        	// sendData also propagates.
        	throw oom;
        }            
	
	}

	
	/**
	 * Two passes: the first sums the lengths, the second copies each array in list order. For
	 * example, [{1,2},{3}] gives length 3, with copies at offsets 0 and 2. An empty list yields a
	 * zero-length array, and a null element throws NullPointerException.
	 */
	private static byte[] concatBytes(List<byte[]> bytesList) {
		int len = 0;
		for (int i=0; i < bytesList.size(); i++) {
			len += bytesList.get(i).length;
		}
		byte[] bytes = new byte[len];
		int pos = 0;
		for (int i=0; i < bytesList.size(); i++) {
			System.arraycopy(bytesList.get(i), 0, bytes, pos, bytesList.get(i).length);
			pos += bytesList.get(i).length;
		}
		return bytes;
	}
	
		
	private static void sendData(Context context, String portName, String portSetting, ArrayList<byte[]> byteList)             
	{
 		StarIOPort port = null;
		try
		{
			// The port is opened with a 30000 timeout argument. It is released in the finally
			// block only if this call returned a port.
			port = StarIOPort.getPort(portName, portSetting, 30000, context);
						
			try 
			{
				// Brief pause after opening the port before the first status read. An interruption
				// is swallowed and the send goes on.
				Thread.sleep(100);
			}
			catch(InterruptedException e) {}		
			

			StarPrinterStatus status = port.c();
			
			
			if (true == status.offline) //need to check status
			{
				// An offline status before writing aborts the job without sending any bytes.
				throw new StarIOPortException("A printer is offline");
			}
				
			byte[] commandToSendToPrinter = concatBytes(byteList);
			port.a(commandToSendToPrinter, 0, commandToSendToPrinter.length);
			
			port.a(30000);	// time for the printer to process the data before the communication times out
		
			status = port.d(); //and a second check to see if printer needs attention
		
			
			// Only the first condition found is reported, in priority order: cover open, then
			// paper empty, then offline.
			if (status.coverOpen)
				throw new StarIOPortException("Printer cover is open");
			else if (status.receiptPaperEmpty)
				throw new StarIOPortException("Receipt paper is empty");
			else if (status.offline)
				throw new StarIOPortException("Printer is offline");
		}
		catch (StarIOPortException e)
		{
			e.printStackTrace();
			// sneakyThrow itself throws, so this outer throw never runs. It only lets the compiler
			// see that the path ends here. Callers receive the original StarIOPortException.
			throw sneakyThrow(e);
		}
		finally
		{
			if (port != null) {
				try {
					// A failure while releasing is ignored so it cannot replace an exception
					// already in flight.
					StarIOPort.releasePort(port);
				} catch (StarIOPortException e) { }
			}
		} 
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so no throws clause is needed.
		// Because the cast is erased, the original checked exception propagates unchanged.
		throw (T) thrown;
	}

	
	@Override
	public boolean checkPrintAllowed(Vector<PrintPage> pages, int copies, final PrintProgressListener progressListener) {
		// When the base class refuses, the listener is never started and false is returned.
		if (!super.checkPrintAllowed(pages, copies, progressListener)) {
			return false;
		}
		
		PrintResult printResult = PrintResult.OK;
		progressListener.onStart();
		
		Bitmap bitmap = null;
		int pagesPrinted = 0;
		
		try {
			
			int dpiX = getParameters().getHorizontalDpi();
			int dpiY = getParameters().getVerticalDpi();
			
			// Print-area values are divided by 72 and scaled by dpi, with integer division. At 203
			// dpi on the 164-wide paper with area 14..150: leftMargin = 14*203/72 = 39,
			// rightMargin = 14*203/72 = 39, width = 164*203/72 - 78 = 462 - 78 = 384.
			int leftMargin = getParameters().getPrintArea().left * dpiX / 72;
			int rightMargin = (getParameters().getWidth() - getParameters().getPrintArea().right) * dpiX / 72;
			int topMargin = getParameters().getPrintArea().top * dpiY / 72;
			int bottomMargin = (getParameters().getHeight() - getParameters().getPrintArea().bottom) * dpiY / 72;
			
			int width = getParameters().getWidth() * dpiX / 72 - leftMargin - rightMargin;
			int height = getParameters().getHeight() * dpiY / 72 - topMargin - bottomMargin;
			// Tried in halves: 1024, 512, … down to 8. If every size fails, the loop ends with
			// bandHeight 4 and bitmap null.
			int bandHeight = 1024; 
			boolean trimmed = false;
			// find the largest band height that can be allocated
			for (; bandHeight > 4; bandHeight /= 2) {
				MemoryManager.collectGarbage();
				try {
					leftMargin = getParameters().getPrintArea().left * dpiX / 72;
					rightMargin = (getParameters().getWidth() - getParameters().getPrintArea().right) * dpiX / 72;
					bottomMargin = (getParameters().getHeight() - getParameters().getPrintArea().bottom) * dpiY / 72;
					topMargin = getParameters().getPrintArea().top * dpiY / 72;
					width = getParameters().getWidth() * dpiX / 72 - leftMargin - rightMargin;
					height = getParameters().getHeight() * dpiY / 72 - topMargin - bottomMargin;		
					// ARGB_8888 uses 4 bytes per pixel, so this caps a band at 16 MiB. A width of
					// 384 at 1024 rows needs 1,572,864 bytes and passes.
					if (width * 4 * bandHeight < 16 * 1024 * 1024) { // 16 Mb
						bitmap = Bitmap.createBitmap(width, bandHeight, Bitmap.Config.ARGB_8888);
						if (bitmap != null) {
							// These further allocations must also succeed before the band height
							// is accepted. An OutOfMemoryError from any of them lands in the
							// catch, which discards the band bitmap, and the loop tries half the
							// height.
							int[] test1 = new int[bitmap.getWidth() * 129];
							byte[] reserve = new byte[1024 * 64];
							if (reserve != null) {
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
					} else if (bandHeight < 256 && !trimmed) {
						trimmed = true;
						MemoryManager.collectGarbage();
					}
				}
			}				
			
			
			MemoryManager.collectGarbage();
			
			// No band height down to 8 could be allocated, so nothing is sent.
			if (bitmap == null) {
				printResult = PrintResult.PRINTING_ERROR;
				printResult.setDetail(Result.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}
											
			if (printResult == PrintResult.OK) {
				
				progressListener.onSending();
				
				if (printResult == PrintResult.OK) {
					
					// open network stream (if not yet)
					OutputStream stream = transport.openStream(false);
					try {
					
					// Each copy repeats every page in order. With copies of 0, nothing is printed
					// and pagesPrinted stays 0.
					mainPrintLoop: for (int i = 0; i < copies; i++) {	
						if (progressListener.isCancelled()) {
							break;
						}
						for (int j = 0; j < pages.size(); j++) {
							if (progressListener.isCancelled()) {
								break mainPrintLoop;
							}
							progressListener.onPageStart(j);
							int top = 0;
							PrintPage page = pages.elementAt(j);
							progressListener.onPageProgress(j, 0);
							int leftTop = 0;
							while (top < height) {
								if (progressListener.isCancelled()) {
									break;
								}
								// The last band takes whatever rows remain. For example, with
								// height 648 and bandHeight 512, the bands are 512 rows and then
								// 136.
								int bandRows = height - top > bandHeight ? bandHeight : height - top;
								// The previous band is freed before the next one is rendered. On
								// the first pass this frees the bitmap kept by the sizing loop.
								if (bitmap != null) {
									bitmap.recycle();
									bitmap = null;
									MemoryManager.collectGarbage();
								}	
								try {
									// Takes the printable columns and the rows topMargin+leftTop
									// onward, so the page is cut into horizontal strips.
									bitmap = page.getBitmap(new Rect(leftMargin, topMargin + leftTop, leftMargin + width, topMargin + leftTop + bandRows));
								} catch (OutOfMemoryError e) {
									MemoryManager.collectGarbage();
									// Retries the same strip with half the height, since top is
									// unchanged. Once the height drops below 4, the job fails with
									// the localized out-of-memory message.
									bandHeight /= 2;
									if (bandHeight < 4) {
										throw new Exception(context.getString(R.string.error_oom));
									}
									continue;
								}

								// A format that is not a number throws NumberFormatException,
								// which the outer catch reports as an internal error.
								int maxWidth = Integer.valueOf(((PaperSize)getParameters().getPaper().getSelectedValue()).format);
								
								// Each band is sent as an uncompressed Graphics job in its own
								// port session, so the feed bytes follow every band.
								printBitmap(context, portName, portSettings, bitmap, maxWidth, false, PrintMode.Graphics);
								top +=bandRows;
								// Integer percent of rows done. For example, 512 of 648 rows gives
								// 79.
								progressListener.onPageProgress(j, 100 * (top + 0) / height);
								leftTop += bandRows;
							}				
													
							// Counted even when the band loop stopped on cancellation. The next
							// page's check then leaves the copy loop.
							pagesPrinted++;
						}
						
					}
					
					
					stream.flush();
					
					// A transport error replaces an OK result. A failure in close replaces
					// either.
						String error = transport.getError();
						if (error != null) {
							printResult = PrintResult.PRINTING_ERROR;
							Result detail = Result.ERROR_TRANSPORT; 
							detail.setMessage(error);
							printResult.setDetail(detail);
						}
					} finally {
						try {
							transport.close();
						} catch (Exception e) {
							printResult = PrintResult.PRINTING_ERROR;
							Result detail = Result.ERROR_INTERNAL;
							detail.setMessage(e.getMessage());
							printResult.setDetail(detail);
						}
					}
					
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			printResult = PrintResult.PRINTING_ERROR;
			String message = e.getMessage();
			Result detail = Result.ERROR_INTERNAL;
			// Messages naming a failed connection, a timeout or a down host are classed as the
			// printer being unreachable. Every other Exception becomes an internal error with its
			// message.
			if (message != null && (message.contains("failed to connect") || 
					message.contains("Connection timed out") || message.contains("Host is down"))) {
				detail = Result.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			detail.setMessage(e.getMessage());
			printResult.setDetail(detail);
			PrinterManager.reportError(e);
		} finally {
			// Frees the last band on every exit path, including an OutOfMemoryError that escapes
			// the Exception handler.
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		
		// Cancellation overrides any result, including an error set above.
		if (progressListener.isCancelled()) { 
			printResult = PrintResult.CANCEL;
		}
		progressListener.onFinish(printResult, pages.size(), pagesPrinted);
		
		// Once the base class allows printing, this returns true whatever happened. The outcome
		// reaches the caller only through onFinish.
		return true;
	}
	

}
