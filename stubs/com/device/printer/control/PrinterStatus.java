package com.device.printer.control;

import com.vendor.n5.driver.RasterPrinter;

import java.io.File;

/**
 * Stand-in for the N5 device control library's printer status: the stand-in printer (see
 * RasterPrinter) is ready when its output folder can be written.
 */
public class PrinterStatus {

	public static boolean isReady() {
		File dir = RasterPrinter.getOutputFile().getParentFile();
		return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
	}
}
