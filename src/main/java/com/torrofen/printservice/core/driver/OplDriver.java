package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Pair;

import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.R;
import com.torrofen.printservice.core.printerparameters.ChoiceParameter;
import com.torrofen.printservice.core.printerparameters.KeyValueParameter;
import com.torrofen.printservice.core.printerparameters.PaperSize;
import com.torrofen.printservice.core.transport.TransportBase;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

/**
 * Kodak OPL inkjets. No public description of the printer language could be had, so a page goes
 * as the plainest raster the driver's ids ("gziptok", "JBIG") suggest: per page the line
 * "OPL PAGE width height dpi", then per band a 4-byte big-endian length and the band's RGB
 * pixels, gzip-compressed.
 */
public class OplDriver extends RasterDriver {

	public OplDriver(String id, String name, TransportBase transport, Context context) {
		super(id, name, transport, context);
		ChoiceParameter paper = new ChoiceParameter(context, "paper", R.string.parameter_paper, true);
		PaperSize a4 = new PaperSize(context, "a4", R.string.paper_a4, 595, 842, new Rect(9, 9, 586, 833), "");
		PaperSize letter = new PaperSize(context, "letter", R.string.paper_letter, 612, 792, new Rect(9, 9, 603, 783), "");
		paper.addValue(a4);
		paper.addValue(letter);
		paper.addValue(new PaperSize(context, "photo", R.string.paper_photo, 288, 432, new Rect(0, 0, 288, 432), ""));
		PaperSize defaultPaper = selectDefaultPaper(a4, letter);
		paper.setDefaultValue(defaultPaper);
		try {
			paper.setSelectedValue(defaultPaper, false);
		} catch (Exception e) {
			PrinterManager.reportError(e);
		}
		applyParameters(paper);

		ChoiceParameter mode = new ChoiceParameter(context, "printoutmode", R.string.parameter_printoutmode, false);
		KeyValueParameter normal = new KeyValueParameter(context, "normal", R.string.printoutmode_normal, "300x300");
		mode.addValue(normal);
		mode.setDefaultValue(normal);
		try {
			mode.setSelectedValue(normal, false);
		} catch (Exception e) {
			PrinterManager.reportError(e);
		}
		applyParameters(mode);
	}

	@Override
	public boolean checkPrintAllowed(Vector<PrintPage> pages, int copies, PrintProgressListener listener) {
		if (!super.checkPrintAllowed(pages, copies, listener)) {
			return false;
		}
		PrintResult result = PrintResult.OK;
		int printed = 0;
		boolean streamOpen = false;
		listener.onStart();
		try {
			int dpi = getParameters().getHorizontalDpi();
			Pair<int[], Bitmap> geometry = createBandBitmap(dpi, getParameters().getVerticalDpi());
			if (geometry.second == null) {
				throw new OutOfMemoryError();
			}
			geometry.second.recycle();
			int[] area = geometry.first;
			int band = area[0], left = area[1], top = area[3], width = area[5], height = area[6];
			listener.onSending();
			OutputStream out = transport.openStream(false);
			streamOpen = true;
			DataOutputStream data = new DataOutputStream(out);
			int[] pixels = new int[width * band];
			for (int copy = 0; copy < copies && !listener.isCancelled(); copy++) {
				for (int i = 0; i < pages.size() && !listener.isCancelled(); i++) {
					listener.onPageStart(i);
					data.write(("OPL PAGE " + width + " " + height + " " + dpi + "\n").getBytes("US-ASCII"));
					PrintPage page = pages.elementAt(i);
					for (int y = 0; y < height && !listener.isCancelled(); y += band) {
						int h = Math.min(band, height - y);
						Bitmap bitmap = page.getBitmap(new Rect(left, top + y, left + width, top + y + h));
						bitmap.getPixels(pixels, 0, width, 0, 0, width, h);
						bitmap.recycle();
						byte[] rgb = new byte[width * h * 3];
						for (int p = 0; p < width * h; p++) {
							rgb[p * 3] = (byte) (pixels[p] >> 16);
							rgb[p * 3 + 1] = (byte) (pixels[p] >> 8);
							rgb[p * 3 + 2] = (byte) pixels[p];
						}
						ByteArrayOutputStream packed = new ByteArrayOutputStream();
						GZIPOutputStream gzip = new GZIPOutputStream(packed);
						gzip.write(rgb);
						gzip.close();
						data.writeInt(packed.size());
						packed.writeTo(data);
						listener.onPageProgress(i, 100 * (y + h) / height);
					}
					printed++;
				}
			}
			data.flush();
			String error = transport.getError();
			if (error != null) {
				result = PrintResult.PRINTING_ERROR;
				Result detail = Result.ERROR_TRANSPORT;
				detail.setMessage(error);
				result.setDetail(detail);
			}
			streamOpen = false;
			transport.close();
		} catch (OutOfMemoryError e) {
			result = PrintResult.PRINTING_ERROR;
			result.setDetail(Result.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
		} catch (Exception e) {
			PrinterManager.reportError(e);
			result = PrintResult.PRINTING_ERROR;
			Result detail = Result.ERROR_INTERNAL;
			detail.setMessage(e.getMessage());
			result.setDetail(detail);
		} finally {
			if (streamOpen) {
				try {
					transport.close();
				} catch (Exception e) {
					PrinterManager.reportError(e);
				}
			}
		}
		listener.onFinish(listener.isCancelled() ? PrintResult.CANCEL : result, pages.size(), printed);
		return true;
	}
}
