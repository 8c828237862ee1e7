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
import com.torrofen.printservice.log.RasterCommandBuilder;

import java.io.OutputStream;
import java.util.Vector;

/**
 * Epson ESC/POS receipt printers (TM-P80 and alike): 80 mm rolls at 203 dpi. Each band of a page
 * goes as an ESC/POS raster image ("GS v 0"); a page ends with a feed and a full cut.
 */
public class EscPosDriver extends RasterDriver {

	public EscPosDriver(String id, String name, TransportBase transport, Context context) {
		super(id, name, transport, context);
		ChoiceParameter paper = new ChoiceParameter(context, "paper", R.string.parameter_paper, true);
		addRollSizes(context, paper);
		PaperSize defaultPaper = (PaperSize) paper.getValuesList().get(0);
		paper.setDefaultValue(defaultPaper);
		try {
			paper.setSelectedValue(defaultPaper, false);
		} catch (Exception e) {
			PrinterManager.reportError(e);
		}
		applyParameters(paper);

		ChoiceParameter mode = new ChoiceParameter(context, "printoutmode", R.string.parameter_printoutmode, false);
		KeyValueParameter normal = new KeyValueParameter(context, "normal", R.string.printoutmode_normal, "203x203");
		mode.addValue(normal);
		mode.setDefaultValue(normal);
		try {
			mode.setSelectedValue(normal, false);
		} catch (Exception e) {
			PrinterManager.reportError(e);
		}
		applyParameters(mode);
	}

	/** 80 mm rolls: 72 mm (576 dots) printable. */
	protected void addRollSizes(Context context, ChoiceParameter paper) {
		paper.addValue(new PaperSize(context, "roll3x5", R.string.paper_3x5, 226, 360, new Rect(9, 0, 217, 360), "576"));
		paper.addValue(new PaperSize(context, "roll3x7", R.string.paper_3x7, 226, 504, new Rect(9, 0, 217, 504), "576"));
		paper.addValue(new PaperSize(context, "roll3x11", R.string.paper_3x11, 226, 792, new Rect(9, 0, 217, 792), "576"));
	}

	@Override
	public boolean checkPrintAllowed(Vector<PrintPage> pages, int copies, PrintProgressListener listener) {
		if (!super.checkPrintAllowed(pages, copies, listener)) {
			return false;
		}
		PrintResult result = PrintResult.OK;
		int printed = 0;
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
			int maxWidth = Integer.parseInt(((PaperSize) getParameters().getPaper().getSelectedValue()).format);
			listener.onSending();
			OutputStream out = transport.openStream(false);
			try {
			for (int copy = 0; copy < copies && !listener.isCancelled(); copy++) {
				for (int i = 0; i < pages.size() && !listener.isCancelled(); i++) {
					listener.onPageStart(i);
					PrintPage page = pages.elementAt(i);
					for (int y = 0; y < height && !listener.isCancelled(); y += band) {
						int h = Math.min(band, height - y);
						Bitmap bitmap = page.getBitmap(new Rect(left, top + y, left + width, top + y + h));
						out.write(new RasterCommandBuilder(bitmap, false, maxWidth).getEscPosCommands(false, false));
						bitmap.recycle();
						listener.onPageProgress(i, 100 * (y + h) / height);
					}
					out.write(new byte[] { 0x1d, 'V', 65, 0 });
					printed++;
				}
			}
			out.flush();
			String error = transport.getError();
			if (error != null) {
				result = PrintResult.PRINTING_ERROR;
				Result detail = Result.ERROR_TRANSPORT;
				detail.setMessage(error);
				result.setDetail(detail);
			}
			} finally {
				transport.close();
			}
		} catch (OutOfMemoryError e) {
			result = PrintResult.PRINTING_ERROR;
			result.setDetail(Result.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
		} catch (Exception e) {
			PrinterManager.reportError(e);
			result = PrintResult.PRINTING_ERROR;
			Result detail = Result.ERROR_INTERNAL;
			detail.setMessage(e.getMessage());
			result.setDetail(detail);
		}
		listener.onFinish(listener.isCancelled() ? PrintResult.CANCEL : result, pages.size(), printed);
		return true;
	}
}
