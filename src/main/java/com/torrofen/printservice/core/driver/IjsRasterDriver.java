/*
 * Renders each page in horizontal stripes and streams them as a raster file into an external
 * filter process, whose output a StreamPump thread copies to the printer transport.
 * checkPrintAllowed first picks a rendering resolution and probes memory for the tallest stripe
 * that fits. It then builds the filter's command line and environment from the printer key and the
 * job parameters, and writes one file header followed by a page header and stripes for every copy
 * and page. A second thread collects the filter's stderr so it can be attached to a failure.
 * Transport errors are mapped to result details, and the outcome goes to listener.onFinish.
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
import com.torrofen.printservice.core.printerparameters.ChoiceParameter;
import com.torrofen.printservice.core.printerparameters.DeviceParameter;
import com.torrofen.printservice.core.printerparameters.KeyValueParameter;
import com.torrofen.printservice.core.printerparameters.PaperSize;
import com.torrofen.printservice.core.printerparameters.StringParameter;
import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.core.transport.TransportIpp;
import com.torrofen.printservice.core.transport.TransportUsb;
import com.torrofen.printservice.cups.RasterFile;
import com.torrofen.printservice.log.MemoryManager;
import com.torrofen.printservice.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.Vector;

public class IjsRasterDriver extends DriverIJS {

	public IjsRasterDriver(String name, String model, TransportBase transport, Context context) {
		super(name, model, transport, context);
	}

	@Override
	public boolean checkPrintAllowed(Vector<PrintPage> pages, int copies, PrintProgressListener listener) {
		PrintResult result = PrintResult.OK;
		
		listener.onStart();
		
		Bitmap bitmap = null;
		
		if (printerKey != null) {
			try {
				
				File exec;
				File ppd;
				String keyFields[] = null;
				
				int zoom = 1;
				int offsetX = 0;
				int offsetY = 0;
				int width = 0;
				int height = 0;
				int yStep = 1024;
				int[] buffer = null;
				
				int resX = getParameters().getHorizontalDpi();
				int resY = getParameters().getVerticalDpi();

				// Both resolutions are halved together until neither exceeds 600, so 1200x2400
				// becomes 600x1200 and then 300x600, keeping their ratio.
				while (resX > 600 || resY > 600) {
					resX /= 2;
					resY /= 2;
				}

				// Fields of the printer key are split on '|'. Field 0 names the internal
				// directory, field 2 the filter executable, and field 3 is searched below. A key
				// with fewer than four fields throws here and ends in the outer catch as an
				// internal error.
				keyFields = printerKey.split("\\|");

				// The class test uses equals, so it matches only TransportUsb itself and not a
				// subclass. Division by 3 is floored at 100: 600 gives 200, 300 gives 100, and 200
				// gives 66, which is raised to 100.
				if (keyFields[3].toLowerCase().indexOf("h470") >= 0 && transport.getClass().equals(TransportUsb.class)) {
					resX /= 3;
					if (resX < 100) {
						resX = 100;
					}
					resY /= 3;
					if (resY < 100) {
						resY = 100;
					}
				}

				// Above 400 dpi on both axes, pages are rendered at half resolution and zoom 2 is
				// passed to RasterFile, which receives page sizes multiplied by zoom. For example,
				// 600x600 renders at 300x300 and is written as 600x600.
				if (resX > 400 && resY > 400) {
					resX /= 2;
					resY /= 2;
					zoom = 2;
				}

				// Stripe heights are tried from 1024 rows downward, halving each pass. The break
				// comes before the halving, so yStep keeps the height that worked. If nothing fits
				// by 8 rows, the loop ends with no bitmap.
				boolean memoryOverflow = false;
				while (yStep > 4) {
					MemoryManager.collectGarbage();
					try {
						// Print area and page size are in points and are converted at 72 per inch.
						// A left margin of 18 at 300 dpi gives 75 pixels, and width is the page
						// width in pixels minus both margins.
						offsetX = getParameters().getPrintArea().left * resX / 72;
						int marginRight = getParameters().getWidth() - getParameters().getPrintArea().right;
						marginRight = marginRight * resX / 72;
						offsetY = getParameters().getPrintArea().top * resY / 72;
						int marginBottom = getParameters().getHeight() - getParameters().getPrintArea().bottom;
						marginBottom = marginBottom * resY / 72;
						width = getParameters().getWidth() * resX / 72 - offsetX - marginRight;
						height = getParameters().getHeight() * resY / 72 - offsetY - marginBottom;
						
						// Four bytes per ARGB pixel: width 2400 at 1024 rows is about 9.8 MB and
						// is tried, while width 5000 at 1024 rows is about 20 MB and is skipped.
						if (width * 4 * yStep >= 1024 * 1024 * 16) {
							// stripe would exceed 16 MB, try a smaller one
						} else {
							bitmap = Bitmap.createBitmap(width, yStep, Bitmap.Config.ARGB_8888);
							if (bitmap != null) {
								bitmap.getRowBytes();
								// Both the stripe bitmap and its int buffer must fit, and then a
								// further 64 KB array and a 1024x256 bitmap must still be
								// allocatable before the size is accepted.
								buffer = new int[width * yStep];
								// make sure some memory is still left after the stripe allocations
								if (new byte[65536] != null) {
									Bitmap test = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
									if (test != null) {
										test.recycle();
										break;
									}
								}
							}
						}
					} catch (OutOfMemoryError e) {
						// A bitmap that was created is freed so the next, smaller height starts
						// clean. The one-time extra collection applies only when allocation failed
						// below 256 rows with no bitmap made.
						if (bitmap != null) {
							bitmap.recycle();
							bitmap = null;
						} else if (!memoryOverflow && yStep < 256) {
							memoryOverflow = true;
							MemoryManager.collectGarbage();
						}
						buffer = null;
					}
					yStep /= 2;
				}
				
				MemoryManager.collectGarbage();

				if (bitmap == null) {
					result = PrintResult.PRINTING_ERROR;
					result.setDetail(Result.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
				}
				
				if (result == PrintResult.OK) {
					listener.onSending();
					
					if (transport instanceof TransportIpp) {
						((TransportIpp)transport).setCredentials(driverVersion, driverVendor);
					}
					
					// the job is sent again after the transport was switched on HTTP error 426
					while (result == PrintResult.OK) {
						
						// exec and ppd are rebuilt inside the loop, so a rerun after a transport
						// upgrade starts from a fresh filter process.
						exec = new File(MemoryManager.getInternalDir(keyFields[0]), keyFields[2]);
						
						ppd = new File(MemoryManager.getInternalDir(keyFields[0]), "ppd" + File.separator + extraOptions);
						PaperSize paperSize = (PaperSize)getParameters().getPaper().getValue();
						ChoiceParameter printoutModeChoice = getParameters().getParameter("printoutmode");
						KeyValueParameter printoutMode = (KeyValueParameter)(printoutModeChoice != null ? printoutModeChoice.getValue() : null);
						ChoiceParameter printoutSourceChoice = getParameters().getParameter("tray");
						DeviceParameter printoutSource = (DeviceParameter)(printoutSourceChoice != null ? printoutSourceChoice.getValue() : null);
						ChoiceParameter duplexModeChoice = getParameters().getParameter("duplexmode");
						StringParameter duplexMode = (StringParameter)(duplexModeChoice != null ? duplexModeChoice.getValue() : null);
						
						// Options come from comma-separated lists in paper format, printout mode
						// detail, duplex value and tray label, in that order, joined by spaces:
						// format "a,b" plus duplex "c" gives "a b c". Missing parameters add
						// nothing.
						String jobOptions = "";
						for (String param : paperSize.format.split("\\,")) {
							jobOptions += " " + param;
						}
						
						for (String param : printoutMode != null && printoutMode.detail != null ? printoutMode.detail.split("\\,") : new String[0]) {
							jobOptions += " " + param;
						}
						
						for (String param : duplexMode != null && duplexMode.value != null ? duplexMode.value.split("\\,") : new String[0]) {
							jobOptions += " " + param;
						}
						
						for (String param : printoutSource != null && printoutSource.label != null ? printoutSource.label.split("\\,") : new String[0]) {
							jobOptions += " " + param;
						}
						
						jobOptions = jobOptions.trim();
						
						// The whole option string is passed as one argument after the fixed
						// arguments. The PPD path goes in the environment, and the filter runs in
						// its own directory.
						String[] cmdarray = new String[6];
						cmdarray[0] = exec.getAbsolutePath();
						cmdarray[1] = "1";
						cmdarray[2] = "android";
						cmdarray[3] = "document";
						cmdarray[4] = "1";
						cmdarray[5] = jobOptions;
						
						String[] envp = new String[3];
						envp[0] = "ANDROID_ROOT=/system";
						envp[1] = "ANDROID_DATA=/data";
						envp[2] = "PPD=" + ppd.getAbsolutePath();
						
						OutputStream printerStream = this.transport.openStream(false);
						final Process process = Runtime.getRuntime().exec(cmdarray, envp, exec.getParentFile());
						
						// A pump left from an earlier run is interrupted before the new one takes
						// over the writerThread field.
						if (writerThread != null) {
							writerThread.interrupt();
						}
						writerThread = new StreamPump();
						writerThread.begin(process.getInputStream(), printerStream);
						
						// A one-element array lets the anonymous thread append stderr lines,
						// joined by newlines, for use after it ends.
						final String[] errors = new String[1];
						final Thread errorThread = new Thread() {
							
							@Override
							public void run() {
								try {
									DataInputStream reader = new DataInputStream(process.getErrorStream());
									while (true) {
										String line = reader.readLine();
										if (line == null) break;
										if (errors[0] == null) {
											errors[0] = line;
										} else {
											errors[0] += "\n" + line;
										}
									}
									
								} catch(Exception e) {
									e.printStackTrace();
									PrinterManager.reportError(e);
								}
							}
							
						};
						errorThread.start();
						
						OutputStream destination = process.getOutputStream();

						try {
							RasterFile rasterFile = new RasterFile(ppd, jobOptions);
							rasterFile.writeFileHeader(destination);

							int index;
							
							for (index = 0; index < copies && !listener.isCancelled(); index++) {

								for (int i = 0; i < pages.size() && !listener.isCancelled(); i++) {
									
									listener.onPageStart(i);
									
									PrintPage page = pages.elementAt(i);

									// The file header is written once per job, but a page header
									// precedes every page of every copy.
									rasterFile.writePageHeader(destination, width * zoom, height * zoom);
									
									int y = 0;
									listener.onPageProgress(i, 0);
									while (y < height) {
										// Each stripe is the smaller of yStep and the rows left:
										// height 2500 with yStep 1024 gives 1024, 1024, then 452.
										int stripeHeight = (height - y) > yStep ? yStep: (height - y);
										
										// let's free some memory first
										if (bitmap != null) {
											// Only one stripe bitmap is alive at a time; the
											// previous one, including the probe bitmap, is freed
											// before rendering the next.
											bitmap.recycle();
											bitmap = null;
											MemoryManager.collectGarbage();
										}
										try {
											bitmap = page.getBitmap(new Rect(offsetX, offsetY + y, offsetX + width, offsetY + y + stripeHeight));
										} catch (OutOfMemoryError e) {
											MemoryManager.collectGarbage();
											yStep /= 2;
											if (yStep < 4) {
												throw new Exception(context.getString(R.string.error_oom));
											}
											// retry with a smaller stripe
											continue;
										}
										
										bitmap.getPixels(buffer, 0, width, 0, 0, width, stripeHeight);
										rasterFile.writePageStripe(destination, buffer, y, stripeHeight, zoom);
										y += stripeHeight;
										
										// Progress is the percentage of rows done: 1024 of 2500
										// rows reports 40.
										listener.onPageProgress(i, 100 * y / height);
									}
								}
							}
							
							// Closing the filter's stdin ends its input. Waiting for the process
							// and then for the pump ensures all filter output has been copied
							// before any pump error is rethrown.
							destination.close();

							process.waitFor();
							
							while (writerThread.isAlive()) {
								Thread.yield();
							}

							Exception pumpError = writerThread.getError();
							if (pumpError != null) {
								throw(pumpError);
							}

						} catch (Exception e) {
							
							// A filter still running is stopped, so that its output and stderr
							// end; the stderr of one that has exited is read to its end.
							try {
								process.exitValue();
							} catch (IllegalThreadStateException running) {
								process.destroy();
							}
							
							while (writerThread.isAlive()) {
								Thread.yield();
							}
							
							try {
								errorThread.join();
							} catch (InterruptedException ie) {
								Thread.currentThread().interrupt();
							}
							
							// Collected stderr becomes the message unless the failure is the
							// pump's own error. The transport is closed before the exception
							// reaches the outer handler.
							if (errors[0] != null && e != writerThread.getError()) {
								e = new Exception(errors[0], e);
							}
							
							try {
								transport.close();
							} catch (Exception e2) {
								e2.printStackTrace();
							}
							
							throw(e);
						}
						
						printerStream.flush();
						
						try {
							String transportError = this.transport.getError();
							if (transportError != null) {
								result = PrintResult.PRINTING_ERROR;
								Result detail = Result.ERROR_TRANSPORT;
								detail.setMessage(transportError);
								result.setDetail(detail);
							}
							
						} catch (Exception e) {
							
							String message = e.getMessage();
							// indexOf > 0 needs text before the status phrase. The upgrade is done
							// only once, because isUpgraded is checked; continue reruns the job
							// after the finally block closes the transport.
							if (message != null && message.indexOf("HTTP error 426") > 0 && transport instanceof TransportIpp && !((TransportIpp)transport).isUpgraded()) {
								((TransportIpp)transport).setUpgraded(true);
								continue;
							} else if (message != null && message.indexOf("HTTP error 401") > 0) {
								result = PrintResult.PRINTING_ERROR;
								Result.ERROR_UNAUTHORIZED.setMessage(e.getMessage());
								result.setDetail(Result.ERROR_UNAUTHORIZED);
							} else {
								throw(e);
							}
							
						} finally {
							try {
								transport.close();
							} catch (Exception e) {
								// A close failure replaces whatever result was set above with an
								// internal error.
								result = PrintResult.PRINTING_ERROR;
								Result detail = Result.ERROR_INTERNAL;
								detail.setMessage(e.getMessage());
								result.setDetail(detail);
							}
						}
						
						// Any pass that gets this far ends the loop, whatever its result; only the
						// 426 branch loops again.
						break;
					}
					
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				result = PrintResult.PRINTING_ERROR;
				String description = e.getMessage();
				Result detail = Result.ERROR_INTERNAL;
				// Connection failures are recognised only by these phrases in the exception
				// message; everything else is reported as internal.
				if (description != null && (description.contains("failed to connect") || description.contains("Connection timed out") || description.contains("Host is down"))) {
					detail = Result.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
				}
				
				detail.setMessage(description);
				result.setDetail(detail);
				PrinterManager.reportError(e);
			} finally {
				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				}
			}
			
		} else {
			result = PrintResult.PRINTING_ERROR;
			Result detail = Result.ERROR_PRINTER_UNSUPPORTED;
			detail.setMessage(this.model);
			result.setDetail(detail);
		}
		
		// Cancellation overrides any result, including an error.
		if (listener.isCancelled()) {
			result = PrintResult.CANCEL;
		}
		
		listener.onFinish(result, pages.size(), 0);
		return true;
	}

}
