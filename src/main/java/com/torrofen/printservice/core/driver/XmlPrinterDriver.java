/*
 * Rasterizes print pages into JPEG data and uploads them to a printer reached through an HTTP job
 * transport. The constructor reads the transport's XML config to fill a capability map and four
 * choice parameters: paper, printout mode, tray and duplex. checkPrintAllowed allocates band
 * bitmaps, posts a job description built by buildJobXml, and reads the job id from the reply. It
 * then calls sendPages once per page. Each sendPages call renders its page band by band into a
 * cache file and streams that file to the transport, with retries. Page progress runs from 0 to 50
 * while rendering and from 50 to 100 while uploading.
 */
package com.torrofen.printservice.core.driver;

import com.torrofen.printservice.Result;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.torrofen.printhandutils.XmlUtils;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.core.printerparameters.ChoiceParameter;
import com.torrofen.printservice.core.printerparameters.DeviceParameter;
import com.torrofen.printservice.core.printerparameters.KeyValueParameter;
import com.torrofen.printservice.core.printerparameters.PaperBin;
import com.torrofen.printservice.core.printerparameters.PaperSize;
import com.torrofen.printservice.core.printerparameters.StringParameter;
import com.torrofen.printservice.core.printerparameters.XmlPaperSize;
import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.core.transport.TransportHttpJob;
import com.torrofen.printservice.security.Request;
import com.torrofen.printservice.log.CountingOutputStream;
import com.torrofen.printservice.log.MemoryManager;
import com.torrofen.printservice.R;

public class XmlPrinterDriver extends RasterDriver {

	/**
	 * Attribute name to value pairs from the config's details/capabilities element, filled once in
	 * the constructor. Only the "color", "duplex" and "stripes" keys are read.
	 */
	private Hashtable<String, String> capabilities; 

	public XmlPrinterDriver(String id, String name, TransportBase transport, Context context) {

		super(id, name, transport, context);

		// The transport is cast to TransportHttpJob here, so this driver can only be built on that
		// transport type.
		Element xmlDetails  = XmlUtils.findChild(((TransportHttpJob)transport).getXmlConfig(), "details");

		capabilities = new Hashtable<String, String>();

		Element xmlCapabilities = XmlUtils.findChild(xmlDetails, "capabilities");
		// When the element is absent the map stays empty, so no colour or duplex-on choices are
		// offered and stripes mode stays off.
		if (xmlCapabilities != null) {
			NamedNodeMap attributes = xmlCapabilities.getAttributes();
			for(int i=0; i< attributes.getLength(); i++) {
				Node nodeAttribute = attributes.item(i);
				capabilities.put(nodeAttribute.getNodeName(), nodeAttribute.getNodeValue());
			}
		}

		ChoiceParameter paperParameter = new ChoiceParameter(context, "paper", R.string.parameter_paper, true);
		ChoiceParameter printoutmodeParameter = new ChoiceParameter(context, "printoutmode", R.string.parameter_printoutmode, false);
		ChoiceParameter trayParameter = new ChoiceParameter(context, "tray", R.string.parameter_tray, false);
		ChoiceParameter duplexParameter = new ChoiceParameter(context, "duplexmode", R.string.parameter_duplexmode, false);

		// paper formats
		Element xmlPaperFormats = XmlUtils.findChild(xmlDetails, "paper-formats");
		if (xmlPaperFormats != null) {
			String defaultPaper = xmlPaperFormats.getAttribute("default");
			// "paper" children are looked up first; "paper-format" children are used only when no
			// "paper" element exists.
			NodeList xmlPaperFormatsNodes = xmlPaperFormats.getElementsByTagName("paper");
			int count = xmlPaperFormatsNodes.getLength();
			if (count == 0) {
				xmlPaperFormatsNodes = xmlPaperFormats.getElementsByTagName("paper-format");
				count = xmlPaperFormatsNodes.getLength();
			}
			for (int i = 0; i < count; i++) {
				// Entries that fromXml cannot turn into a PaperSize come back null and are
				// skipped.
				PaperSize paperSize = XmlPaperSize.fromXml((Element)xmlPaperFormatsNodes.item(i));
				if (paperSize != null) {
					paperParameter.addValue(paperSize);
					// Each paper whose id equals the "default" attribute becomes both default and
					// selected, so if several match, the last one wins.
					if (paperSize.getId().equals(defaultPaper)) {
						paperParameter.setDefaultValue(paperSize);
						try {
							paperParameter.setSelectedValue(paperSize, false);
						} catch (Exception e) {
							PrinterManager.reportError(e);
						}
					}
				}
			}
			// When no id matched the default attribute, the first parsed paper becomes default and
			// selected.
			if (paperParameter.getDefaultValue() == null && paperParameter.getValuesList().size() > 0) {
				PaperSize paperSize = (PaperSize)paperParameter.getValuesList().get(0);
				paperParameter.setDefaultValue(paperSize);
				try {
					paperParameter.setSelectedValue(paperSize, false);
				} catch (Exception e) {
					PrinterManager.reportError(e);
				}
			}
		}

		// The built-in list is used when the config has no paper formats or none of them parsed.
		// Each size's printable rect covers the whole sheet from (0,0).
		if (paperParameter.getValuesList().size() == 0) {
			paperParameter.addValue(new PaperSize(context, "photo", R.string.paper_photo, 288, 432, new android.graphics.Rect(0, 0, 288, 432), ""));
			paperParameter.addValue(new PaperSize(context, "l", R.string.paper_l, 252, 360, new android.graphics.Rect(0, 0, 252, 360), ""));
			PaperSize paperLetter = new PaperSize(context, "letter", R.string.paper_letter, 612, 792, new android.graphics.Rect(0, 0, 612, 792), "");
			paperParameter.addValue(paperLetter);
			PaperSize paperA4 = new PaperSize(context, "a4", R.string.paper_a4, 595, 842, new android.graphics.Rect(0, 0, 595, 842), "");
			paperParameter.addValue(paperA4);
			paperParameter.addValue(new PaperSize(context, "legal", R.string.paper_legal, 612, 1008, new android.graphics.Rect(0, 0, 612, 1008), ""));
			paperParameter.addValue(new PaperSize(context, "a3", R.string.paper_a3, 842, 1190, new android.graphics.Rect(0, 0, 842, 1190), ""));
			paperParameter.addValue(new PaperSize(context, "ledger", R.string.paper_ledger, 792, 1224, new android.graphics.Rect(0, 0, 792, 1224), ""));
			paperParameter.addValue(new PaperSize(context, "b4", R.string.paper_b4, 729, 1033, new android.graphics.Rect(0, 0, 729, 1033), ""));
			// The superclass picks A4 or letter as the default for the built-in list.
			PaperSize paper = selectDefaultPaper(paperA4, paperLetter);
			paperParameter.setDefaultValue(paper);
			try {
				paperParameter.setSelectedValue(paper, false);
			} catch (Exception e) {
				PrinterManager.reportError(e);
			}
		}
		paperParameter.sortValues();

		// bins
		Element xmlBins = XmlUtils.findChild(xmlDetails, "bins");
		if (xmlBins != null) {
			String defaultBin = xmlBins.getAttribute("default");
			NodeList xmlBinsNodes = xmlBins.getElementsByTagName("bin");
			int count = xmlBinsNodes.getLength();
			for (int i = 0; i < count; i++) {
				// Every bin element is added and none is skipped. Unlike paper, a matching tray
				// only becomes the default here and is not selected.
				DeviceParameter bin = PaperBin.fromElement((Element)xmlBinsNodes.item(i));
				trayParameter.addValue(bin);
				if (bin.getId().equals(defaultBin)) {
					trayParameter.setDefaultValue(bin);
				}
			}
			trayParameter.sortValues();
		}
		// There is always at least one tray. The empty-id fallback makes buildJobXml leave out the
		// bin element.
		if (trayParameter.getValuesList().size() == 0) {
			trayParameter.addValue(new DeviceParameter(context, "", R.string.tray_default, ""));
		}
		if (trayParameter.getDefaultValue() == null && trayParameter.getValuesList().size() > 0) {
			trayParameter.setDefaultValue(trayParameter.getValuesList().get(0));
		}

		// printoutmode
		KeyValueParameter printoutmode = new KeyValueParameter(context, "0", R.string.printoutmode_default, "200", "");
		printoutmodeParameter.addValue(printoutmode);
		printoutmodeParameter.setDefaultValue(printoutmode);
		// Grayscale ("1") and colour ("2") are offered only when the colour capability is exactly
		// the string "1".
		if ("1".equals(capabilities.get("color"))) {
			printoutmode = new KeyValueParameter(context, "1", R.string.printoutmode_grayscale, "200", "");
			printoutmodeParameter.addValue(printoutmode);
			printoutmode = new KeyValueParameter(context, "2", R.string.printoutmode_color, "200", "");
			printoutmodeParameter.addValue(printoutmode);
		}

		// duplex
		if ("1".equals(capabilities.get("duplex"))) {
			StringParameter duplexOn = new StringParameter(context, "1", R.string.duplexmode_on, "");
			duplexParameter.addValue(duplexOn);
		}
		StringParameter duplexOff = new StringParameter(context, "0", R.string.duplexmode_off, "");
		duplexParameter.addValue(duplexOff);
		duplexParameter.setDefaultValue(duplexOff);

		// Registers the four parameters with the driver; the print path later looks them up by
		// their ids.
		applyParameters(paperParameter);
		applyParameters(printoutmodeParameter);
		applyParameters(trayParameter);
		applyParameters(duplexParameter);

	}

	@Override
	public boolean checkPrintAllowed(Vector<PrintPage> printPages, int copies, PrintProgressListener listener) {

		// Only a superclass veto returns false. Otherwise the method returns true and reports
		// success, error or cancel through listener.onFinish.
		if (!super.checkPrintAllowed(printPages, copies, listener)) return false;

		Bitmap bitmap = null, bufferBitmap = null;
		Request httpConnection = null;
		PrintResult printResult = PrintResult.OK;
		String errorMessage = null;
		int printedPages = 0;

		listener.onStart();
		listener.onSending();

		// Unlike colour and duplex, stripes mode is enabled only by the capability value "true",
		// not "1".
		boolean stripes = false;
		if(capabilities!=null && "true".equals(capabilities.get("stripes"))) {
			stripes = true;
		}
		
		try {

			PaperSize paper = (PaperSize) getParameters().getPaper().getSelectedValue();
			KeyValueParameter printoutmode = (KeyValueParameter) getParameters().getParameter("printoutmode").getSelectedValue();
			DeviceParameter tray = (DeviceParameter) getParameters().getParameter("tray").getSelectedValue();
			StringParameter duplexmode = (StringParameter) getParameters().getParameter("duplexmode").getSelectedValue();
			
			int bandHeight, horizontalOffset, verticalOffset, width, height;
			
			// A value such as "300x600" gives xDPI 300 and yDPI 600. A value without "x", such as
			// "200", gives 200 for both.
			int delimiter = printoutmode.value.indexOf("x");
			int xDPI = Integer.parseInt(delimiter < 0 ? printoutmode.value : printoutmode.value.substring(0,  delimiter));
			int yDPI = delimiter < 0 ? xDPI : Integer.parseInt(printoutmode.value.substring(delimiter + 1));
			int offsets[];
			
			// Stripes mode uses one band bitmap that is replaced for every band. Otherwise a
			// full-page target bitmap and a separate band buffer are used.
			if(stripes) {
				Pair<int[], Bitmap> result = createBandBitmap(xDPI, yDPI);
				offsets = result.first;
				bitmap = result.second;
			} else {
				Pair<int[], Bitmap[]> result = createBandBitmaps(xDPI, yDPI);
				offsets = result.first;
				Bitmap[] bitmaps = result.second;
				bitmap = bitmaps[0];
				bufferBitmap = bitmaps[1];
			}

			// Only entries 0, 1, 3, 5 and 6 of the offsets array are used: band height, horizontal
			// and vertical offset, and the rendered area's width and height.
			bandHeight = offsets[0];
			horizontalOffset = offsets[1];
			verticalOffset = offsets[3];
			width = offsets[5];
			height = offsets[6];


			// A null bitmap means allocation failed, so the job is not opened and the
			// out-of-memory message is reported.
			if (bitmap != null) {

				// The job is created first. Its XML is posted, a non-success status throws, and
				// the reply's job element supplies the id used for every page upload.
				httpConnection = ((TransportHttpJob)transport).openNewJobPrinter();
				Document document = buildJobXml(paper, tray, printoutmode,duplexmode, stripes, copies);
				XmlUtils.writeDocument(document, httpConnection.getOutputStream());
				httpConnection.logResponse();
				int responseCode = httpConnection.getResponseCode();
				if (!httpConnection.isSuccessful()) {
					String reasonPhrase = httpConnection.getReasonPhrase();
					throw new Exception("HTTP error " + responseCode + (reasonPhrase != null ? ": " + reasonPhrase : ""));
				}

				Element xmlNewJob = XmlUtils.parseDocument(httpConnection.getResponseStream()).getDocumentElement();
				httpConnection.disconnect();

				String jobId = XmlUtils.findChild(xmlNewJob, "job").getAttribute("id");

				// Pages are sent in order until the listener reports cancellation. printedPages
				// counts only pages whose sendPages call returned.
				for (int pageNumber = 0; pageNumber < printPages.size() && !listener.isCancelled(); pageNumber++) {

					PrintPage printPage = printPages.elementAt(pageNumber);
					listener.onPageProgress(pageNumber, 0);

					sendPages(printPage, listener, bitmap, bufferBitmap, stripes, bandHeight, height, width, horizontalOffset, verticalOffset, 
							httpConnection, jobId, pageNumber, printPages.size());

					printedPages++;

				}
				listener.onSendingFinished();
			} else {
				errorMessage = context.getString(R.string.error_oom);
			}
		} catch (Exception e) {

			e.printStackTrace();

			// Any failure ends the whole job. Its message becomes the error that is classified
			// after the finally block.
			errorMessage = e.getMessage();
			PrinterManager.reportError(e);

		} finally {

			// Both bitmaps and the transport are released on every path, including errors and
			// cancellation.
			if (bitmap != null) bitmap.recycle();
			if (bufferBitmap != null) bufferBitmap.recycle();

			// close failures are caught so that the connection below is still disconnected.
			try {
				transport.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (httpConnection != null) httpConnection.disconnect();

		}

		// Errors are classified by message text. Connect failures, timeouts and "Host is down" map
		// to the off-network result; anything else maps to internal error.
		if (errorMessage != null) {
			printResult = PrintResult.PRINTING_ERROR;
			Result detail = Result.ERROR_INTERNAL;
			if (errorMessage.contains("failed to connect") || errorMessage.contains("Connection timed out") || errorMessage.contains("Host is down")) {
				detail = Result.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			detail.setMessage(errorMessage);
			printResult.setDetail(detail);
		}
		// Cancellation overrides any error result, and the printed-page count is then reported as
		// 0.
		printResult = (listener.isCancelled()) ? PrintResult.CANCEL : printResult;
		listener.onFinish(printResult, printPages.size(), (listener.isCancelled()) ? 0 : printedPages);

		return true;

	}
	
	/**
	 * Builds the job request as a data/job element tree. The printer field is the transport name
	 * up to its "@", so the name must contain "@" or substring throws.
	 */
	private Document buildJobXml(PaperSize paper, DeviceParameter tray, KeyValueParameter printoutmode, StringParameter duplexmode, boolean stripes, int copies) throws Exception {
		
		Document document = XmlUtils.newDocument();
		Element xmlRoot = document.createElement("data");
		document.appendChild(xmlRoot);
		xmlRoot.setAttribute("xmlns", "");
		Element xmlJob = XmlUtils.addElement(xmlRoot, "job");
		XmlUtils.addTextElement(xmlJob, "document", "Printed from Android Device");
		XmlUtils.addTextElement(xmlJob, "printer", transport.getName().substring(0, transport.getName().indexOf("@")));
		String paperSizeId = paper.getId();
		// An empty paper id is sent as "0".
		XmlUtils.addTextElement(xmlJob, "paper-format",  "".equals(paperSizeId) ? "0" : paperSizeId);
		XmlUtils.addTextElement(xmlJob, "paper-orientation", "1");
		// Explicit width and height are sent only when the paper's format string parses as true,
		// such as "true" or "TRUE".
		if (Boolean.parseBoolean(paper.format)) {
			XmlUtils.addTextElement(xmlJob, "width", String.valueOf(paper.width));
			XmlUtils.addTextElement(xmlJob, "height", String.valueOf(paper.height));
		}
		if (!"".equals(tray.getId())) {
			XmlUtils.addTextElement(xmlJob, "bin", tray.getId());
		}
		if (stripes) {
			XmlUtils.addTextElement(xmlJob, "stripes", "1");
		}
		// Page data is declared as uncompressed-container, unencrypted JPEG, matching what
		// sendPages produces.
		XmlUtils.addTextElement(xmlJob, "transport", "jpg");
		XmlUtils.addTextElement(xmlJob, "pack", "0");
		XmlUtils.addTextElement(xmlJob, "encrypt", "0");
		XmlUtils.addTextElement(xmlJob, "copies", String.valueOf(copies));
		if (!"".equals(printoutmode.getId())) {
			XmlUtils.addTextElement(xmlJob, "color", printoutmode.getId());
		}
		if (!"".equals(duplexmode.getId())) {
			XmlUtils.addTextElement(xmlJob, "duplex", duplexmode.getId());    // "0" is OFF, "1" is ON
		}
		
		return document;
		
	}

	/**
	 * Renders one page to a temporary JPEG file, uploads it on a page stream, and checks the HTTP
	 * reply. The whole cycle is repeated on failure. pagesRemaining receives the total page count
	 * from the caller.
	 */
	private void sendPages(PrintPage printPage, PrintProgressListener listener, Bitmap bitmap, Bitmap bufferBitmap, 
			boolean stripes, int bandHeight, int height, int width, int horizontalOffset, int verticalOffset, Request httpConnection,
			String job, int pageNumber, int pagesRemaining) throws Exception {

		int attempt = 0;
		while (!listener.isCancelled()) {
			try {
				File file = null;
				CountingOutputStream outputStream = null;
				FileInputStream fileInputStream = null;
				try {
					// The cache file name is fixed, so only one page can be prepared at a time.
					// The file is deleted in the inner finally whatever happens.
					file = new File(context.getCacheDir(), "printservice.tmp");
					outputStream = new CountingOutputStream(new FileOutputStream(file));
					Vector<Integer> bands = new Vector<Integer>();
					int currentProgress = 0;
					
					if(stripes) {
						// Bands run top to bottom. With height 1000 and bandHeight 300, the bands
						// are 300, 300, 300 and 100 rows tall.
						for (int offset = 0; offset < height;) {
							int currentBandHeight = height - offset;
							if (currentBandHeight > bandHeight) {
								currentBandHeight = bandHeight;
							}
							if (bitmap != null) {
								bitmap.recycle();
								bitmap = null;
								MemoryManager.collectGarbage();
							}
							// On OutOfMemoryError the band height is halved and the same offset is
							// retried, because continue skips the offset update. Below 4 rows the
							// page fails with the out-of-memory message.
							try {
								bitmap = printPage.getBitmap(new android.graphics.Rect(horizontalOffset, verticalOffset + offset, width + horizontalOffset, verticalOffset + offset + currentBandHeight));
							} catch (OutOfMemoryError e) {
								MemoryManager.collectGarbage();
								bandHeight = bandHeight / 2;
								if (bandHeight < 4) {
									throw new Exception(context.getString(R.string.error_oom));
								}
								continue;
							}
							offset += currentBandHeight;
							// The byte count is reset before each compress, so bands records each
							// band's own JPEG size.
							outputStream.count = 0;
							bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream);
							bands.add(outputStream.count);
							// Rendering fills the first half of page progress. For example, offset
							// 600 of 1000 gives 600*50/1000 = 30.
							int progress = offset * 50 / height;
							if (currentProgress != progress) {
								currentProgress = progress;
								listener.onPageProgress(pageNumber, currentProgress);
							}
						}
						// trailer: each band's byte length, then the band count, little-endian
						int count = bands.size();
						for (int i = 0; i < count; i++) {
							int length = bands.get(i);
							outputStream.write(length & 0xff);
							outputStream.write((length >> 8) & 0xff);
							outputStream.write((length >> 16) & 0xff);
							outputStream.write((length >> 24) & 0xff);
						}
						// The band count follows the length table, low byte first. Three bands
						// give the bytes 03 00 00 00.
						outputStream.write(count & 0xff);
						outputStream.write((count >> 8) & 0xff);
						outputStream.write((count >> 16) & 0xff);
						outputStream.write((count >> 24) & 0xff);
					} else { //no stripes option
						// Without stripes, each band is drawn into the full-page bitmap at its own
						// offset, and the page is compressed once after all bands are drawn.
						Canvas canvas = new Canvas(bitmap);
						Paint paint = new Paint();
						paint.setFilterBitmap(true);
						paint.setDither(false);
						for (int offset = 0; offset < height;) {
							int currentBandHeight = height - offset;
							if (currentBandHeight > bandHeight) {
								currentBandHeight = bandHeight;
							}
							if (bufferBitmap != null) {
								bufferBitmap.recycle();
								bufferBitmap = null;
								MemoryManager.collectGarbage();
							}
							try {
								bufferBitmap = printPage.getBitmap(new android.graphics.Rect(horizontalOffset, verticalOffset + offset, width + horizontalOffset, verticalOffset + offset + currentBandHeight));
							} catch (OutOfMemoryError e) {
								MemoryManager.collectGarbage();
								bandHeight = bandHeight / 2;
								if (bandHeight < 4) {
									throw new Exception(context.getString(R.string.error_oom));
								}
								continue;
							}
							canvas.drawBitmap(bufferBitmap, null, new android.graphics.Rect(0, offset, width, offset + currentBandHeight), paint);
							offset += currentBandHeight;
							int progress = offset * 50 / height;
							if (currentProgress != progress) {
								currentProgress = progress;
								listener.onPageProgress(pageNumber, currentProgress);
							}
						}
						bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream);
					}

					// The stream is closed before file.length() is read, so the length sent with
					// the page stream covers every byte written.
					outputStream.close();
					if (file != null) {
						// The job's page stream is opened with the file size. The reassigned
						// httpConnection is the one whose response is checked below.
						httpConnection = ((TransportHttpJob)transport).openPageStream(job, pageNumber, pagesRemaining, (int)file.length());
						fileInputStream = new FileInputStream(file);
						OutputStream tanspotOutputStream = transport.openStream(false);
						byte[] buffer = new byte[4096];
						int position = 0, count = 0, progress = 50;
						while ((count = fileInputStream.read(buffer)) != -1) {
							tanspotOutputStream.write(buffer, 0, count);
							position += count;
							// Upload fills the second half of progress. Halfway through the file
							// gives 25 + 50 = 75.
							int newProgress = (int)(position * 50 / file.length()) + 50;
							if (newProgress != progress) {
								progress = newProgress;
								listener.onPageProgress(pageNumber, progress);
							}
						}
						fileInputStream.close();
						Thread.sleep(800);
					}
				} finally {
					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (fileInputStream != null) {
						try {
							fileInputStream.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (file != null) {
						file.delete();
					}
				}

				// check the server's response to the page upload
				httpConnection.logResponse();
				// A non-success status throws a message containing "HTTP", which the catch below
				// never retries.
				int responseCode = httpConnection.getResponseCode();
				if (!httpConnection.isSuccessful()) {
					String reasonPhrase = httpConnection.getReasonPhrase();
					throw new Exception("HTTP error " + responseCode + (reasonPhrase != null ? ": " + reasonPhrase : ""));
				}
				listener.onPageProgress(pageNumber, 100);
				break;
			} catch(Exception e) {
				e.printStackTrace();
				String message = e.getMessage();
				// The && binds tighter than ||. HTTP errors are rethrown at once; other failures
				// are retried up to three times, sleeping 1 s, 2 s, then 3 s. If the listener is
				// cancelled, the loop ends without throwing.
				if (message != null && message.contains("HTTP") || attempt >= 3) {
					throw e;
				} else {
					attempt++;
					Thread.sleep(attempt * 1000);
				}

			}
		}	
	}

}
