package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Rect;

import com.torrofen.printservice.R;
import com.torrofen.printservice.core.printerparameters.ChoiceParameter;
import com.torrofen.printservice.core.printerparameters.PaperSize;
import com.torrofen.printservice.core.transport.TransportBase;

/**
 * GWP-80 mini printers: ESC/POS raster on 80 mm rolls, like EscPosDriver, with 2 inch rolls too.
 */
public class GwpDriver extends EscPosDriver {

	public GwpDriver(String id, String name, TransportBase transport, Context context) {
		super(id, name, transport, context);
	}

	@Override
	protected void addRollSizes(Context context, ChoiceParameter paper) {
		super.addRollSizes(context, paper);
		paper.addValue(new PaperSize(context, "roll2x5", R.string.paper_2x5, 162, 360, new Rect(11, 0, 151, 360), "384"));
	}
}
