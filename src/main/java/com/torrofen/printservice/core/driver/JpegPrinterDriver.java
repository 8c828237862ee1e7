/*
 * Provides a printer driver that offers paper-size, print-quality and duplex choices and sends
 * each page as a JPEG image surrounded by command bytes. The constructor builds the three choice
 * parameters and registers them with applyParameters; checkPrintAllowed reads them back through
 * getParameters() while it writes the job. Printing first picks the highest resolution whose
 * full-page ARGB bitmap and band buffer fit in memory. It then renders each page band by band into
 * that bitmap and compresses it through a chunking stream into the transport stream. The outcome,
 * or cancellation, goes to the progress listener's onFinish.
 */
package com.torrofen.printservice.core.driver;

import com.torrofen.printservice.Result;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.ParameterValue;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.PrinterOption2;
import com.torrofen.printservice.core.printerparameters.ChoiceParameter;
import com.torrofen.printservice.core.printerparameters.KeyValueParameter;
import com.torrofen.printservice.core.printerparameters.PaperSize;
import com.torrofen.printservice.core.printerparameters.StringParameter;
import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.core.transport.TransportIpp;
import com.torrofen.printservice.log.MemoryManager;
import com.torrofen.printservice.R;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class JpegPrinterDriver extends PrinterDriver {

	private String[] variantMarkers = new String [] {
			"", "",  "" 
	};
	private String variant;

	public JpegPrinterDriver(String name, String model,
			TransportBase transport, Context context) {
		super(name, model, transport, context);
		// The variant is the last marker (in array order) that the printer name contains; if none
		// match it stays null, and every later variant test falls to its final else branch.
		for (int i=0; i<variantMarkers.length; i++) {
			if (name.contains(variantMarkers[i])) {
				variant = variantMarkers[i];
			}
		}
		
		// Paper sizes are given in points (1/72 inch): checkPrintAllowed divides by 72 to turn
		// them into pixels. The Rect passed to each size is its printable area in the same units.
		ChoiceParameter paper = new ChoiceParameter(context, "paper", R.string.parameter_paper, true);
		PaperSize letter;
		PaperSize a4;
		// The letter and A4 entries are built in one of two orientations depending on the variant.
		// Width and height swap, and so does the Rect. The paper command later reads this
		// orientation back from width > height.
		if ("".equals(variant)) {
			letter = new PaperSize(context, "letter", R.string.paper_letter, 792, 612, new Rect(0, 60, 792, 612), "");
			a4 = new PaperSize(context, "", R.string.paper_a4, 842, 595, new Rect(0, 60, 842, 595), "");
		} else {
			letter = new PaperSize(context, "letter", R.string.paper_letter, 612, 792, new Rect(0, 60, 612, 792), "");
			a4 = new PaperSize(context, "", R.string.paper_a4, 595, 842, new Rect(0, 60, 595, 842), "");			
		}
		paper.addValue(letter);
		paper.addValue(a4);
		paper.addValue(new PaperSize(context, "legal", R.string.paper_legal, 612, 1008, new Rect(0, 60, 612, 1008), ""));
		paper.addValue(new PaperSize(context, "ledger", R.string.paper_ledger, 792, 1224, new Rect(0, 60, 792, 1224), ""));
		paper.addValue(new PaperSize(context, "photo", R.string.paper_photo, 288, 432, new Rect(0, 0, 288, 432), ""));
		paper.addValue(new PaperSize(context, "", R.string.paper_l, 252, 360, new Rect(0, 0, 252, 360), ""));
		paper.addValue(new PaperSize(context, "", R.string.paper_b4, 729, 1033, new Rect(0, 60, 729, 1033), ""));
		paper.addValue(new PaperSize(context, "", R.string.paper_a3, 842, 1190, new Rect(0, 60, 842, 1190), ""));
		// Sorting happens before the default is picked, so the list order users see does not
		// depend on the order of the addValue calls.
		paper.sortValues();
		PaperSize defaultPaper = selectDefaultPaper(a4, letter);
		paper.setDefaultValue(defaultPaper);
		// A failure to select the default is reported but not rethrown, so the driver is still
		// built and the parameter is still registered.
		try {
			paper.setSelectedValue(defaultPaper, false);			
		}catch (Exception e) {
			PrinterManager.reportError(e);
		};
		applyParameters(paper);
		
		ChoiceParameter printoutmode = new ChoiceParameter(context, "printoutmode", R.string.parameter_printoutmode, false);
		printoutmode.addValue(new KeyValueParameter(context, "fast", R.string.printoutmode_fast, "", ""));
		printoutmode.addValue(new KeyValueParameter(context, "fast.gray", R.string.printoutmode_fast_grayscale, "", ""));
		printoutmode.addValue(new KeyValueParameter(context, "draft", R.string.printoutmode_draft, "", ""));
		printoutmode.addValue(new KeyValueParameter(context, "normal", R.string.printoutmode_normal, "", ""));
		printoutmode.addValue(new KeyValueParameter(context, "normal.gray", R.string.printoutmode_normal_grayscale, "", ""));
		printoutmode.addValue(new KeyValueParameter(context, "best", R.string.best, "", ""));
		printoutmode.addValue(new KeyValueParameter(context, "best.gray", R.string.best_grayscale, "", ""));
		printoutmode.addValue(new KeyValueParameter(context, "photo", R.string.printoutmode_photo, "", ""));
		// The whole value list is scanned for the "normal" key, which becomes both default and
		// current selection. If no value had that key, no default would be set.
		for (ParameterValue value : printoutmode.getValuesList()) {
			if (value.getValue().equals("normal")) {
				printoutmode.setDefaultValue(value);
				try {
					printoutmode.setSelectedValue(value, false);	
				}catch (Exception e) {
					PrinterManager.reportError(e);
				};
			}
			
		}
		applyParameters(printoutmode);				

		ChoiceParameter duplexmode = new ChoiceParameter(context, "duplexmode", R.string.parameter_duplexmode, false);
		duplexmode.addValue(new StringParameter(context, "None", R.string.off));
		duplexmode.addValue(new StringParameter(context, "DuplexNoTumble", R.string.long_edge_standard));
		duplexmode.addValue(new StringParameter(context, "DuplexTumble", R.string.short_edge_flip));
		// Duplex starts as "None". In checkPrintAllowed this value suppresses the per-page duplex
		// command and the 180-degree rotation of even pages.
		for (ParameterValue value : duplexmode.getValuesList()) {
			if (value.getValue().equals("None")) {
				duplexmode.setDefaultValue(value);
				try {
					duplexmode.setSelectedValue(value, false);	
				}catch (Exception e) {
					PrinterManager.reportError(e);
				};
			}
			
		}
		applyParameters(duplexmode);		
	}

	/**
	 * Returns false only when the base class refuses the job. Once the job starts, the outcome
	 * goes to listener.onFinish, and the method then returns true whether or not printing
	 * succeeded.
	 */
	@Override
	public boolean checkPrintAllowed(Vector<PrintPage> pages, int copies, PrintProgressListener listener) {
		if (!super.checkPrintAllowed(pages, copies, listener)) return false;
		
		PrintResult result = PrintResult.OK;
		int totalPages = 0;
		listener.onStart();
		Bitmap bitmap = null;
		Bitmap bmBand = null;
		
		try {
			// Without a model the job is not attempted: the result becomes an unsupported-printer
			// error carrying the printer name, and nothing is sent.
			if (model == null) {
				result = PrintResult.PRINTING_ERROR;
				Result error = Result.ERROR_PRINTER_UNSUPPORTED;
				error.setMessage(name);
				result.setDetail(error);
			} else {
				try {
					int wDpi, hDpi;
					wDpi = getParameters().getHorizontalDpi();
					hDpi = getParameters().getVerticalDpi();
					
					// Resolutions above 600 are halved on both axes together, so the ratio between
					// them is kept; for example 1200x1200 becomes 600x600.
					while (wDpi > 600 || hDpi > 600) {
						wDpi /= 2;
						hDpi /= 2;
					}

					int pageWidth, pageHeight;
					pageWidth = 0;
					pageHeight = 0;
					
					// Band height starts at 512 rows and only shrinks, both here and during
					// rendering. A reduced value carries over to all later pages of the job.
					int bandHeight = 512;
					boolean isMemoryFired = false;
					
					
					// This loop tries allocations from the current DPI downward. A successful pass
					// breaks out. On OutOfMemoryError both bitmaps are recycled and the larger
					// axis is halved, or the vertical one when they are equal, until an axis drops
					// below 150. If no pass succeeds, bitmap stays null.
					while (wDpi >= 150 && hDpi >= 150) {
						
						MemoryManager.collectGarbage();
						
						try {

							// Margins come from the gap between the printable Rect and the paper
							// edge, scaled by dpi/72. For the 612x792 letter entry at 300x300 DPI:
							// left=0, right=0 and top=60*300/72=250, so pageWidth=2550 and
							// pageHeight=3300-250=3050.
							int left = getParameters().getPrintArea().left * wDpi / 72;
							int right = (getParameters().getWidth() - getParameters().getPrintArea().right) * wDpi / 72;				
							int top = getParameters().getPrintArea().top * hDpi / 72;
							int bottom = (getParameters().getHeight() - getParameters().getPrintArea().bottom) * hDpi / 72;
							pageWidth = getParameters().getWidth() * wDpi / 72 - left - right;
							pageHeight = getParameters().getHeight() * hDpi / 72 - top - bottom;

							// A 4-row bitmap is created before the full page so that a width too
							// large to allocate fails cheaply; it is released right after the page
							// bitmap succeeds.
							bmBand = Bitmap.createBitmap(pageWidth, 4, Bitmap.Config.ARGB_8888);		
							bitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
							if (bmBand != null) {
								bmBand.recycle();
								bmBand = null;
							}
							
							// keeps some memory in reserve while the band buffer is allocated
							Bitmap bmReserve = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
							
							// The band buffer is probed at 512, 256, 128… rows. If every size
							// fails down to 8 rows, bmBand stays null and the loop still ends with
							// bandHeight at 4. Rendering recreates the band per slice anyway, so
							// this probe mainly settles bandHeight.
							while (bandHeight > 4) {
								try {
									bmBand = Bitmap.createBitmap(pageWidth, bandHeight, Bitmap.Config.ARGB_8888);
									break;
								} catch (OutOfMemoryError e) {
									if (bmBand != null) {
										bmBand.recycle();
										bmBand = null;
									}
									bandHeight /= 2;
								}
							}
							
							if (bmReserve != null) {
								bmReserve.recycle();
							}
							
							// Reaching this break means the page bitmap was allocated, so the DPI
							// halving below is skipped and the current wDpi/hDpi are the ones used
							// in the resolution command.
							break;
							
						} catch (OutOfMemoryError e) {
							
							if (bitmap != null) {
								bitmap.recycle();
								bitmap = null;
							}
							
							if (bmBand != null) {
								bmBand.recycle();
								bmBand = null;
							}
							
							// An extra collection is requested only after the first failure; later
							// failures rely on the collection at the top of each pass.
							if (!isMemoryFired) {
								isMemoryFired = true;
								MemoryManager.collectGarbage();
							}
						}
						
						if (hDpi < wDpi) wDpi /= 2;
						else hDpi /= 2;
					}
			
					MemoryManager.collectGarbage();
					
					// CALCULATING result (error out of memory)
					if (bitmap == null) {
						// A null bitmap here means every resolution down to 150 DPI failed, so the
						// job ends with a page-too-large memory error before anything is sent.
						result = PrintResult.PRINTING_ERROR;
						Result error = Result.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE;
						result.setDetail(error);
					}
					
					// INITIALIZING JOB
					if (result == PrintResult.OK) {
						listener.onSending();
						
				        // Credentials are set before the first openStream, so they apply to every
				        // attempt, including the resend after an HTTP 426 answer.
				        if (transport instanceof TransportIpp)
				            ((TransportIpp) transport).setCredentials(driverVersion, driverVendor);								
					}
					
					// PRINTING
					while (result == PrintResult.OK) {
						// Each pass of the enclosing loop opens a fresh stream and writes the
						// whole job. The loop runs again only when resend is set after an upgrade
						// request.
						OutputStream out = transport.openStream(false);
						boolean resend = false;
						try {
						
						int page = 0;
						int count = 0;

						// Copies repeat the full page sequence. Each copy is framed by 4608 zero
						// bytes at its start and at its end, with header commands after the
						// leading block. Cancellation is checked before every copy and every page.
						for (int currentCopies=0; currentCopies<copies && !listener.isCancelled(); currentCopies++) {
						
							out.write(new byte[4608]);
							if ("".equals(variant)) {
								out.write(new byte[] {});
							} else if ("".equals(variant)) {
								out.write(new byte[] {});													
							} else {
								out.write(new byte[] {});							
							}
							out.write(new byte[] {});
			
							for (int i=0; i<pages.size() && !listener.isCancelled(); i++) {
								// page counts across all copies, unlike i. For example, with two
								// copies of a one-page document the second copy has page=2 and
								// receives the duplex command.
								page++;						

								listener.onPageStart(i);
								count++;

								PrintPage item = pages.elementAt(i);
								
								// PAGE START
								if ("".equals(variant)) {
									out.write(new byte[] {});								
								} else if ("".equals(variant)) {
									out.write(new byte[] {});																
								} else {
									out.write(new byte[] {});																	
								}
				
								// The quality, colour and resolution commands are rebuilt for
								// every page from the current parameters. In the resolution
								// command each axis is encoded as 600 → 0x02, 300 → 0x01 and any
								// other DPI → 0x00.
								PrinterOption2 printoutmode = getParameters().getParameter("printoutmode"); 
								
								if (printoutmode.getId().equals("photo")
										|| printoutmode.getId().equals("best")) {
									out.write(new byte[] {});		
								} else if (printoutmode.getId().equals("normal")) {
									if ("".equals(variant)) {
										out.write(new byte[] {});									
									} else {
										out.write(new byte[] {});									
									}
								} else {
									out.write(new byte[] {});		
								}

								// Resolution
								
								out.write(new byte[] {
										0x71, 
										(byte) (hDpi == 600 ? 0x02 : (hDpi == 300 ? 0x01 : 0x00)), 
										(byte) (wDpi == 600 ? 0x02 : (wDpi == 300 ? 0x01 : 0x00))
								});

								out.write(new byte[] {});
									
								// Black/Color
								
								if ("".equals(variant) 
									&& printoutmode.getId().contains("normal")){
									if (printoutmode.getId().contains("gray")) {
										out.write(new byte[] {});
									} else {
										out.write(new byte[] {});
									}									
								} else {				
									if (printoutmode.getId().endsWith("gray")) {
										out.write(new byte[] {});
									} else {
										out.write(new byte[] {});
									}
								}

								if ("".equals(variant) 
									&& (printoutmode.getId().startsWith("photo")
											|| printoutmode.getId().startsWith("best"))
									) {
									out.write(new byte[] {});
								} else {				
									out.write(new byte[] {});
								}
								
								out.write(new byte[] {});

								if (printoutmode.getId().startsWith("photo")) {
										out.write(new byte[] {});
								} else if (printoutmode.getId().startsWith("best")) {
										out.write(new byte[] {});
								} else {
										out.write(new byte[] {});
								}

								out.write(new byte[] {});
								
								// Paper
								
								PrinterOption2 paper = getParameters().getParameter("paper"); 
								// The paper command is chosen by the selected value's key. Letter
								// and A4 add a byte that depends on whether that PaperSize is
								// wider than it is tall; the landscape form uses 0x2b for letter
								// and 0x2a for A4.
								String paperType = paper.getValue().getValue();
								
								if ("photo".equals(paperType)) {
									out.write(new byte[] {});																						
								} else if ("".equals(paperType)) {
									out.write(new byte[] {});				
								} else if (paperType.contains("letter")) {
									out.write(new byte[] {
										0x73, (byte) ((((PaperSize) paper.getValue()).width > 
											((PaperSize) paper.getValue()).height) ?
												0x2b : 0x00)
									});															
								} else	if (paperType.contains("")) {
									out.write(new byte[] {
										0x73, (byte) ((((PaperSize) paper.getValue()).width > 
											((PaperSize) paper.getValue()).height) ?
												0x2a : 0x01)
									});							
								} else	if ("legal".equals(paperType)) {
									out.write(new byte[] {});							
								} else	if ("ledger".equals(paperType)) {
									out.write(new byte[] {});					
								} else	if ("".equals(paperType)) {
									out.write(new byte[] {});									
								} else	if ("".equals(paperType)) {
									out.write(new byte[] {});															
								} 
					
								out.write(new byte[] {});
								out.write(new byte[] {});
								out.write(new byte[] {});
			
								// The duplex command is written only from the second page on,
								// since the first sheet side needs no duplex signal.
								PrinterOption2 duplexmode = getParameters().getParameter("duplexmode"); 
								
								// Duplex						
								if (!"None".equals(duplexmode.getId()) && page > 1) {
									out.write(new byte[] {});
								}

								out.write(new byte[] {});

								out.write(new byte[] {});
								
								// The page header is flushed before rendering starts, so it
								// reaches the transport ahead of the JPEG data.
								out.flush();
								
								// A new Canvas is made for each page, so a rotation applied to an
								// even page does not carry over to the next page drawn into the
								// same bitmap.
								Canvas canvas = new Canvas(bitmap);
								
								Paint paint = new Paint();
								paint.setFilterBitmap(true);
								paint.setDither(false);
								
								// DUPLEX MODE (second side)
								
								if (getParameters().getWidth() > getParameters().getHeight()) {
									// Even pages (i = 1, 3, …) are turned 180 degrees when the
									// duplex mode flips them: tumble for pages wider than tall,
									// no-tumble for the rest. Rotating about the origin moves the
									// content to negative coordinates, and the translate by the
									// page size brings it back into the bitmap.
									if (
											"DuplexTumble".equals(duplexmode.getValue().getValue())
											&& (i + 1)%2 ==0) {
										canvas.rotate(180, 0, 0);
										canvas.translate(-pageWidth, -pageHeight);
									}
								} else {
									if (
											"DuplexNoTumble".equals(duplexmode.getValue().getValue())
											&& (i + 1)%2 ==0) {
										canvas.rotate(180, 0, 0);
										canvas.translate(-pageWidth, -pageHeight);
									}
								}
								
								for (int y=0; y<pageHeight; ) {
									// Each slice is the band height or the remaining rows. For
									// example, pageHeight 3050 with bands of 512 gives five
									// 512-row slices and a final 490-row slice.
									int bandHeight2 = ((pageHeight - y) > bandHeight) ? bandHeight : (pageHeight - y);
									if (bmBand != null) {
										bmBand.recycle();
										bmBand = null;
										MemoryManager.collectGarbage();
									}
									
									try {
										bmBand = item.getBitmap(new Rect(0, y, pageWidth, y + bandHeight2));
									} catch (OutOfMemoryError e) {
										MemoryManager.collectGarbage();
										bandHeight = bandHeight/2;
										if (bandHeight < 4) throw new Exception(context.getString(R.string.error_oom));
										continue;
									}
			
									canvas.drawBitmap(bmBand, null, new Rect(0, y, pageWidth, y + bandHeight2), paint);
											
									y += bandHeight2;
								}

								// Buffers the JPEG output in 4096-byte blocks. Every block, and
								// any write too large to join the buffer, goes to the transport
								// stream after a prefix write, so the image travels as a series of
								// chunks.
								OutputStream os = new OutputStream() {

									byte[] interBuffer = new byte[4096];
										
									int interBufferSize = 0;

									@Override
									public synchronized void write(final byte[] buffer) throws IOException {
										write(buffer, 0, buffer.length);
									}
									
									@Override
									public synchronized void write(final byte[] buffer, final int offset, final int count) throws IOException {
										// When a write would overflow the buffer, the pending
										// bytes are flushed first and the new data then goes out
										// directly as its own chunk, without being split. This
										// keeps the order of bytes intact.
										if (interBufferSize + count > interBuffer.length) {
											flushBuffer();
											out.write(new byte[] {});
											out.write(buffer, offset, count);
											return;
										}
										System.arraycopy(buffer, offset, interBuffer, interBufferSize, count);
										interBufferSize += count;
										if (interBufferSize == interBuffer.length) {
											flushBuffer();
										}				
									}
									
									@Override
									public synchronized void write(final int oneByte) throws IOException {
										// There is no overflow check before storing, which relies
										// on the buffer being flushed as soon as it becomes full,
										// here and in the array write.
										interBuffer[interBufferSize++] = (byte) (oneByte);
										if (interBufferSize == interBuffer.length) {
											flushBuffer();
										}				
									}
									
									@Override
									public synchronized void flush() throws IOException {
										flushBuffer();
									}
									
									private synchronized void flushBuffer() throws IOException {
										if (interBufferSize > 0) {
											out.write(new byte[] {});
											out.write(interBuffer, 0, interBufferSize);
											interBufferSize = 0;
										}
					        		}
								};
								
								// JPEG quality is 95. The explicit flush afterwards sends the last
								// partial block, which would otherwise stay in interBuffer when
								// the page ends.
								bitmap.compress(Bitmap.CompressFormat.JPEG, 95, os);
								os.flush();
								out.write(new byte[] {});
								
								
								// totalPages counts pages fully sent across all copies and is
								// reported to onFinish; it is reset before a resend so pages are
								// not counted twice.
								totalPages++;
							}
							
							out.write(new byte[] {});
							out.write(new byte[4608]);

							out.flush();
						}					
						
						// ENDING JOB
						listener.onSendingFinished();

						out.flush();						
						
							// A transport error is checked only after the whole job has been
							// written, and it turns an otherwise successful pass into a transport
							// error carrying that message.
							String error = transport.getError();
							if (error != null) {
								result = PrintResult.PRINTING_ERROR;
								Result detail = Result.ERROR_TRANSPORT;
								detail.setMessage(error);
								result.setDetail(detail);
							}
						} catch (Exception e) {
							String message = e.getMessage();
							// An HTTP 426 reply from an IPP transport that is not yet upgraded
							// switches it to upgraded mode and marks the job for resending. The
							// isUpgraded check stops a second 426 from looping, and such an error
							// is rethrown to the outer handler instead.
							if (message != null && message.indexOf("HTTP error 426") > 0 && transport instanceof TransportIpp && !((TransportIpp) transport).isUpgraded()) {
								((TransportIpp) transport).setUpgraded(true);
								totalPages = 0;
								resend = true;
							} else if (message != null && message.indexOf("HTTP error 401") > 0) {
								result = PrintResult.PRINTING_ERROR;
								Result error = Result.ERROR_UNAUTHORIZED;
								error.setMessage(e.getMessage());
								result.setDetail(error);
							} else throw e;
												
						} finally {
							// The transport is closed after every attempt, including a failed one.
							// A failure while closing overrides the result with an internal error.
							try {
								transport.close();
							} catch (Exception e) {
								result = PrintResult.PRINTING_ERROR;
								Result error = Result.ERROR_INTERNAL;
								error.setMessage(e.getMessage());
								result.setDetail(error);
							}
						}
						
						// after an HTTP 426 answer the whole job is sent again
						if (!resend) break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					result = PrintResult.PRINTING_ERROR;
					String message = e.getMessage();
					Result error = Result.ERROR_INTERNAL;
					// Connection-failure texts in the exception message are mapped to an
					// off-network error; any other exception becomes an internal error, and it is
					// also passed to reportError.
					if (message != null && (message.contains("failed to connect") 
							|| message.contains("Connection timed out") || message.contains("Host is down"))) {
						error = Result.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
					}
					error.setMessage(e.getMessage());
					result.setDetail(error);
					PrinterManager.reportError(e);
				}
			}
			
		} finally {
			// Both bitmaps are recycled here on every exit from the try block, including errors
			// that escape the inner handlers.
			if (bitmap != null) {
				bitmap.recycle();
			}
			if (bmBand != null) {
				bmBand.recycle();
			}			
		}
		
		// Cancellation takes priority over the computed result, so a job stopped midway reports
		// CANCEL even if an error was also recorded.
		listener.onFinish((listener.isCancelled() ? PrintResult.CANCEL : result), pages.size(), totalPages);
		return true;
	}
}
