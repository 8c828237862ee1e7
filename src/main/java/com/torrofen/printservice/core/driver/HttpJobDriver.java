/*
 * Builds the print options of a printer reached over HTTP and sends print jobs to it as JPEG data.
 * The constructor reads the transport's XML configuration and turns its capabilities, paper
 * formats and bins into the paper, tray, printout mode and duplex choices, with built-in fallbacks
 * when the XML lists none. checkPrintAllowed registers a job with a PrePostJob2 SOAP call. It then
 * renders each page in horizontal bands, packs the JPEG data into a cache file, uploads it through
 * the transport, and closes the job with UpdateJob. Progress and the final result go to the
 * PrintProgressListener, and the capabilities map filled in the constructor decides whether pages
 * go out as separate stripes.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Pair;

import com.torrofen.printhandutils.XmlUtils;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.core.printerparameters.ChoiceParameter;
import com.torrofen.printservice.core.printerparameters.KeyValueParameter;
import com.torrofen.printservice.core.printerparameters.PaperBin;
import com.torrofen.printservice.core.printerparameters.PaperSize;
import com.torrofen.printservice.core.printerparameters.StringParameter;
import com.torrofen.printservice.core.printerparameters.XmlPaperSize;
import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.core.transport.TransportHttp;
import com.torrofen.printservice.discover.BusinessDiscovery;
import com.torrofen.printservice.security.Request;
import com.torrofen.printservice.R;
import com.torrofen.printservice.log.CountingOutputStream;
import com.torrofen.printservice.log.MemoryManager;
import com.torrofen.printservice.log.ServerClient;
import com.torrofen.printservice.log.SoapRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HttpJobDriver extends RasterDriver {

	private static final byte[] signature = {0x50, 0x4c, 0x41, 0x43, 0x45, 0x48, 0x4f, 0x4c, 0x44, 0x45, 0x52, 0x5f, 0x4b, 0x45, 0x59, 0};
	
	/**
	 * Maps attribute names to values, copied from the config's capabilities element, and stays
	 * empty when that element is absent. The constructor checks "color" and "duplex" against "1",
	 * while printing checks "stripes" against "true".
	 */
	private Hashtable<String, String> capabilities;
	
	/**
	 * SOAP client for the PrePostJob2 and UpdateJob calls, built once per driver from the
	 * discovery server URL and the transport's token.
	 */
	protected ServerClient client;
	
	/**
	 * Same object as the inherited transport, cast once. The constructor throws ClassCastException
	 * for a non-null transport of any other type.
	 */
	private TransportHttp httpTransport;
	
	public HttpJobDriver(String name, String id, TransportBase transport, Context context) {
		super(name, id, transport, context);
		
		ChoiceParameter paper = new ChoiceParameter(context, "paper", R.string.parameter_paper, true);
		ChoiceParameter printoutMode = new ChoiceParameter(context, "printoutmode", R.string.parameter_printoutmode, false);
		ChoiceParameter tray = new ChoiceParameter(context, "tray", R.string.parameter_tray, false);
		ChoiceParameter duplexMode = new ChoiceParameter(context, "duplexmode", R.string.parameter_duplexmode, false);
		
		httpTransport = (TransportHttp) transport;

		client = new ServerClient(BusinessDiscovery.serverUrl, "PS4Android 10.6.7", httpTransport.getPaToken());

		Element element, root;
		Node attribute;
		NamedNodeMap attrs;
		NodeList nodes;
		int i;
		
		// Every option read below comes from children of this details element.
		root = XmlUtils.getChild(httpTransport.getXmlConfig(), "details");
		
		// Capabilities
		capabilities = new Hashtable<String, String>();
		element = XmlUtils.getChild(root, "capabilities");
		if (element != null) {
			attrs = element.getAttributes();
			for (i = 0; i < attrs.getLength(); i++) {
				attribute = attrs.item(i);
				capabilities.put(attribute.getNodeName(), attribute.getNodeValue());
			}
		}
		
		// Paper formats
		element = XmlUtils.getChild(root, "paper-formats");
		if (element != null) {
			String defaultId = element.getAttribute("default");
			nodes = element.getElementsByTagName("paper");
			int count = nodes.getLength();
			// Falls back to paper-format children only when no paper children exist, so a config
			// never mixes the two tag names.
			if (count == 0) {
				nodes = element.getElementsByTagName("paper-format");
				count = nodes.getLength();
			}
			for (i = 0; i < count; i++) {
				PaperSize paperSize = XmlPaperSize.fromXml((Element) nodes.item(i));
				// Entries that XmlPaperSize cannot parse come back null and are skipped.
				if (paperSize != null) {
					paper.addValue(paperSize);
					if (paperSize.getId().equals(defaultId)) {
						paper.setDefaultValue(paperSize);
						try {
							paper.setSelectedValue(paperSize, false);
						} catch (Exception ex) {
							PrinterManager.reportError(ex);
						}
					}
				}
			}
			// If no entry matched the default attribute, the first parsed size becomes the
			// default. This happens before sorting, so it is first in document order.
			if (paper.getDefaultValue() == null && paper.getValuesList().size() > 0) {
				PaperSize paperSize = (PaperSize) paper.getValuesList().get(0);
				paper.setDefaultValue(paperSize);
				try {
					paper.setSelectedValue(paperSize, false);
				} catch (Exception ex) {
					PrinterManager.reportError(ex);
				}
			}
		}
		// Built-in sizes are in points at 72 per inch: letter 612x792 is 8.5x11 in and photo
		// 288x432 is 4x6 in. They are used both when paper-formats is missing and when none of its
		// entries parsed.
		if (paper.getValuesList().size() == 0) {
	    	paper.addValue(new PaperSize(context, "photo", R.string.paper_photo, 288, 432, new Rect(0,0,288,432), ""));
	    	paper.addValue(new PaperSize(context, "l", R.string.paper_l, 252, 360, new Rect(0,0,252,360), ""));
	    	PaperSize letter = new PaperSize(context, "letter", R.string.paper_letter, 612, 792, new Rect(0,0,612,792), ""); 
	    	paper.addValue(letter);
	    	paper.addValue(new PaperSize(context, "a4", R.string.paper_a4, 595, 842, new Rect(0,0,595,842), ""));
	    	paper.addValue(new PaperSize(context, "legal", R.string.paper_legal, 612, 1008, new Rect(0,0,612,1008), ""));
	    	paper.addValue(new PaperSize(context, "a3", R.string.paper_a3, 842, 1190, new Rect(0,0,842,1190), ""));
	    	paper.addValue(new PaperSize(context, "ledger", R.string.paper_ledger, 792, 1224, new Rect(0,0,792,1224), ""));
	    	paper.addValue(new PaperSize(context, "b4", R.string.paper_b4, 729, 1033, new Rect(0,0,729,1033), ""));
	    	paper.setDefaultValue(letter);
			try {
				paper.setSelectedValue(letter, false);
			} catch (Exception ex) {
				PrinterManager.reportError(ex);
			}
		}
		// Sorting comes after the default is chosen, so reordering does not change which size is
		// the default.
		paper.sortValues();
		applyParameters(paper);
		
		// Bins
		element = XmlUtils.getChild(root, "bins");
		if (element != null) {
			String defaultId = element.getAttribute("default");
			nodes = element.getElementsByTagName("bin");
			int count = nodes.getLength();
			for (i = 0; i < count; i++) {
				PaperBin bin = PaperBin.fromElement((Element) nodes.item(i)); 
				tray.addValue(bin);
				// Unlike paper, a matching bin becomes the default only; no selected value is set
				// here.
				if (bin.getId().equals(defaultId)) {
					tray.setDefaultValue(bin);
				}
			}
			tray.sortValues();
		}
		if (tray.getValuesList().size() == 0) {
			// This placeholder has an empty id, which makes checkPrintAllowed leave the bin
			// element out of the job request.
			tray.addValue(new PaperBin("", context.getString(R.string.tray_default), ""));
		}
		if (tray.getDefaultValue() == null && tray.getValuesList().size() > 0) {
			tray.setDefaultValue(tray.getValuesList().get(0));
		}
		applyParameters(tray);
		
		// Printout modes
		KeyValueParameter defaultMode = new KeyValueParameter(context, "0", R.string.printoutmode_default, "200", ""); 
		printoutMode.addValue(defaultMode);
		printoutMode.setDefaultValue(defaultMode);
		if ("1".equals(capabilities.get("color"))) {
			printoutMode.addValue(new KeyValueParameter(context, "1", R.string.printoutmode_grayscale, "200", ""));
			printoutMode.addValue(new KeyValueParameter(context, "2", R.string.printoutmode_color, "200", ""));
		}
		applyParameters(printoutMode);

		// Duplex mode
		if ("1".equals(capabilities.get("duplex"))) {
			duplexMode.addValue(new StringParameter(context, "1", R.string.duplexmode_on, ""));
		}
		StringParameter offMode = new StringParameter(context, "0", R.string.duplexmode_off, "");
		duplexMode.addValue(offMode);
		duplexMode.setDefaultValue(offMode);
		applyParameters(duplexMode);
		
		}
	
	@Override
	public boolean checkPrintAllowed(Vector<PrintPage> pages, int copies, PrintProgressListener listener) {
		PrintResult result = PrintResult.OK;
		int printedPages = 0;
		String error = null;
		Vector<Integer> sizes;
		
		File file;
		
		listener.onStart();
		
		listener.onSending();
		
		// Stripe mode needs the capability to equal "true" exactly. Any other value renders each
		// page into one full-page bitmap.
		boolean stripes = capabilities != null && "true".equals(capabilities.get("stripes"));
		
		Bitmap bitmap = null;
		Bitmap bandBitmap = null;
		try {
			PrintPage page;
			int i;
			CountingOutputStream out;
			byte[] buffer = new byte[16 * 1024];
			int read;

        	KeyValueParameter printoutModeParam = (KeyValueParameter) getParameters().getParameter("printoutmode").getSelectedValue();
        	// Parses "X" or "XxY". "200" gives 200 for both axes, while "300x600" gives dpiX=300
        	// and dpiY=600.
        	int separator = printoutModeParam.value.indexOf("x");
        	int dpiX = Integer.parseInt(separator < 0 ? printoutModeParam.value : printoutModeParam.value.substring(0, separator));
        	int dpiY = separator < 0 ? dpiX : Integer.parseInt(printoutModeParam.value.substring(separator + 1));

        	int stripeHeight;
        	int pageLeft, pageTop, pageWidth, pageHeight;
        	int[] metrics;
        	// Stripe mode needs only one bitmap at a time. The other mode needs a full output
        	// bitmap plus a band bitmap drawn into it.
        	if (stripes) {
            	Pair<int[], Bitmap> pair = createBandBitmap(dpiX, dpiY);
            	bitmap = pair.second;
            	metrics = pair.first;
        	} else {
            	Pair<int[], Bitmap[]> pair = createBandBitmaps(dpiX, dpiY);
            	bitmap = pair.second[0];
            	bandBitmap = pair.second[1];
            	metrics = pair.first;
        	}
        	// Only these metrics slots are read: band height, page left, page top, page width and
        	// page height.
        	stripeHeight = metrics[0];
        	pageLeft = metrics[1];
        	pageTop = metrics[3];
        	pageWidth = metrics[5];
        	pageHeight = metrics[6];
        	
        	// A null bitmap means allocation failed, so the job is never registered and the
        	// out-of-memory message becomes the error.
        	if (bitmap == null) {
        		error = context.getString(R.string.error_oom);
        	} else {

				SoapRequest request;
				Element root, elem;
				
				// PrePostJob2
				request = new SoapRequest("PrePostJob2", "Param", "data");
				root = request.getRoot();
				XmlUtils.addTextElement(root, "token", httpTransport.getPaToken());
				elem = XmlUtils.addElement(root, "job");
				XmlUtils.addTextElement(elem, "printer", transport.getName());
				PaperSize paperSize = (PaperSize) getParameters().getPaper().getSelectedValue();
				String format = paperSize.getId();
				// A size with an empty id is sent as format "0".
				XmlUtils.addTextElement(elem, "paper-format", "".equals(format) ? "0" : format);
				XmlUtils.addTextElement(elem, "paper-orientation", "1");
				// Explicit width and height go only with sizes whose format string parses as true,
				// ignoring case. The built-in sizes pass "" and so never send them.
				if (Boolean.parseBoolean(paperSize.format)) {
					XmlUtils.addTextElement(elem, "width", String.valueOf(paperSize.width));
					XmlUtils.addTextElement(elem, "height", String.valueOf(paperSize.height));
				}
				PaperBin tray = (PaperBin) getParameters().getParameter("tray").getSelectedValue();
				if (!"".equals(tray.getId())) {
					XmlUtils.addTextElement(elem, "bin", tray.getId());
				}
				if (stripes) {
					XmlUtils.addTextElement(elem, "stripes", "1");
				}
				XmlUtils.addTextElement(elem, "transport", "jpg");
				XmlUtils.addTextElement(elem, "pack", "0");
				XmlUtils.addTextElement(elem, "encrypt-method", "0");
				XmlUtils.addTextElement(elem, "copies", String.valueOf(copies));
				if (!"".equals(printoutModeParam.getId())) {
					XmlUtils.addTextElement(elem, "color", printoutModeParam.getId());
				}
				StringParameter duplexModeParam = (StringParameter) getParameters().getParameter("duplexmode").getSelectedValue();
				if (!"".equals(duplexModeParam.getId())) {
					XmlUtils.addTextElement(elem, "duplex", duplexModeParam.getId());
				}
				XmlUtils.addTextElement(elem, "document", "Printed from Android Device");
				
				root = client.send(request).getRoot(); 

				// Any response without success="true" sets the error, which skips all uploads and
				// the UpdateJob call.
				if (!"true".equals(root.getAttribute("success")) ) {
					error  = "Error: " + XmlUtils.getText(root, "message");
				}

				if (error == null) {
					
					elem = XmlUtils.getChild(root, "job");
					// The job id and post-address are reused for every page upload and for
					// UpdateJob.
					String id = elem.getAttribute("id");
					
					String postBase = XmlUtils.getText(root, "post-address");
					
					if (error != null) {
					}
					
					int sentPages = 0;
					// Cancellation stops the page loop, but UpdateJob is still sent with the count
					// of pages uploaded so far.
					for (i = 0; i < pages.size() && !listener.isCancelled(); i++) {
						page = pages.elementAt(i);
						listener.onPageProgress(i, 0);
						
						int tries = 0;
						while (!listener.isCancelled()) {
							Request pageRequest = null;
							try {
								sizes = new Vector<Integer>();
								
			                	// The same two cache file names serve every page and every
			                	// attempt, and each FileOutputStream overwrites the previous
			                	// contents.
			                	file = new File(context.getCacheDir(), "printservice.tmp");
			                	File jpegFile = new File(context.getCacheDir(), "printservice.tmp2");
			                	
			                	FileInputStream fis;
			                	out = new CountingOutputStream(new FileOutputStream(file));
			                	try {
			                	int baseProgress = 0;
			                	if (stripes) {
			                		// top advances only after a band renders. With pageHeight 1000
			                		// and stripeHeight 256, the bands are 256, 256, 256 and 232
			                		// rows.
			                		for (int top = 0; top < pageHeight; ) {
			                    		int height = pageHeight - top;
										if (height > stripeHeight) {
											height = stripeHeight;
										}
										if (bitmap != null) {
											bitmap.recycle();
											bitmap = null;
											MemoryManager.collectGarbage();
										}
										try {
											bitmap = page.getBitmap(new Rect(pageLeft, pageTop + top, pageLeft + pageWidth, pageTop + top + height));
											top += height;
										} catch (OutOfMemoryError e) {
											MemoryManager.collectGarbage();
											// After an OutOfMemoryError the same band is retried
											// at half height: 256, 128, … 4, then 2 throws. The
											// reduced height carries over to later bands and
											// pages.
											stripeHeight = stripeHeight / 2;
											if (stripeHeight < 4) {
												throw new Exception(context.getString(R.string.error_oom));
											}
											continue;
										}
										// Resetting the count before each stripe makes sizes hold
										// the JPEG byte length of each stripe alone.
										out.count = 0;
										OutputStream fos = new FileOutputStream(jpegFile);
										bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
										fos.close();
										fis = new FileInputStream(jpegFile);
										while ((read = fis.read(buffer)) != -1) {
											out.write(buffer, 0, read);
										}
										fis.close();
										sizes.add(out.count);
										// Stripe progress runs 0–100 and is reported halved, as
										// 0–50.
										int progress = top * 100 / pageHeight;
										if (baseProgress != progress) {
											baseProgress = progress;
											listener.onPageProgress(i, progress / 2);
										}
			                		}
			                		// trailer: byte size of each stripe, then the stripe count, little-endian
				                	int size = sizes.size();
				                	// A stripe of 70000 bytes (0x11170) is written as 0x70, 0x11,
				                	// 0x01, 0x00.
				                	for (int stripe = 0; stripe < size; stripe++) {
				                		int stripeSize = sizes.get(stripe);
										out.write(stripeSize & 0xFF);
										out.write((stripeSize >> 8) & 0xFF);
										out.write((stripeSize >> 16) & 0xFF);
										out.write((stripeSize >> 24) & 0xFF);
				                	}
			                		out.write(size & 0xFF);
									out.write((size >> 8) & 0xFF);
									out.write((size >> 16) & 0xFF);
									out.write((size >> 24) & 0xFF);
								} else {
									// creating bitmap in output resolution
									Canvas canvas = new Canvas(bitmap);
									Paint paint = new Paint();
									paint.setFilterBitmap(true);
									paint.setDither(false);
									int top  = 0;
									baseProgress = 0;
									// Each band is drawn at rows top..top+height of the output
									// bitmap. Filtering smooths the result if the band is scaled
									// to fit that rectangle.
									while (top < pageHeight) {
										int height = pageHeight - top;
										if (height > stripeHeight) {
											height = stripeHeight;
										}
										if (bandBitmap != null) {
											bandBitmap.recycle();
											bandBitmap = null;
											MemoryManager.collectGarbage();
										}
										try {
											bandBitmap = page.getBitmap(new Rect(pageLeft, pageTop + top, pageLeft + pageWidth, pageTop + top + height));
										} catch (OutOfMemoryError e) {
											MemoryManager.collectGarbage();
											stripeHeight = stripeHeight / 2;
											if (stripeHeight < 4) {
												throw new Exception(context.getString(R.string.error_oom));
											}
											continue;
										}
										canvas.drawBitmap(bandBitmap, null, new Rect(0, top, pageWidth, top + height), paint);
										top += height;
										// Rendering maps to 0–50, which is reported as 0–25.
										int progress = top * 50 / pageHeight;
										if (baseProgress != progress) {
											baseProgress = progress;
											listener.onPageProgress(i, progress / 2);
										}
									}
									// compressing bitmap in output resolution to jpg
									OutputStream fos = new FileOutputStream(jpegFile);
									bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
									fos.close();
									// copying jpg
									fis = new FileInputStream(jpegFile);
									// Copying continues from 50 to 100, which is reported as
									// 25–50.
									int copyProgress = 50;
									int copiedBytes = 0;
									while ((read = fis.read(buffer)) != -1) {
										out.write(buffer, 0, read);
										copiedBytes += read;
										// jpegFile.length() is a long, so the multiply and divide are
										// done in long.
										int progress = (int)(copiedBytes * 50 / jpegFile.length()) + 50;
										if (copyProgress != progress) {
											copyProgress = progress;
											listener.onPageProgress(i, progress / 2);
										}
									}
									fis.close();
                                }
	
								} finally {
									// The stream is closed even on failure, so the file is
									// complete before its length is read for the upload header.
									out.close();
								}
	
			                	if (file != null) {
									// The page is addressed by its index among uploaded pages and
									// the total page count, and the payload file length is
									// declared up front.
									pageRequest = ((TransportHttp) transport).openPageStream(id, sentPages, pages.size(), postBase, (int) file.length());
		
									FileInputStream input = new FileInputStream(file);
									try {
									OutputStream output = transport.openStream(false);		
									byte[] data = new byte[4096];
									int size;
									int transferred = 0;
									int uploadProgress = 50;
		
									while ((size = input.read(data)) != -1) {
										output.write(data, 0, size);
										transferred += size;
										// Upload progress runs 50–100 and is reported as 75–100.
										int percent = (int)(transferred * 50 / file.length()) + 50;
										if (percent != uploadProgress) {
											uploadProgress = percent;
											listener.onPageProgress(i, percent / 2 + 50);
										}
									}
									
									} finally {
										input.close();
									}
									
									// Pauses 800 ms after the upload before the response is read.
									Thread.sleep(800);
	
			                	}

			                	// check results
		                		jpegFile.delete();
		                		file.delete();
								pageRequest.logResponse();
								int responseCode = pageRequest.getResponseCode();
								// This message contains "HTTP", which the catch below treats as
								// not retryable.
								if (!pageRequest.isSuccessful()) {
		                			String reason = pageRequest.getReasonPhrase();
									throw new Exception("HTTP error " + responseCode + (reason != null ? (": " + reason) : ""));
		                		}
								sentPages++;
			                	listener.onPageProgress(i, 100);
								printedPages++;
								break;
								
							} catch (Exception ex) {
								ex.printStackTrace();
								String msg = ex.getMessage();
								// Other failures are retried after 1, 2 and 3 s, giving four
								// attempts in all. An HTTP error, or a fourth failure, ends the
								// whole job.
								if ((msg != null && msg.indexOf("HTTP") >= 0) || tries >= 3) {
									throw ex;
								}
								tries++;
								Thread.sleep(tries * 1000);
							} finally {
								// The connection is closed after every attempt, whether it
								// succeeded or failed.
								if (pageRequest != null) {
									pageRequest.disconnect();
								}
							}
						}
					}

					// UpdateJob
					request = new SoapRequest("UpdateJob", "Param", "data");
					root = request.getRoot();
					root.setAttribute("echo", "none");
					XmlUtils.addTextElement(root, "token", httpTransport.getPaToken());
					elem = XmlUtils.addElement(root, "job");
					elem.setAttribute("id", id);
					elem.setAttribute("new-status", "1");
					elem.setAttribute("pages", String.valueOf(sentPages));

					root = client.send(request).getRoot(); 

					if (!"true".equals(root.getAttribute("success")) ) {
						error  = "Error: " + XmlUtils.getText(root, "message");
					}
					// onSendingFinished is reached only when the job was registered and no
					// exception escaped.
					listener.onSendingFinished();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			error = e.getMessage();
			PrinterManager.reportError(e);
		} finally {
			// Frees whatever bitmaps are still held, on every path.
			if (bitmap != null) {
				bitmap.recycle();
			}
			if (bandBitmap != null) {
				bandBitmap.recycle();
			}
		}
        
		if (error != null) {
			result = PrintResult.PRINTING_ERROR;
			Result detail = Result.ERROR_INTERNAL;
			// The error is classified by substrings of its message. For example, "failed to
			// connect" becomes the network-unreachable detail, and anything else stays internal.
			if (error.contains("failed to connect") 
					|| error.contains("Connection timed out")
					|| error.contains("Host is down")) {
				detail = Result.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			detail.setMessage(error);
			result.setDetail(detail);
		}
        
        // Cancellation overrides any other outcome and reports zero printed pages.
        listener.onFinish(listener.isCancelled() ? PrintResult.CANCEL : result, pages.size(), listener.isCancelled() ? 0 : printedPages);
        
		// The method always returns true, and the real outcome reaches the caller only through
		// onFinish.
		return true;
	}
	
}
