package com.torrofen.printservice.log;

import android.graphics.Bitmap;

import com.torrofen.printservice.cups.RasterFile;

import java.io.ByteArrayOutputStream;

/**
 * Turns a bitmap into one-bit raster lines (dark pixels set, at most maxWidth dots a line,
 * transparent pixels white) and wraps them in a receipt printer's raster commands: Star raster
 * mode lines ("b n1 n2 data"), or ESC/POS "GS v 0". Lines are sent uncompressed, which every
 * printer accepts, whatever the compress flag asks.
 */
public class RasterCommandBuilder {

	private final int width;
	private final int height;
	private final int bytesPerLine;
	private final byte[] lines;

	/** dither: a 4x4 clustered-dot dither instead of a 50% threshold. */
	public RasterCommandBuilder(Bitmap bitmap, boolean dither, int maxWidth) {
		width = Math.min(bitmap.getWidth(), maxWidth);
		height = bitmap.getHeight();
		bytesPerLine = (width + 7) / 8;
		lines = new byte[bytesPerLine * height];
		int[] row = new int[bitmap.getWidth()];
		for (int y = 0; y < height; y++) {
			bitmap.getPixels(row, 0, bitmap.getWidth(), 0, y, bitmap.getWidth(), 1);
			for (int x = 0; x < width; x++) {
				int pixel = row[x];
				int alpha = (pixel >>> 24) & 0xff;
				int gray = (((pixel >> 16) & 0xff) * 30 + ((pixel >> 8) & 0xff) * 59 + (pixel & 0xff) * 11) / 100;
				gray = 255 - alpha * (255 - gray) / 255;
				int threshold = dither ? (RasterFile.cluster_template_4x[y % 4][x % 4] * 16 + 8) : 128;
				if (gray < threshold) {
					lines[y * bytesPerLine + x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
		}
	}

	/** The raster lines, for use between a cut command builder's start and end commands. */
	public byte[] getStandardCommands(boolean compress) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int y = 0; y < height; y++) {
			out.write('b');
			out.write(bytesPerLine & 0xff);
			out.write(bytesPerLine >> 8);
			out.write(lines, y * bytesPerLine, bytesPerLine);
		}
		return out.toByteArray();
	}

	/** The raster lines inside their own raster mode block (ESC * r A ... ESC * r B). */
	public byte[] getGraphicsCommands(boolean compress) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 0x1b, '*', 'r', 'A' }, 0, 4);
		byte[] standard = getStandardCommands(compress);
		out.write(standard, 0, standard.length);
		out.write(new byte[] { 0x1b, '*', 'r', 'B' }, 0, 4);
		return out.toByteArray();
	}

	/** ESC/POS: initialize, the image as one "GS v 0" block, then a feed and full cut if cut. */
	public byte[] getEscPosCommands(boolean compress, boolean cut) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 0x1b, '@', 0x1d, 'v', '0', 0, (byte) bytesPerLine, (byte) (bytesPerLine >> 8), (byte) height, (byte) (height >> 8) }, 0, 10);
		out.write(lines, 0, lines.length);
		if (cut) {
			out.write(new byte[] { 0x1d, 'V', 65, 0 }, 0, 4);
		}
		return out.toByteArray();
	}
}
