/*
 * Builds a printer driver that asks a cloud print service for one printer's capabilities and turns
 * them into paper, color and duplex choices, each carrying a JSON fragment for the print ticket.
 * The constructor fetches the printer record over HTTP, fills the choice parameters with fallback
 * defaults and passes them to applyParameters. checkPrintAllowed later reads the selected values
 * back, joins their fragments into a ticket and streams a multipart upload through the transport:
 * form fields first, then a PDF built on the fly. Each page is rendered in horizontal bands sized
 * by createBandBitmap, saved as JPEG into a cache file and copied into the PDF as image objects,
 * with a cross-reference table of byte offsets written at the end.
 */
package com.torrofen.printservice.core.driver;

import com.torrofen.printservice.Result;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Pair;

import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.core.printerparameters.ChoiceParameter;
import com.torrofen.printservice.core.printerparameters.DeviceParameter;
import com.torrofen.printservice.core.printerparameters.FixedKeyValueParameter;
import com.torrofen.printservice.core.printerparameters.FixedStringParameter;
import com.torrofen.printservice.core.printerparameters.KeyValueParameter;
import com.torrofen.printservice.core.printerparameters.PaperSize;
import com.torrofen.printservice.core.printerparameters.StringParameter;
import com.torrofen.printservice.core.printerparameters.XmlPaperSize;
import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.core.transport.TransportCloudPrint;
import com.torrofen.printservice.discover.DiscoverCloud.ColorOption;
import com.torrofen.printservice.discover.DiscoverCloud.DuplexOption;
import com.torrofen.printservice.discover.DiscoverCloud.GPrinter;
import com.torrofen.printservice.discover.DiscoverCloud.GPrinterList;
import com.torrofen.printservice.discover.DiscoverCloud.MediaSizeOption;
import com.torrofen.printservice.security.Request;
import com.torrofen.printservice.log.CountingOutputStream;
import com.torrofen.printservice.log.JsonParser;
import com.torrofen.printservice.log.MemoryManager;
import com.torrofen.printservice.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

public class CloudPrintDriver extends PrinterDriver {

	// reinterprets each char as a byte and decodes the result as UTF-8
	private String removeIso(String text) {
		if (text != null) {
			try {
				char[] chars = new char[text.length()];
				text.getChars(0, text.length(), chars, 0);
				byte[] total = new byte[chars.length];
				for (int i = 0; i < total.length; i++) {
					// Example: the two chars 0xC3 0xA9 become bytes C3 A9 and decode to é; chars
					// above 0xFF lose their high byte, and null passes through unchanged.
					total[i] = (byte)(chars[i] & 0xFF);
				}		
				text = new String(total, "UTF-8");
			} catch (UnsupportedEncodingException e) {}
		}
		return text;
	}

	/**
	 * Runs the capability lookup synchronously during construction, with a 15 second timeout; any
	 * failure in the request or parsing is swallowed and leaves gPrinter null, so the driver falls
	 * back to built-in paper sizes and a single default printout mode.
	 */
	public CloudPrintDriver(String name, String model,
			com.torrofen.printservice.core.transport.TransportBase transport, Context context) {
		super(name, model, transport, context);
		
		// local variables
    	ChoiceParameter paper = new ChoiceParameter(context, "paper", R.string.parameter_paper, true);
		ChoiceParameter printoutMode = new ChoiceParameter(context, "printoutmode", R.string.parameter_printoutmode, false);
		ChoiceParameter tray = new ChoiceParameter(context, "tray", R.string.parameter_tray, false);
		ChoiceParameter duplexMode = new ChoiceParameter(context, "duplexmode", R.string.parameter_duplexmode, false);
		
		// get gPrinter from Google Cloud
		GPrinter gPrinter = null;
		Request connection = null;
    	try {
	    	// The printer id is the transport name up to the first '@'; a name without '@' makes
	    	// substring throw, which the catch below absorbs. The base address can be overridden
	    	// with the printservice.cloudprint system property.
	    	String uri = System.getProperty("printservice.cloudprint", "https://www.google.com/cloudprint") + "/printer?output=json&printerid=" + transport.getName().substring(0, transport.getName().indexOf("@"));
	    	// Chooses the Authorization scheme: the GoogleLogin token form or an OAuth Bearer
	    	// token, both followed by the same cloud token.
	    	String login = ((TransportCloudPrint) transport).isGoogleLogin() ? "GoogleLogin auth=" : "Bearer ";
	    	connection = Request.create(context);
	        connection.setTimeout(15000);
	        connection.setUserAgent(((TransportCloudPrint) transport).getUserAgent());
	        connection.addHeader("Authorization", login + ((TransportCloudPrint) transport).getCloudToken());
	        connection.addHeader("X-CloudPrint-Proxy", "PrintService");
	        connection.get(uri);
	        connection.logResponse();
	    	if (connection.getResponseCode() == 200) {
				GPrinterList gPrinterList = (GPrinterList) JsonParser.parse(new BufferedInputStream(connection.getResponseStream()), GPrinterList.class);
				if (gPrinterList.printers != null ) {
					for (int i = 0; i < gPrinterList.printers.size(); i++) {
		        		GPrinter printer = gPrinterList.printers.get(i);
		        		// Keeps the last listed printer whose id occurs anywhere in the transport
		        		// name; with no match gPrinter stays null.
		        		gPrinter =  transport.getName().contains(printer.id) ? printer : gPrinter;
		        	}
				}
			}
    	} catch (Exception e) {
    	}
    	finally {
    		// Disconnects on both success and failure, including when the status was not 200.
    		if (connection != null) connection.disconnect();
    	}
    	
    	PaperSize defaultMedia = null;
		if (gPrinter != null && gPrinter.capabilities != null && gPrinter.capabilities.printer != null) {
			
			// Media
			if (gPrinter.capabilities.printer.media_size != null) {
				ArrayList<MediaSizeOption> mediaOptions = gPrinter.capabilities.printer.media_size.option;
				if (mediaOptions != null) {
					for (int i = 0; i < mediaOptions.size(); i++) {
						MediaSizeOption mediaOption = mediaOptions.get(i);
			        	// Named sizes use their name as id and custom ones get CUSTOM_ plus the
			        	// vendor id; an option with neither is dropped by the check below.
			        	String id = mediaOption.name != null ? mediaOption.name : mediaOption.vendor_id != null ? "CUSTOM_" + mediaOption.vendor_id : null;
			        	String label = removeIso(mediaOption.custom_display_name);
			        	int width = 0;
			        	try {
			        		// Converts microns to points in integer steps: 210000 / 254 = 826, *
			        		// 72 = 59472, / 100 = 594. Non-numeric text leaves 0, which drops the
			        		// option.
			        		width = mediaOption.width_microns != null ? Integer.parseInt(mediaOption.width_microns) / 254 * 72 / 100 : 0;
			        	} catch (NumberFormatException e) {};
			        	int height = 0;
			        	try {
			        		height = mediaOption.height_microns != null ? Integer.parseInt(mediaOption.height_microns) / 254 * 72 / 100 : 0;
			        	} catch (NumberFormatException e) {};
			        	Rect margins = new Rect(0, 0, width, height);
			        	if (id != null && label != null && width > 0 && height > 0) {
							// The last argument is the media_size JSON fragment that
							// checkPrintAllowed appends verbatim to the ticket, so it must stay a
							// valid member of the ticket's print object.
							XmlPaperSize mediaSize = new XmlPaperSize(context, id, label, width, height, margins, 
									"\"media_size\": {\"width_microns\": " + mediaOption.width_microns + ", \"height_microns\": " + mediaOption.height_microns + (mediaOption.vendor_id != null ? ", \"vendor_id\": \"" + mediaOption.vendor_id + "\"" : "") + "}");
							if ("true".equals(mediaOption.is_default)) defaultMedia = mediaSize; 
							paper.addValue(mediaSize);
			        	}
			        }
					// Without an is_default option the first accepted size becomes default; this
					// is chosen before sortValues runs, so it is first in capability order, not
					// sorted order.
					if ((defaultMedia == null) && (paper.getValuesList().size() > 0)) defaultMedia = (PaperSize) paper.getValuesList().get(0);
				}
			}
			
			// Color
			if (gPrinter.capabilities.printer.color != null) {
				ArrayList<ColorOption> colorOptions = gPrinter.capabilities.printer.color.option;
				if (colorOptions != null) {
					FixedKeyValueParameter auto = null;
					for (int i = 0; i < colorOptions.size(); i++) {
						ColorOption colorOption = colorOptions.get(i);
						String id = null;
						String label = null;
						// Standard and custom color map to one kind of choice; custom entries
						// append the vendor id to the id, so vendor id 3 gives COLOR3 and several
						// custom entries stay distinct.
						if ("STANDARD_COLOR".equals(colorOption.type) || "CUSTOM_COLOR".equals(colorOption.type)) {
							id = "COLOR";
							if (colorOption.type.startsWith("CUSTOM_")) id = "COLOR" + colorOption.vendor_id;
							label = colorOption.custom_display_name != null ? removeIso(colorOption.custom_display_name) : "Color";
						}
						if ("STANDARD_MONOCHROME".equals(colorOption.type) || "CUSTOM_MONOCHROME".equals(colorOption.type)) {
							id = "MONOCHROME";
							if (colorOption.type.startsWith("CUSTOM_")) id = "MONOCHROME" + colorOption.vendor_id;
							label = colorOption.custom_display_name != null ? removeIso(colorOption.custom_display_name) : "Grayscale";
						}
						if ("AUTO".equals(colorOption.type)) {
							label = colorOption.custom_display_name != null ? removeIso(colorOption.custom_display_name) : "Auto";
							id = "AUTO";
						}
						if ((id != null) && (label != null)) {
							// Every mode gets the same 200x200 value; what differs is the color
							// fragment built from the option's type and optional vendor id.
							FixedKeyValueParameter printoutModeParameter = new FixedKeyValueParameter(id, label, "200x200", 
									"\"color\": {\"type\": \"" + colorOption.type + "\"" + (colorOption.vendor_id != null ? ", \"vendor_id\": \"" + colorOption.vendor_id + "\"" : "") + "}");
							if (id.equals("AUTO")) auto = printoutModeParameter;
							printoutMode.addValue(printoutModeParameter);
							if ("true".equals(colorOption.is_default)) printoutMode.setDefaultValue(printoutModeParameter);
						}
					}
					// Default order: an option flagged is_default, else the AUTO option, else the
					// first mode added.
					if ((printoutMode.getDefaultValue() == null) && (printoutMode.getValuesList().size() > 0)) {
						if (auto == null) {
							printoutMode.setDefaultValue(printoutMode.getValuesList().get(0));
						}
						else {
							printoutMode.setDefaultValue(auto);
						}
					}
				}
			}
			
			// Duplex
			if (gPrinter.capabilities.printer.duplex != null) {
				ArrayList<DuplexOption> duplexOptions = gPrinter.capabilities.printer.duplex.option;
				if (duplexOptions != null) {
					FixedStringParameter duplexNo = null;
					for (int i = 0; i < duplexOptions.size(); i++) {
						DuplexOption duplexOption = duplexOptions.get(i);
						String duplexMode_ = null;
						String modeName_ = null;
						// Only LONG_EDGE, SHORT_EDGE and NO_DUPLEX are recognised; any other type
						// leaves both names null and is skipped.
						if ("LONG_EDGE".equals(duplexOption.type)) {
							duplexMode_ = duplexOption.type;
							modeName_ = "Long Edge (Standard)";
						}
						if ("SHORT_EDGE".equals(duplexOption.type)) {
							duplexMode_ = duplexOption.type;
							modeName_ = "Short Edge (Flip)";
						} else if("NO_DUPLEX".equals(duplexOption.type)) {
							duplexMode_ = duplexOption.type;
							modeName_ = "Off";
						}
						if ((duplexMode_ != null) && (modeName_ != null)) {
							FixedStringParameter duplexModeParameter = new FixedStringParameter(duplexMode_, modeName_, 
									"\"duplex\": {\"type\": \"" + duplexOption.type + "\"}");
							if ("NO_DUPLEX".equals(duplexMode_)) duplexNo = duplexModeParameter;
							duplexMode.addValue(duplexModeParameter);
							if ("true".equals(duplexOption.is_default)) duplexMode.setDefaultValue(duplexModeParameter);
						}
					}
					// The fallback default prefers NO_DUPLEX so output stays single-sided unless
					// the printer flags another default; otherwise the first mode is used.
					if ((duplexMode.getDefaultValue() == null) && (duplexMode.getValuesList().size() > 0)) {
						if (duplexNo == null) {
							duplexMode.setDefaultValue(duplexMode.getValuesList().get(0));
						}
						else {
							duplexMode.setDefaultValue(duplexNo);
						}
					}
				}
			}
			
		}
		
		// add paper sizes if there are no paper sizes
		if (paper.getValuesList().size() == 0) {
			// Fallback sizes are in points, 1/72 inch, so 288 x 432 is 4 x 6 inches and 612 x 792
			// is 8.5 x 11; their ticket fragments are empty, so no media_size is sent.
			paper.addValue(new PaperSize(context, "photo", R.string.paper_photo, 288,  432, new Rect(0, 0, 288,  432), ""));
			paper.addValue(new PaperSize(context, "l",     R.string.paper_l,     252,  360, new Rect(0, 0, 252,  360), ""));
			defaultMedia = new PaperSize(context, "letter",  R.string.paper_letter,  612,  792, new Rect(0, 0, 612,  792), "");
			paper.addValue(defaultMedia);
			paper.addValue(new PaperSize(context, "a4",    R.string.paper_a4,    595,  842, new Rect(0, 0, 595,  842), ""));
			paper.addValue(new PaperSize(context, "legal", R.string.paper_legal, 612, 1008, new Rect(0, 0, 612, 1008), ""));
			paper.addValue(new PaperSize(context, "a3",    R.string.paper_a3,    842, 1190, new Rect(0, 0, 842, 1190), ""));
			paper.addValue(new PaperSize(context, "ledger",R.string.paper_ledger,792, 1224, new Rect(0, 0, 792, 1224), ""));
			paper.addValue(new PaperSize(context, "b4",    R.string.paper_b4,    729, 1033, new Rect(0, 0, 729, 1033), ""));
		}
		// Sorting runs after defaultMedia was picked, so it changes only the display order, not
		// which size is default.
		paper.sortValues();
		paper.setDefaultValue(defaultMedia);
		try {
			paper.setSelectedValue(defaultMedia, false);
		} catch (Exception e) {
			PrinterManager.reportError(e);
		}
		applyParameters(paper);
		
		// add default printoutmode if there are no printoutmodes
		if (printoutMode.getValuesList().size() == 0) {
			// A fallback mode with an empty fragment, so the ticket carries no color entry.
			KeyValueParameter defaultMode = new KeyValueParameter(context, "default", R.string.printoutmode_default, "200x200", "");
			printoutMode.addValue(defaultMode);
			printoutMode.setDefaultValue(defaultMode);
			try {
				printoutMode.setSelectedValue(defaultMode, false);
			} catch (Exception e) {
				PrinterManager.reportError(e);
			}
		}
		applyParameters(printoutMode);
		
		// tray
		if (tray.getValuesList().size() > 0) {
			applyParameters(tray);
		}
		
		// duplex
		if (duplexMode.getValuesList().size() > 0) {
			applyParameters(duplexMode);
		}
		
	}

	/**
	 * Finds the tallest band, from 1024 rows halving down to 8, whose ARGB_8888 bitmap of the
	 * given width stays under 16 MiB and still leaves room for a 64 KiB array and a 1024x256 probe
	 * bitmap. Returns the height and the bitmap; if every size fails the loop ends with height 4
	 * and a null bitmap. Example: width 2550 needs 2550*4*1024 = 10,444,800 bytes at 1024 rows,
	 * below 16,777,216.
	 */
	private Pair<Integer, Bitmap> createBandBitmap(int width) {

		Bitmap bitmap = null;
		int bandHeight;
		boolean pressure = false;

		for (bandHeight = 1024; bandHeight > 4; bandHeight /= 2) {

			MemoryManager.collectGarbage();

			// check if required memory amount is less than 16MB
			if (width * 4 * bandHeight < 16*1024*1024) {

				try {
					bitmap = Bitmap.createBitmap(width, bandHeight, Bitmap.Config.ARGB_8888);
					if (bitmap != null) {
						// make sure some memory is still left after the band bitmap
						byte[] reserve = new byte[64*1024];
						if (reserve != null) {
							Bitmap probe = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
							if (probe != null) {
								// test allocation succeeded
								probe.recycle();
								break;
							}
						}
					}
				} catch (OutOfMemoryError e) {
					// memory allocation failed, try a smaller band
					if (bitmap != null) {
						// release the band bitmap
						bitmap.recycle();
						bitmap = null;
					} else if (!pressure && bandHeight < 256) {
						// free caches
						pressure = true;
						// Runs once, only when the band bitmap itself could not be allocated below
						// 256 rows; the pressure flag stops it repeating at smaller sizes.
						MemoryManager.collectGarbage();
					}
				}

			}

		}

		return Pair.create(bandHeight, bitmap);

	}

	/**
	 * Returns true whenever the base check passes; the real outcome goes to
	 * progressListener.onFinish, as CANCEL if cancelled, else OK or PRINTING_ERROR with a detail.
	 * After the base check, the band bitmap is recycled and the transport closed on every path.
	 */
	@Override
	public boolean checkPrintAllowed(Vector<PrintPage> pages, int copies, PrintProgressListener progressListener) {
		if (!super.checkPrintAllowed(pages, copies, progressListener)) {
			return false;
		}
		PrintResult res = PrintResult.OK;
		int printedPagesCount = 0;
		progressListener.onStart();
		
		// page bitmap
		Bitmap bmp = null;
		
		// The labeled try lets the out-of-memory case leave with break printing, skipping the
		// upload while still running finally and onFinish.
		printing:
		try {
			
			// page dimensions
			int renderXResolution = getParameters().getHorizontalDpi();
			int renderYResolution = getParameters().getVerticalDpi();
			// Page size in device pixels from points: at 300 dpi a 612 x 792 pt page gives 2550 x
			// 3300 pixels.
			int imgwidth = renderXResolution * getParameters().getWidth() / 72;
			int height = renderYResolution * getParameters().getHeight() / 72;
			
			// get maximum free space block available for bitmap
			Pair<Integer, Bitmap> pair = createBandBitmap(imgwidth);
			int maxBandHeight = pair.first;
			bmp = pair.second;
			
			// if there isn't enough memory quit now
			if (bmp == null) {
				res = PrintResult.PRINTING_ERROR;
				res.setDetail(Result.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
				break printing;

			}

			// get parameters
			PaperSize paperSize = (PaperSize) getParameters().getParameter("paper").getSelectedValue();
			KeyValueParameter printoutMode = (KeyValueParameter) getParameters().getParameter("printoutmode").getSelectedValue();
			ChoiceParameter trayParameter = getParameters().getParameter("tray");
			DeviceParameter tray = trayParameter != null ? (DeviceParameter) trayParameter.getSelectedValue() : null;
			ChoiceParameter duplexParameter = getParameters().getParameter("duplexmode");
			StringParameter duplexMode = duplexParameter != null ? (StringParameter) duplexParameter.getSelectedValue() : null;
			
			// initialize header
			progressListener.onSending();
			
			// ticket options
			String options = "\"copies\": {\"copies\": " + copies + "}";
			if (paperSize.format != null && paperSize.format.length() > 0) {
				options += "," + paperSize.format;
			}
			if (tray != null && tray.label != null && tray.label.length() > 0) {
				options += "," + tray.label;
			}
			if (printoutMode != null && printoutMode.detail != null && printoutMode.detail.length() > 0) {
				options += "," + printoutMode.detail;
			}
			if (duplexMode != null && duplexMode.value != null && duplexMode.value.length() > 0) {
				options += "," + duplexMode.value;
			}
			String ticket = "{\"version\": \"1.0\", \"print\": {" + options + "}}";

			// The transport must be open before any stream write; the request body starts with the
			// form fields below.
			transport.open();
			// Multipart form body. Each part is a boundary line, headers, a blank line and a
			// value. The boundary text must match the closing one written after the PDF.
			transport.openStream(false).write("--__PRINTSERVICE__\r\n".getBytes());
			transport.openStream(false).write("Content-Disposition: form-data; name=\"output\"\r\n\r\n".getBytes());
			transport.openStream(false).write("json\r\n".getBytes());
			transport.openStream(false).write("--__PRINTSERVICE__\r\n".getBytes());
			transport.openStream(false).write("Content-Disposition: form-data; name=\"printerid\"\r\n\r\n".getBytes());
			transport.openStream(false).write((transport.getName().substring(0, transport.getName().indexOf("@")) + "\r\n").getBytes());
			transport.openStream(false).write("--__PRINTSERVICE__\r\n".getBytes());
			transport.openStream(false).write("Content-Disposition: form-data; name=\"title\"\r\n\r\n".getBytes());
			transport.openStream(false).write("Printed from Android Device\r\n".getBytes());
			transport.openStream(false).write("--__PRINTSERVICE__\r\n".getBytes());
			transport.openStream(false).write("Content-Disposition: form-data; name=\"ticket\"\r\n\r\n".getBytes());
			transport.openStream(false).write((ticket + "\r\n").getBytes());
			transport.openStream(false).write("--__PRINTSERVICE__\r\n".getBytes());
			transport.openStream(false).write("Content-Disposition: form-data; name=\"contentType\"\r\n\r\n".getBytes());
			transport.openStream(false).write("application/pdf\r\n".getBytes());
			transport.openStream(false).write("--__PRINTSERVICE__\r\n".getBytes());
			transport.openStream(false).write("Content-Disposition: form-data; name=\"content\"; filename=\"printservice_out.pdf\"\r\n".getBytes());
			transport.openStream(false).write("Content-Type: application/pdf\r\n\r\n".getBytes());
			
			// PDF document starts here
			CountingOutputStream pdf = new CountingOutputStream(transport.openStream(false));
			// Maps each PDF object number to its byte offset; every number from 1 to the last
			// object must be filled before the xref is written.
			Hashtable<Integer, Integer> positions = new Hashtable<Integer, Integer>();
			
			// header
			pdf.write("%PDF-1.4\n".getBytes());
			pdf.write(new byte[] {0x25, (byte) 0xc0, (byte) 0xc8, (byte) 0xcc, (byte) 0xd2, 0x0d, 0x0a});
			
			// object 1 - document info
			positions.put(1, pdf.count);
			pdf.write("1 0 obj\n".getBytes());
			pdf.write("<<\n".getBytes());
			pdf.write("/Title (Printed from Android)\n".getBytes());
			pdf.write(">>\n".getBytes());
			pdf.write("endobj\n".getBytes());

			// object 4 and up - pages
			int objectNumber = 4;
			String pageReferences = ""; // page references
			// US symbols keep a dot as decimal separator whatever the device locale, as PDF
			// numbers require; the pattern drops trailing zeros.
			DecimalFormat format = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));

			// write bitmaps to pdf file and store page positions
			for (int i = 0; i < pages.size() && !progressListener.isCancelled(); i++) {

				// Cancellation is checked only between pages; pages finished before it stay in the
				// document and are still sent.
				progressListener.onPageStart(i);
				PrintPage page = pages.elementAt(i);

				// read page image in band mode to save memory
				File cache = new File(context.getCacheDir(), "printservice.tmp");
				// The cache file holds this page's JPEG bands back to back; the page object that
				// names every image must precede the images, so all bands are rendered first and
				// copied into the PDF afterwards.
				CountingOutputStream cacheOut = null;
				FileInputStream filein = null;
				try {

					cacheOut = new CountingOutputStream(new FileOutputStream(cache));
					// Each entry is the band's JPEG byte length, width and height, used for the
					// image headers and for copying.
					Vector<int[]> jpegs = new Vector<int[]>();
					StringBuffer content = new StringBuffer();
					int bandTop = 0;
					progressListener.onPageProgress(i, 0);
					int drawProgress = 0;
					while (bandTop < height) {

						// Example: 3300 rows with 1024-row bands gives heights 1024, 1024, 1024
						// and 228.
						int h = height - bandTop > maxBandHeight ? maxBandHeight : height - bandTop;
							
						// render band
						if (bmp != null) {
							bmp.recycle();
							bmp = null;
							MemoryManager.collectGarbage();
						}
						try {
							bmp = page.getBitmap(new Rect(0, bandTop, imgwidth, bandTop + h));
						} catch (OutOfMemoryError e) {
							// retry the band with half the height
							MemoryManager.collectGarbage();
							// On OOM the same band position is retried at half the height, because
							// continue does not advance bandTop. Below 4 rows the page fails.
							maxBandHeight /= 2;
							if (maxBandHeight < 4) {
								// out of memory
								throw new Exception(context.getString(R.string.error_oom));
							}
							continue;
						}

						// save bitmap as jpeg
						cacheOut.count = 0;
						// count was reset just before, so after compress it holds only this band's
						// JPEG length while the file keeps growing.
						bmp.compress(Bitmap.CompressFormat.JPEG, 95, cacheOut);
						
						// store jpeg length and size
						jpegs.add(new int[] {cacheOut.count, imgwidth, h});
						
						// content stream - restore, set and draw image
						if (content.length() > 0) {
							// Q closes the clip state opened by the previous band's first q, so
							// each clip rectangle applies only to its own image.
							content.append("Q ");
						}
						// PDF y grows upward, so row offsets are flipped against the page height.
						// The divisions are floating point, so the formatted values keep up to
						// two decimals.
						content.append("q 0 " + format.format((height - (bandTop + h)) * 72.0 / renderYResolution) + " " + format.format(imgwidth * 72.0 / renderXResolution) + " " + format.format((height - bandTop) * 72.0 / renderYResolution) + " re h W n\n");
						// Scales the unit image to the band size in points and moves it to the
						// band bottom. Example: at 300 dpi a 1024-row band at the top of a
						// 3300-row page is 245.76 pt tall at y 546.24.
						content.append("q " + format.format(imgwidth * 72.0 / renderXResolution) + " 0 0 " + format.format(h * 72.0 / renderYResolution) + " 0 " + format.format((height - bandTop - h) * 72.0 / renderYResolution) + " cm /im" + i + "_" + jpegs.size() + " Do Q\n");

						// increment position and report progress
						bandTop += h;
						// Rendering fills 0 to 50 percent: after 1024 of 3300 rows progress is 15;
						// the listener is called only when the value changes.
						int progress = bandTop * 50 / height;
						if (drawProgress != progress) {
							progressListener.onPageProgress(i, progress);
						}
						drawProgress = progress;
					}
					// Closed before reading back so all JPEG bytes are in the file.
					cacheOut.close();

					// object 4 and up - page contents
					ByteArrayOutputStream compressed = new ByteArrayOutputStream();
					// The content stream is Flate-compressed in memory because /Length must be the
					// compressed size.
					DeflaterOutputStream defos = new DeflaterOutputStream(compressed);
					defos.write(content.toString().getBytes());
					defos.close();
					byte[] data = compressed.toByteArray();
					positions.put(objectNumber, pdf.count);
					pdf.write((objectNumber + " 0 obj\n").getBytes());
					pdf.write("<<\n".getBytes());
					pdf.write("/Filter/FlateDecode\n".getBytes());
					pdf.write(("/Length " + data.length + "\n").getBytes());
					pdf.write(">>stream\r\n".getBytes());
					pdf.write(data);
					pdf.write("\nendstream\n".getBytes());
					pdf.write("endobj\n".getBytes());
					
					// add page reference to the page list
					pageReferences += " " + (++objectNumber) + " 0 R";

					// object 5 and up - page
					positions.put(objectNumber, pdf.count);
					// objectNumber already holds the page number from the pre-increment above; the
					// post-increment leaves it at the first image, so Contents objectNumber - 2
					// names the content object.
					pdf.write((objectNumber++ + " 0 obj\n").getBytes());
					pdf.write("<<\n".getBytes());
					pdf.write("/Type/Page\n".getBytes());
					pdf.write("/Parent 3 0 R\n".getBytes());
					// Same point size as the content stream: 2550 pixels at 300 dpi gives 612.
					pdf.write(("/MediaBox[0 0 " + format.format(imgwidth * 72.0 / renderXResolution) + " " + format.format(height * 72.0 / renderYResolution) + "]\n").getBytes());
					pdf.write("/Resources\n".getBytes());
					pdf.write("<<\n".getBytes());
					pdf.write("/ProcSet[/PDF/ImageC]\n".getBytes());
					pdf.write("/XObject\n".getBytes());
					pdf.write("<<\n".getBytes());
					// image references
					for (int j = 1; j <= jpegs.size(); j++) {
						// Band j (1-based) is image object objectNumber - 1 + j, because objectNumber currently
						// points at the first image.
						pdf.write(("/im" + i + "_" + j + " " + (objectNumber - 1 + j) + " 0 R\n").getBytes());
					}
					pdf.write(">>\n".getBytes());
					pdf.write(">>\n".getBytes());
					pdf.write(("/Contents " + (objectNumber - 2) + " 0 R \n").getBytes());
					pdf.write(">>\n".getBytes());
					pdf.write("endobj\n".getBytes());

					// read and store images
					filein = new FileInputStream(cache);
					byte[] buffer = new byte[4096];
					int copiedBytes = 0;
					int copyProgress = 50;
					for (int j = 0; j < jpegs.size(); j++) {
						int[] jpeg = jpegs.get(j);
						positions.put(objectNumber, pdf.count);
						pdf.write((objectNumber++ + " 0 obj\n").getBytes());
						pdf.write("<<\n".getBytes());
						pdf.write("/Type/XObject\n".getBytes());
						pdf.write("/Subtype/Image\n".getBytes());
						pdf.write(("/Name/im" + i + "_" + (j + 1) + "\n").getBytes());
						pdf.write(("/Width " + jpeg[1] + "\n").getBytes());
						pdf.write(("/Height " + jpeg[2] + "\n").getBytes());
						pdf.write("/BitsPerComponent 8\n".getBytes());
						pdf.write("/ColorSpace/DeviceRGB\n".getBytes());
						pdf.write("/Filter/DCTDecode\n".getBytes());
						pdf.write(("/Length " + jpeg[0] + "\n").getBytes());
						pdf.write(">>stream\r\n".getBytes());
						
						// write image to pdf file
						for (int copied = 0; copied < jpeg[0];) {
							int read;
							// Reads never go past this band's length, so the next band's bytes
							// stay in the file for its own object.
							if (jpeg[0] - copied > buffer.length) {
								read = filein.read(buffer);
							} else {
								read = filein.read(buffer, 0, jpeg[0] - copied);
							}
							// A premature end of file aborts the whole job through the outer
							// catch.
							if (read < 0) {
								throw new IOException();
							}
							pdf.write(buffer, 0, read);
							copied += read;
							copiedBytes += read;
							// Copying fills 50 to 100 percent against the whole cache size; 200000
							// of 400000 bytes gives 75.
							int progress = (int) (copiedBytes * 50 / cache.length()) + 50;
							if (copyProgress != progress) {
								progressListener.onPageProgress(i, progress);
							}
							copyProgress = progress;
						}
						pdf.write("\nendstream\n".getBytes());
						pdf.write("endobj\n".getBytes());
					}
					filein.close();
					cache.delete();
					cache = null;
					progressListener.onPageProgress(i, 100);
					// Counted only after all images are written; an exception mid-page skips this
					// and ends the job, since the inner try has only a finally.
					printedPagesCount++;

				} finally {
					// Closes streams and deletes the cache on every path; cache was nulled on
					// success so it is not deleted twice.
					if (cacheOut != null) {
						cacheOut.close();
					}
					if (filein != null) {
						try { filein.close(); } catch (IOException e) {}
					}
					if (cache != null) {
						cache.delete();
					}
				}

			}
			
			// object 3 - page list
			if (printedPagesCount != 0) {
				// Page tree, catalog, xref, closing boundary and response check are written only
				// when at least one page completed; with none, no response is read and sending is
				// still reported finished.
				positions.put(3, pdf.count);
				pdf.write("3 0 obj\n".getBytes());
				pdf.write("<<\n".getBytes());
				pdf.write("/Type/Pages\n".getBytes());
				pdf.write(("/Count " + printedPagesCount + "\n").getBytes());
				// substring(1) drops the leading space: " 5 0 R 11 0 R" becomes "5 0 R 11 0 R".
				pdf.write(("/Kids[" + pageReferences.substring(1) + "]\n").getBytes());
				pdf.write(">>\n".getBytes());
				pdf.write("endobj\n".getBytes());

				// object 2 - catalog
				positions.put(2, pdf.count);
				pdf.write("2 0 obj\n".getBytes());
				pdf.write("<<\n".getBytes());
				pdf.write("/Type/Catalog\n".getBytes());
				pdf.write("/Pages 3 0 R\n".getBytes());
				// Asks viewers and printers not to rescale, since the MediaBox already matches the
				// paper in points.
				pdf.write("/ViewerPreferences <</PrintScaling /None>>\n".getBytes());
				pdf.write(">>\n".getBytes());
				pdf.write("endobj\n".getBytes());
				
				// cross reference
				int xref = pdf.count;
				pdf.write("xref\n".getBytes());
				// The table covers objects 0 to objectNumber-1. Every number from 1 up must be in
				// positions, or get() returns null and the write throws.
				pdf.write(("0 " + objectNumber + "\n").getBytes());
				// Object 0 is the fixed free-list head; each entry is exactly 20 bytes with its
				// CRLF.
				pdf.write("0000000000 65535 f\r\n".getBytes());
				for (int i = 1; i < objectNumber; i++) {
					// Offsets are zero-padded to ten digits: 1234 becomes 0000001234.
					String s = positions.get(i).toString();
					while (s.length() < 10) {
						s = "0" + s;
					}
					pdf.write((s + " 00000 n\r\n").getBytes());
				}
				pdf.write("trailer\n".getBytes());
				pdf.write("<<\n".getBytes());
				pdf.write(("/Size " + objectNumber + "\n").getBytes());
				pdf.write("/Info 1 0 R\n".getBytes());
				pdf.write("/Root 2 0 R\n".getBytes());
				pdf.write(">>\n".getBytes());
				pdf.write("startxref\n".getBytes());
				pdf.write((xref + "\n").getBytes());
				pdf.write("%%EOF\n".getBytes());
				
				// The closing boundary ends the multipart body; only then is the HTTP response
				// read from the transport's client.
				transport.openStream(false).write("--__PRINTSERVICE__--\r\n".getBytes());
				Request connection = ((TransportCloudPrint) transport).getHttpClient();
				connection.logResponse();
				int code = connection.getResponseCode();
		        // A non-success status becomes an exception carrying the code and reason, which
		        // the catch reports as an internal error.
		        if (!connection.isSuccessful()) {
		        	String phrase = connection.getReasonPhrase();
					throw new Exception("HTTP error " + code + (phrase != null ? ": " + phrase : ""));
		        }
			}
			progressListener.onSendingFinished();

		} catch (Exception e) {
			e.printStackTrace();
			res = PrintResult.PRINTING_ERROR;
			String message = e.getMessage();
			Result printResultMessage = Result.ERROR_INTERNAL;
			if (message != null) {
				// Network failures are recognised only by these substrings of the message; any
				// other error reports an internal error.
				if (message.contains("failed to connect") || message.contains("Connection timed out") || message.contains("Host is down")) {
					printResultMessage = Result.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
				}
			}
			printResultMessage.setMessage(e.getMessage());
			res.setDetail(printResultMessage);
			PrinterManager.reportError(e);
		} finally {
			if (bmp != null) {
				bmp.recycle();
			}
			try {
				transport.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Cancellation overrides the result even when an error occurred; both the requested and
		// the completed page counts are reported.
		progressListener.onFinish(progressListener.isCancelled() ? PrintResult.CANCEL : res, pages.size(), printedPagesCount);
		return true;
	}
}
