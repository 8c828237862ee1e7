package com.torrofen.printservice.cups;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Writes pages as an uncompressed CUPS raster stream (sync word "RaS3", big-endian page
 * headers), the input of a CUPS raster filter. The printer's PPD tells whether it prints color
 * ("*ColorDevice: False" gives 8-bit gray, otherwise 8-bit RGB); the space-separated options
 * ("key=value" words) give the resolution ("Resolution=600dpi" or "600x300dpi", 600 if none) and
 * the media size name ("PageSize=A4").
 */
public class RasterFile {

	/** Order of the cells of a 4x4 clustered-dot dither cell, 0 to 15. */
	public static final int[][] cluster_template_4x = {
		{ 12, 5, 6, 13 },
		{ 4, 0, 1, 7 },
		{ 11, 3, 2, 8 },
		{ 15, 10, 9, 14 }
	};

	private static final int HEADER_SIZE = 1796;
	private static final int CSPACE_W = 0;
	private static final int CSPACE_RGB = 1;

	private boolean color = true;
	private int dpiX = 600;
	private int dpiY = 600;
	private String pageSizeName = "";
	private int width;

	public RasterFile(File ppd, String options) throws IOException {
		if (ppd != null && ppd.isFile()) {
			BufferedReader reader = new BufferedReader(new FileReader(ppd));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.startsWith("*ColorDevice:")) {
						color = !line.substring("*ColorDevice:".length()).trim().startsWith("False");
					}
				}
			} finally {
				reader.close();
			}
		}
		for (String option : options.split(" ")) {
			if (option.startsWith("Resolution=") && option.endsWith("dpi")) {
				String value = option.substring("Resolution=".length(), option.length() - 3);
				int x = value.indexOf('x');
				dpiX = Integer.parseInt(x > 0 ? value.substring(0, x) : value);
				dpiY = x > 0 ? Integer.parseInt(value.substring(x + 1)) : dpiX;
			} else if (option.startsWith("PageSize=")) {
				pageSizeName = option.substring("PageSize=".length());
			}
		}
	}

	public void writeFileHeader(OutputStream out) throws IOException {
		out.write(new byte[] { 'R', 'a', 'S', '3' });
	}

	/** Starts a page of width x height pixels. */
	public void writePageHeader(OutputStream out, int width, int height) throws IOException {
		this.width = width;
		int bitsPerPixel = color ? 24 : 8;
		ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE);
		header.putInt(276, dpiX);
		header.putInt(280, dpiY);
		header.putInt(340, 1);                                   // NumCopies
		header.putInt(352, width * 72 / dpiX);                   // PageSize in points
		header.putInt(356, height * 72 / dpiY);
		header.putInt(372, width);                               // cupsWidth
		header.putInt(376, height);                              // cupsHeight
		header.putInt(384, 8);                                   // cupsBitsPerColor
		header.putInt(388, bitsPerPixel);                        // cupsBitsPerPixel
		header.putInt(392, width * bitsPerPixel / 8);            // cupsBytesPerLine
		header.putInt(396, 0);                                   // cupsColorOrder: chunky
		header.putInt(400, color ? CSPACE_RGB : CSPACE_W);       // cupsColorSpace
		header.putInt(420, color ? 3 : 1);                       // cupsNumColors
		header.putFloat(428, width * 72f / dpiX);                // cupsPageSize
		header.putFloat(432, height * 72f / dpiY);
		byte[] name = pageSizeName.getBytes(Charset.forName("US-ASCII"));
		header.position(1732);
		header.put(name, 0, Math.min(name.length, 63));          // cupsPageSizeName
		out.write(header.array());
	}

	/**
	 * Writes stripeHeight rows of ARGB pixels (width / zoom a row), each pixel and row repeated
	 * zoom times.
	 */
	public void writePageStripe(OutputStream out, int[] pixels, int y, int stripeHeight, int zoom) throws IOException {
		int sourceWidth = width / zoom;
		byte[] line = new byte[width * (color ? 3 : 1)];
		for (int row = 0; row < stripeHeight; row++) {
			int pos = 0;
			for (int x = 0; x < sourceWidth; x++) {
				int pixel = pixels[row * sourceWidth + x];
				int r = (pixel >> 16) & 0xff, g = (pixel >> 8) & 0xff, b = pixel & 0xff;
				for (int i = 0; i < zoom; i++) {
					if (color) {
						line[pos++] = (byte) r;
						line[pos++] = (byte) g;
						line[pos++] = (byte) b;
					} else {
						line[pos++] = (byte) ((r * 30 + g * 59 + b * 11) / 100);
					}
				}
			}
			for (int i = 0; i < zoom; i++) {
				out.write(line);
			}
		}
	}
}
