package com.vendor.n5.driver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the N5 terminal's built-in printer library (a device SDK that can't be had). The
 * "printer" appends each block of rows (one bit per pixel, cols / 8 bytes a row) to the file
 * n5_printer.bin in the folder the system property "n5.printer.dir" names (the temp folder if
 * unset).
 */
public class RasterPrinter {

	public static File getOutputFile() {
		return new File(System.getProperty("n5.printer.dir", System.getProperty("java.io.tmpdir")), "n5_printer.bin");
	}

	public static void printRows(int rows, int cols, byte[] buffer) throws IOException {
		File file = getOutputFile();
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file, true);
		try {
			out.write(buffer, 0, Math.min(buffer.length, rows * cols / 8));
		} finally {
			out.close();
		}
	}
}
