/*
 * Drives a network printer that takes a stream of XML commands followed by JPEG page data. The
 * constructor registers paper, printout mode and duplex mode choices with their defaults, and
 * checkPrintAllowed reads them back. It picks the highest render resolution at which a full-page
 * bitmap fits in memory, draws each page into that bitmap stripe by stripe, and stores each page
 * as a JPEG cache file. It then opens the transport stream and, for each copy, writes a StartJob
 * command, configuration commands, and one SendData command plus JPEG bytes per page, followed by
 * a single EndJob. Progress and the outcome go to the listener, and an upgrade request from the
 * transport causes the whole job to be rendered and sent again.
 */
package com.torrofen.printservice.core.driver;

import com.torrofen.printservice.Result;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;

import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.ParameterValue;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.R;
import com.torrofen.printservice.core.printerparameters.StringParameter;
import com.torrofen.printservice.core.printerparameters.ChoiceParameter;
import com.torrofen.printservice.core.printerparameters.PaperSize;
import com.torrofen.printservice.core.printerparameters.KeyValueParameter;
import com.torrofen.printservice.core.transport.TransportIpp;
import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.log.MemoryManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Printer driver whose job pipeline lives entirely in checkPrintAllowed; the constructor only sets
 * up the selectable parameters.
 */
public class CanonIvecPrinterDriver extends PrinterDriver {

	/**
	 * Builds three choice parameters and gives each a default that is also selected. A failure
	 * while selecting a default is reported to PrinterManager rather than thrown.
	 */
	public CanonIvecPrinterDriver(String driverName, String searchName, TransportBase transport, Context context) {
		super(driverName, searchName, transport, context);
		
		// Paper sizes are in points, 72 per inch, as the render code divides by 72. Each printable
		// rectangle lies 9 points in from every edge; for example, letter is 612 by 792 with a
		// printable area of 9..603 by 9..783.
		ChoiceParameter parameter = new ChoiceParameter(context, "paper", R.string.parameter_paper, true);
		parameter.addValue(new PaperSize(context, "photo", R.string.paper_photo, 288, 432, new Rect(9, 9, 279, 423), ""));
		parameter.addValue(new PaperSize(context, "l", R.string.paper_l, 252, 360, new Rect(9, 9, 243, 351), ""));
		PaperSize letter = null;
		parameter.addValue(letter = new PaperSize(context, "letter", R.string.paper_letter, 612, 792, new Rect(9, 9, 603, 783), ""));
		PaperSize a4 = null;
		parameter.addValue(a4 = new PaperSize(context, "a4", R.string.paper_a4, 595, 842, new Rect(9, 9, 586, 833), ""));
		parameter.sortValues();
		// The default is picked between A4 and letter by selectDefaultPaper. A failure to set it is
		// reported but does not stop construction.
		PaperSize defaultValue = selectDefaultPaper(a4, letter);
		parameter.setDefaultValue(defaultValue);
		try {
			parameter.setSelectedValue(defaultValue, false);
		} catch (Exception e) {
			PrinterManager.reportError(e);
		}
		applyParameters(parameter);
		
		parameter = new ChoiceParameter(context, "printoutmode", R.string.parameter_printoutmode, false);
		// The value strings give each mode's resolution. The ids matter later: "photo" switches to
		// borderless photographic output, and a ".gray" suffix turns on grayscale drawing and the
		// monochrome command.
		parameter.addValue(new KeyValueParameter(context, "normal", R.string.printoutmode_normal, "300x300", ""));
		parameter.addValue(new KeyValueParameter(context, "normal.gray", R.string.normal_grayscale, "300x300", ""));
		parameter.addValue(new KeyValueParameter(context, "photo", R.string.printoutmode_photo, "600x600", ""));
		// Finds the value with id "normal" by scanning the list, so the default still holds after
		// the values are added or reordered.
		for (ParameterValue value : parameter.getValuesList()) {
			if (value.getId().equals("normal")) {
				parameter.setDefaultValue(value);
				try {
					parameter.setSelectedValue(value, false);
				} catch (Exception e) {
					PrinterManager.reportError(e);
				}
			}
		}
		applyParameters(parameter);
		
		parameter = new ChoiceParameter(context, "duplexmode", R.string.parameter_duplexmode, false);
		// These ids are compared literally later on. "None" skips the duplex commands, and
		// "DuplexNoTumble" also rotates every second page by 180 degrees.
		parameter.addValue(new StringParameter(context, "None", R.string.off));
		parameter.addValue(new StringParameter(context, "DuplexNoTumble", R.string.long_edge_standard));
		parameter.addValue(new StringParameter(context, "DuplexTumble", R.string.short_edge_flip));
		// Makes "None" the default and selected duplex value, found by id in the same way as the
		// printout mode.
		for (ParameterValue value : parameter.getValuesList()) {
			if (value.getId().equals("None")) {
				parameter.setDefaultValue(value);
				try {
					parameter.setSelectedValue(value, false);
				} catch (Exception e) {
					PrinterManager.reportError(e);
				}
			}
		}
		applyParameters(parameter);

	}

	/**
	 * Returns true even when the job failed, because the outcome goes to listener.onFinish. It
	 * returns false only when the base check refuses.
	 */
	@Override
	public boolean checkPrintAllowed(Vector<PrintPage> pages, int copies, PrintProgressListener listener) {
		// If the base class refuses the job, nothing is started and the listener receives no
		// onStart or onFinish.
		if (!super.checkPrintAllowed(pages, copies, listener)) { 
			return false;
		}
		
		PrintResult result = PrintResult.OK;
		int total = 0;
		
		listener.onStart();
		Bitmap pageBitmap = null, stripeBitmap = null;
		
		// With no name, the job fails as an unsupported printer, the model is attached as the
		// message, and nothing is rendered or sent.
		if (name == null) {
			result = PrintResult.PRINTING_ERROR;
			Result error = Result.ERROR_PRINTER_UNSUPPORTED;
			error.setMessage(model);
			result.setDetail(error);
		} else {

			try {
				
				int dpiX = getParameters().getHorizontalDpi();
				int dpiY = getParameters().getVerticalDpi();

				// Halves both resolutions together until neither is above 600. For example,
				// 1200x1200 becomes 600x600 and 2400x1200 becomes 600x300.
				while (dpiX > 600 || dpiY > 600) {
					dpiX /= 2;
					dpiY /= 2;
				}

				KeyValueParameter printoutMode = (KeyValueParameter) getParameters().getParameter("printoutmode").getValue();
				StringParameter duplexMode = (StringParameter) getParameters().getParameter("duplexmode").getValue();

				PaperSize paperSize = (PaperSize) getParameters().getParameter("paper").getValue();
				
				byte[] buffer = new byte[4096];
				
				int renderDpiX = dpiX;
				int renderDpiY = dpiY;
				int stripeHeightPixels = 512;
				int renderingAreaXOffsetPixels = 0;
				int renderingAreaYOffsetPixels = 0;
				int renderingAreaWidthPixels = 0;
				int renderingAreaHeightPixels = 0;
				boolean resolutionReduced = false;
				
				// lower the resolution until the page and stripe bitmaps fit into memory
				while (renderDpiX >= 75 && renderDpiY >= 75) {
					MemoryManager.collectGarbage();
					try {
						int rightMarginPixels;
						int bottomMarginPixels;
						// In borderless mode the area starts 28 points outside the printable
						// margin, so offsets can go negative. For example, left 9 at 300 dpi gives
						// (9-28)*300/72 = -79 pixels, and Java integer division truncates toward
						// zero.
						if ("photo".equals(printoutMode.getId())) {
							// borderless: extend the rendering area past the printable margins
							renderingAreaXOffsetPixels = (getParameters().getPrintArea().left - 28) * renderDpiX / 72;
							rightMarginPixels = (getParameters().getWidth() - getParameters().getPrintArea().right - 28) * renderDpiX / 72;
							renderingAreaYOffsetPixels = (getParameters().getPrintArea().top - 28) * renderDpiY / 72;
							bottomMarginPixels = (getParameters().getHeight() - getParameters().getPrintArea().bottom - 14) * renderDpiY / 72;
						} else {
							// rendering area within the printable margins
							renderingAreaXOffsetPixels = getParameters().getPrintArea().left * renderDpiX / 72;
							rightMarginPixels = (getParameters().getWidth() - getParameters().getPrintArea().right) * renderDpiX / 72;
							renderingAreaYOffsetPixels = getParameters().getPrintArea().top * renderDpiY / 72;
							bottomMarginPixels = (getParameters().getHeight() - getParameters().getPrintArea().bottom) * renderDpiY / 72;
						}
						// Width is the page width in pixels minus both margins. For normal letter
						// at 300 dpi: 612*300/72 = 2550, each 9-point margin is 37 pixels, so the
						// width is 2550-37-37 = 2476.
						renderingAreaWidthPixels = getParameters().getWidth() * renderDpiX / 72 - renderingAreaXOffsetPixels
								- rightMarginPixels;
						renderingAreaHeightPixels = getParameters().getHeight() * renderDpiY / 72 - renderingAreaYOffsetPixels
								- bottomMarginPixels;

						// Allocates a 4-row stripe together with the page bitmap. An
						// OutOfMemoryError from either jumps to the catch below, which lowers the
						// resolution. The small stripe is then released before the real stripe
						// height is searched for.
						stripeBitmap = Bitmap.createBitmap(renderingAreaWidthPixels, 4, Bitmap.Config.ARGB_8888);
						pageBitmap = Bitmap.createBitmap(renderingAreaWidthPixels, renderingAreaHeightPixels,
								Bitmap.Config.ARGB_8888);
						if (stripeBitmap != null) {
							stripeBitmap.recycle();
							stripeBitmap = null;
						}

						// Allocates and then frees a 1024x256 probe. If it cannot be allocated,
						// the outer catch lowers the resolution just as it would for a page that
						// does not fit.
						Bitmap testBitmap = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);

						// Halves the stripe height on each failure: 512, 256, ... down to 8. If 8
						// also fails, the height ends at 4 with no stripe bitmap, and rendering
						// still proceeds using 4-row stripes.
						while (stripeHeightPixels > 4) { // min stripe height
							try {
								stripeBitmap = Bitmap.createBitmap(renderingAreaWidthPixels, stripeHeightPixels, Bitmap.Config.ARGB_8888);
								break;
							} catch (OutOfMemoryError e) {
								if (stripeBitmap != null) {
									stripeBitmap.recycle();
									stripeBitmap = null;
								}
								stripeHeightPixels /= 2;
							}
						}
						if (testBitmap != null) {
							testBitmap.recycle();
						}
						
						break;
					} catch (OutOfMemoryError e) {
						// Frees everything allocated in this attempt so the next, lower resolution
						// starts with the memory back.
						if (pageBitmap != null) {
							pageBitmap.recycle();
							pageBitmap = null;
						}
						if (stripeBitmap != null) {
							stripeBitmap.recycle();
							stripeBitmap = null;
						}
						if (!resolutionReduced) {
							resolutionReduced = true;
							MemoryManager.collectGarbage();
						}
						// The step is a tenth of the smaller resolution, at least 5, rounded up to
						// a multiple of 5. For example, 300 gives 30 and then 270; 270 gives 27,
						// rounded to 30, and then 240.
						int step = Math.max(Math.min(renderDpiX / 10, renderDpiY / 10), 5);
						if (step % 5 != 0) {
							step += 5 - step % 5;
						}
						renderDpiX -= step;
						renderDpiY -= step;
					}
					
				}
				
				MemoryManager.collectGarbage();

				// Reaching this point with no page bitmap means no resolution of 75 or more fit,
				// so the job fails before anything is sent.
				if (pageBitmap == null) {
					result = PrintResult.PRINTING_ERROR;
					result.setDetail(Result.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
				}

				if (result == PrintResult.OK) {
					listener.onSending();

					// Only an IPP transport receives the driver version and vendor as credentials.
					if (transport instanceof TransportIpp) {
						((TransportIpp) transport).setCredentials(driverVersion, driverVendor);
					}

					boolean retry;
					// Each pass renders every page and sends the job. A second pass happens only
					// when the transport asked for an upgrade and the result is still OK.
					do {
						retry = false;

						File[] files = new File[pages.size()];
						int j = 0, currentPage = 0;
						int renderedPages = 0;
						int k;
						if (result == PrintResult.OK) {
					
							for (k = 0; k < pages.size() && !listener.isCancelled(); k++ ) {
								// Cache file names depend only on the page index, so each job and
								// each retry overwrites the files of the previous one.
								files[k] = new File(context.getCacheDir(), "printservice_" + String.valueOf(k) + ".tmp");
								listener.onPageStart(k);
								PrintPage page = pages.elementAt(k);
								
								// A new Canvas is made for each page, so the rotation for one page
								// does not carry over to the next.
								Canvas canvas = new Canvas(pageBitmap);
								if ("DuplexNoTumble".equals(duplexMode.getId())) {
									// k = 1 is the second page, so it is rotated 180 degrees about
									// the origin. The translate by minus the width and height
									// brings the rotated image back onto the bitmap.
									if ((k + 1) % 2 == 0) {
										canvas.rotate(180.0f, 0.0f, 0.0f);
										canvas.translate(-renderingAreaWidthPixels, -renderingAreaHeightPixels);
									}
								}

								Paint paint = new Paint();
								paint.setFilterBitmap(true);
								paint.setDither(false);

								// A saturation of 0 makes the filter draw every stripe in gray.
								if (printoutMode.getId().endsWith(".gray")) {
									ColorMatrix colorMatrix = new ColorMatrix();
									colorMatrix.setSaturation(0);
									ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
									paint.setColorFilter(filter);
								}
								
								int y = 0;
								int h = stripeHeightPixels;
								
								// Fills the page bitmap top to bottom. For a 3300-row area with
								// 512-row stripes this gives six stripes of 512 rows and a last
								// one of 228.
								do {
									try {
										// The last stripe is clipped to the rows that remain, so y
										// ends exactly at the area height.
										h = renderingAreaHeightPixels - y;
										if (h > stripeHeightPixels) {
											h = stripeHeightPixels;
										}
										// Frees the previous stripe before asking the page for a
										// new one, so two stripes are never held at the same time.
										if (stripeBitmap != null) {
											stripeBitmap.recycle();
											stripeBitmap = null;
											MemoryManager.collectGarbage();
										}

										// The source rectangle is in page pixels, shifted by the
										// rendering-area offsets. The destination rectangle below
										// places the stripe at row y of the page bitmap.
										stripeBitmap = page.getBitmap(new Rect(renderingAreaXOffsetPixels, y + renderingAreaYOffsetPixels,
												renderingAreaWidthPixels + renderingAreaXOffsetPixels, renderingAreaYOffsetPixels + y
														+ h));

										canvas.drawBitmap(stripeBitmap, null, new Rect(0, y, renderingAreaWidthPixels, y + h),
												paint);
										
										y += h;

									} catch (OutOfMemoryError e) {
										MemoryManager.collectGarbage();
										stripeHeightPixels /= 2;
										if (stripeHeightPixels < 4) { // min stripe height
											throw new Exception(context.getString(R.string.error_oom));
										}
									}
								} while (y < renderingAreaHeightPixels);
								
								FileOutputStream output = null;
								try {
									output = new FileOutputStream(files[k]);
									// Stores the whole page as a JPEG at quality 95. A write
									// failure marks the job as failed with the page index and
									// count, and stops rendering.
									pageBitmap.compress(Bitmap.CompressFormat.JPEG, 95, output);
								} catch (IOException e) {
									e.printStackTrace();
									result = PrintResult.PRINTING_ERROR;
									Result error = Result.ERROR_INTERNAL;
									error.setMessage(String.format(context.getString(R.string.error_oos), k, pages.size()));
									result.setDetail(error);
									break;
								} finally {
									if (output != null ) output.close(); 
								}
								// Counts the files actually written. Both the send loop and the
								// cleanup use this count, so a cancelled render sends only the
								// pages finished so far.
								renderedPages++;
								
							}

						}

						// After a failed render, the written files are deleted and the retry loop
						// is left without opening the transport.
						if (result != PrintResult.OK) {
							for (int i = 0; i < renderedPages; i++) {
								files[i].delete();
							}
							break;
						}
						try {
						OutputStream tout = transport.openStream(false);
						// Each copy repeats the whole command sequence, from StartJob through the
						// page data. currentPage counts copies, not pages.
						while (currentPage < copies && !listener.isCancelled()) {

							// Every command is a small XML document, flushed on its own before the
							// next one is written.
							tout.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
							tout.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
							tout.write("<ivec:contents>".getBytes());
							tout.write("<ivec:operation>StartJob</ivec:operation>".getBytes());
							tout.write("<ivec:param_set servicetype=\"print\">".getBytes());
							tout.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
							tout.write("<ivec:bidi>0</ivec:bidi>".getBytes());
							tout.write("</ivec:param_set>".getBytes());
							tout.write("</ivec:contents>".getBytes());
							tout.write("</cmd>".getBytes());
							tout.flush();
							
							// Maps the paper id to the name the printer expects. Any id not listed
							// here falls back to letter.
							String paperSizeName = "na_letter_8.5x11in";
							String paperId = paperSize.getId();
							if ("photo".equals(paperId)) {
								paperSizeName = "na_index-4x6_4x6in";
							}
							if ("l".equals(paperId)) {
								paperSizeName = "custom_canon_89x127mm";
							}
							if ("letter".equals(paperId)) {
								paperSizeName = "na_letter_8.5x11in";
							}
							if ("a4".equals(paperId)) {
								paperSizeName = "iso_a4_210x297mm";
							}

							String paperType = "stationery";
							String borderless = "OFF";
							
							// Any printout mode whose id contains "photo" requests photographic
							// paper with borderless printing. This matches the wider rendering
							// area chosen earlier.
							if (printoutMode != null) {
								if (printoutMode.getId().toLowerCase().contains("photo")) {
									paperType = "photographic";
									borderless = "ON";
								}
							}
							
							// This base configuration carries paper size, paper type and
							// borderless setting. The blocks below resend them with extra settings
							// added.
							tout.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
							tout.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
							tout.write("<ivec:contents>".getBytes());
							tout.write("<ivec:operation>SetConfiguration</ivec:operation>".getBytes());
							tout.write("<ivec:param_set servicetype=\"print\">".getBytes());
							tout.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
							tout.write(("<ivec:papersize>" + paperSizeName + "</ivec:papersize>").getBytes());
							tout.write(("<ivec:papertype>" + paperType + "</ivec:papertype>").getBytes());
							tout.write(("<ivec:borderlessprint>" + borderless + "</ivec:borderlessprint>").getBytes());
							tout.write("</ivec:param_set>".getBytes());
							tout.write("</ivec:contents>".getBytes());
							tout.write("</cmd>".getBytes());
							tout.flush();

							// Duplex commands are sent only for more than one page. Both duplex
							// modes send the same two commands; the second adds the short-side
							// staple setting.
							if (renderedPages > 1) {
								if (!"None".equals(duplexMode.getId())) {

									tout.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
									tout.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">"
											.getBytes());
									tout.write("<ivec:contents>".getBytes());
									tout.write("<ivec:operation>SetConfiguration</ivec:operation>".getBytes());
									tout.write("<ivec:param_set servicetype=\"print\">".getBytes());
									tout.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
									tout.write(("<ivec:papersize>" + paperSizeName + "</ivec:papersize>").getBytes());
									tout.write(("<ivec:papertype>" + paperType + "</ivec:papertype>").getBytes());
									tout.write(
											("<ivec:borderlessprint>" + borderless + "</ivec:borderlessprint>").getBytes());
									tout.write("<ivec:duplexprint>ON</ivec:duplexprint>".getBytes());
									tout.write("</ivec:param_set>".getBytes());
									tout.write("</ivec:contents>".getBytes());
									tout.write("</cmd>".getBytes());
									tout.flush();
									
									
									tout.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
									tout.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
									tout.write("<ivec:contents>".getBytes());
									tout.write("<ivec:operation>SetConfiguration</ivec:operation>".getBytes());
									tout.write("<ivec:param_set servicetype=\"print\">".getBytes());
									tout.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
									tout.write(("<ivec:papersize>" + paperSizeName + "</ivec:papersize>").getBytes());
									tout.write(("<ivec:papertype>" + paperType + "</ivec:papertype>").getBytes());
									tout.write(("<ivec:borderlessprint>" + borderless + "</ivec:borderlessprint>").getBytes());
									tout.write("<ivec:duplexprint>ON</ivec:duplexprint>".getBytes());
									tout.write("<ivec:stapleside>shortside</ivec:stapleside>".getBytes());
									tout.write("</ivec:param_set>".getBytes());
									tout.write("</ivec:contents>".getBytes());
									tout.write("</cmd>".getBytes());
									tout.flush();
									
								}
							}
							


							// Grayscale modes send the configuration again with monochrome added.
							// With duplex and more than one page, they also repeat both duplex
							// commands with monochrome included.
							if (printoutMode.getId().toLowerCase().endsWith(".gray")) {

								tout.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
								tout.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">"
										.getBytes());
								tout.write("<ivec:contents>".getBytes());
								tout.write("<ivec:operation>SetConfiguration</ivec:operation>".getBytes());
								tout.write("<ivec:param_set servicetype=\"print\">".getBytes());
								tout.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
								tout.write(("<ivec:papersize>" + paperSizeName + "</ivec:papersize>").getBytes());
								tout.write(("<ivec:papertype>" + paperType + "</ivec:papertype>").getBytes());
								tout.write(
										("<ivec:borderlessprint>" + borderless + "</ivec:borderlessprint>").getBytes());
								tout.write("<ivec:printcolormode>monochrome</ivec:printcolormode>".getBytes());
								tout.write("</ivec:param_set>".getBytes());
								tout.write("</ivec:contents>".getBytes());
								tout.write("</cmd>".getBytes());
								tout.flush();
								
								if (renderedPages > 1) {
									if (!"None".equals(duplexMode.getId())) {
									
										tout.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
										tout.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">"
												.getBytes());
										tout.write("<ivec:contents>".getBytes());
										tout.write("<ivec:operation>SetConfiguration</ivec:operation>".getBytes());
										tout.write("<ivec:param_set servicetype=\"print\">".getBytes());
										tout.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
										tout.write(("<ivec:papersize>" + paperSizeName + "</ivec:papersize>").getBytes());
										tout.write(("<ivec:papertype>" + paperType + "</ivec:papertype>").getBytes());
										tout.write(
												("<ivec:borderlessprint>" + borderless + "</ivec:borderlessprint>").getBytes());
										tout.write("<ivec:printcolormode>monochrome</ivec:printcolormode>".getBytes());
										tout.write("<ivec:duplexprint>ON</ivec:duplexprint>".getBytes());
										tout.write("</ivec:param_set>".getBytes());
										tout.write("</ivec:contents>".getBytes());
										tout.write("</cmd>".getBytes());
										tout.flush();
										
										tout.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
										tout.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
										tout.write("<ivec:contents>".getBytes());
										tout.write("<ivec:operation>SetConfiguration</ivec:operation>".getBytes());
										tout.write("<ivec:param_set servicetype=\"print\">".getBytes());
										tout.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
										tout.write(("<ivec:papersize>" + paperSizeName + "</ivec:papersize>").getBytes());
										tout.write(("<ivec:papertype>" + paperType + "</ivec:papertype>").getBytes());
										tout.write(("<ivec:borderlessprint>" + borderless + "</ivec:borderlessprint>").getBytes());
										tout.write("<ivec:printcolormode>monochrome</ivec:printcolormode>".getBytes());
										tout.write("<ivec:duplexprint>ON</ivec:duplexprint>".getBytes());
										tout.write("<ivec:stapleside>shortside</ivec:stapleside>".getBytes());
										tout.write("</ivec:param_set>".getBytes());
										tout.write("</ivec:contents>".getBytes());
										tout.write("</cmd>".getBytes());
										tout.flush();
										
									}
								
								}
								
							}

							// Sends the stored JPEG of each rendered page. Cancelling stops before
							// the next page, and the EndJob command below is still written.
							for (j = 0; j < renderedPages && !listener.isCancelled(); j++) {

								tout.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
								tout.write(("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">")
										.getBytes());
								tout.write(("<ivec:contents>").getBytes());
								tout.write(("<ivec:operation>SendData</ivec:operation>").getBytes());
								tout.write(("<ivec:param_set servicetype=\"print\">").getBytes());
								tout.write(("<ivec:jobID>00000001</ivec:jobID>").getBytes());
								tout.write(("<ivec:format>JPEG</ivec:format>").getBytes());
								// The data size is the byte length of the JPEG file, and exactly
								// that many bytes follow this command.
								tout.write(("<ivec:datasize>" + files[j].length() + "</ivec:datasize>").getBytes());
								tout.write(("</ivec:param_set>").getBytes());
								tout.write(("</ivec:contents>").getBytes());
								tout.write(("</cmd>").getBytes());
								tout.flush();

								int sentSize = 0;
								int percentage = 0;
								listener.onPageProgress(j, 0);
								FileInputStream input = new FileInputStream(files[j]);
								try {
								int read = -1; 

								// Progress is the share of the file already sent. For example,
								// 4096 of 8192 bytes gives 50.
								while ((read = input.read(buffer)) != -1) {
									tout.write(buffer, 0, read);
									sentSize = sentSize + read;
									percentage = (int) (sentSize * 100 / files[j].length());
									listener.onPageProgress(j, percentage);
								}
								} finally {
									input.close();
								}
								tout.flush();

								// total counts pages sent across all copies. For example, two
								// copies of three pages give 6, and this count is passed to
								// onFinish.
								total += 1;
							}
							currentPage++;
						}
						
						// EndJob is written once, after all copies, on the same stream.
						tout.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
						tout.write(("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">").getBytes());
						tout.write(("<ivec:contents>").getBytes());
						tout.write(("<ivec:operation>EndJob</ivec:operation>").getBytes());
						tout.write(("<ivec:param_set servicetype=\"print\">").getBytes());
						tout.write(("<ivec:jobID>00000001</ivec:jobID>").getBytes());
						tout.write(("</ivec:param_set>").getBytes());
						tout.write(("</ivec:contents>").getBytes());
						tout.write(("</cmd>").getBytes());
						tout.flush();
						
						// The cache files are removed once the job has been written out.
						for (int i = 0; i < renderedPages; i++) {
							files[i].delete();
						}
						} catch (Exception e) {
							// When writing fails, the cache files are removed and the transport is
							// closed, and the error is rethrown to the outer catch, which
							// classifies it.
							for (int i = 0; i < renderedPages; i++) {
								files[i].delete();
							}
							try {
								transport.close();
							} catch (Exception closeError) {
								PrinterManager.reportError(closeError);
							}
							throw e;
						}
						
						listener.onSendingFinished();

						try {
							// Any error the transport recorded while sending turns the job into a
							// transport failure that carries that message.
							String transportError = transport.getError();
							if (transportError != null) {
								result = PrintResult.PRINTING_ERROR;
								Result error = Result.ERROR_TRANSPORT;
								error.setMessage(transportError);
								result.setDetail(error);
							}
						} catch (Exception e) {
							// An HTTP 426 reply triggers one upgrade only. Once isUpgraded is
							// true, a second 426 is rethrown to the outer catch.
							if (e.getMessage() != null && e.getMessage().indexOf("HTTP error 426") > 0 && transport instanceof TransportIpp
									&& !((TransportIpp) transport).isUpgraded()) {
								((TransportIpp) transport).setUpgraded(true);
								// render and send the whole job again
								retry = true;
							} else if (e.getMessage() != null && e.getMessage().indexOf("HTTP error 401") > 0) {
								// An HTTP 401 reply becomes an unauthorized error that keeps the
								// message. Any other exception is passed on to the outer catch.
								result = PrintResult.PRINTING_ERROR;
								Result error = Result.ERROR_UNAUTHORIZED;
								error.setMessage(e.getMessage());
								result.setDetail(error);
							} else {
								throw e;
							}
						} finally {	
							try {
								// The transport is closed after every send attempt, including the
								// one that triggers a retry. A failure to close marks the job as
								// an internal error, which also prevents the retry.
								transport.close();
							} catch (Exception e) {
								result = PrintResult.PRINTING_ERROR;
								Result error = Result.ERROR_INTERNAL;
								error.setMessage(e.getMessage());
								result.setDetail(error);
							}
						}

					} while (retry && result == PrintResult.OK);

				}

			} catch (Exception e) {
				// Connection messages about failing to connect, timing out or a host being down
				// are reported as the printer being unreachable. Every other exception becomes an
				// internal error that keeps its message.
				e.printStackTrace();
				result = PrintResult.PRINTING_ERROR;
				String errmsg = e.getMessage();
				Result error = Result.ERROR_INTERNAL;
				if (errmsg != null) {
					if (errmsg.contains("failed to connect")
							|| errmsg.contains("Connection timed out")
							|| errmsg.contains("Host is down")) {
						error = Result.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
					}
				}
				error.setMessage(e.getMessage());
				result.setDetail(error);
				PrinterManager.reportError(e);
			} finally {
				// Frees whichever bitmaps remain, whether the job succeeded or failed.
				if (pageBitmap != null) {
					pageBitmap.recycle();
				}
				if (stripeBitmap != null) {
					stripeBitmap.recycle();
				}
			}
			

		}
		
		// A cancelled job is always reported as CANCEL, whatever result was reached. The page
		// count and the number of pages sent are passed along with it.
		listener.onFinish(listener.isCancelled() ? PrintResult.CANCEL : result, pages.size(), total);

		return true;
	}
	
}
