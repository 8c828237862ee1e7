package com.torrofen.printservice;

import android.graphics.Rect;

import java.util.List;

/**
 * Page geometry and options of the current job, in 1/72 inch units.
 */
public interface PageSetup {

	Rect getPrintArea();

	int getWidth();

	int getHeight();

	int getHorizontalDpi();

	int getVerticalDpi();

	List<PrinterOption2> getOptions();

}
