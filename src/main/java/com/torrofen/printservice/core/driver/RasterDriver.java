/*
 * Gives raster drivers two ways to size render buffers from the current paper parameters.
 * createBandBitmap looks for the tallest single band, from 1024 rows down to 8, that stays under
 * 16 MiB and survives probe allocations. createBandBitmaps instead needs a bitmap for the whole
 * printable area plus a band, lowering the resolution until the full page fits. Both return the
 * band height, the four margins and the printable width and height in pixels, in that order,
 * together with the bitmap or bitmaps.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;

import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.log.MemoryManager;

public class RasterDriver extends PrinterDriver {

	protected RasterDriver(String reference, String name, TransportBase transport, Context context) {
		super(reference, name, transport, context);
	}

	/**
	 * On success the break skips the halving, so the returned band height matches the bitmap; if
	 * every height fails, the bitmap is null and the height is 4.
	 */
	protected Pair<int[], Bitmap> createBandBitmap(int dpiX, int dpiY) {
		int bandHeight = 1024;
		int bitmapWidth, bitmapHeight;
		int printableAreaLeft, printableAreaRight, printableAreaTop, printableAreaBottom;
		Bitmap bitmap = null;
		boolean trimmed = false;
		
		bitmapWidth = bitmapHeight = printableAreaLeft = printableAreaRight = printableAreaTop = printableAreaBottom = 0;
		
		while (bandHeight > 4) {
			MemoryManager.collectGarbage();
			try {
				printableAreaLeft = getParameters().getPrintArea().left * dpiX / 72;
				printableAreaRight = (getParameters().getWidth() - getParameters().getPrintArea().right) * dpiX / 72;
				printableAreaTop = getParameters().getPrintArea().top * dpiY / 72;
				printableAreaBottom = (getParameters().getHeight() - getParameters().getPrintArea().bottom) * dpiY / 72;
				bitmapWidth = (getParameters().getWidth()) * dpiX / 72 - printableAreaLeft - printableAreaRight;
				bitmapHeight = (getParameters().getHeight()) * dpiY / 72 - printableAreaTop - printableAreaBottom;

				int maxMem = 1024 * 1024 * 16;
				int pixMem = bitmapWidth * 4 * bandHeight;
				if (pixMem < maxMem) {
					bitmap = Bitmap.createBitmap(bitmapWidth, bandHeight,
							Bitmap.Config.ARGB_8888);
					// probe that a stream buffer still fits next to the band bitmap
					if (bitmap != null && new byte[1024 * 64] != null) {
						Bitmap test = Bitmap.createBitmap(1024, 256,
								Bitmap.Config.ARGB_8888);
						if (test != null) {
							test.recycle();
							break;
						}
					}
				}
			} catch (OutOfMemoryError e) {
				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				} else if (!trimmed && bandHeight < 256) {
					trimmed = true;
					MemoryManager.collectGarbage();
				}
			}
			bandHeight = bandHeight / 2;
		}
		
		return Pair.create(new int[] { bandHeight, printableAreaLeft, printableAreaRight, printableAreaTop, printableAreaBottom, bitmapWidth, bitmapHeight }, bitmap);
	}

	/**
	 * The first returned bitmap covers the whole printable area and the second is a band of
	 * bandHeight rows; either is null if its allocation never succeeded.
	 */
	protected Pair<int[], Bitmap[]> createBandBitmaps(int dpiX, int dpiY) {
		int bandHeight = 512;
		int bitmapWidth, bitmapHeight;
		int printableAreaLeft, printableAreaRight, printableAreaTop, printableAreaBottom;
		
		Bitmap bitmap = null;
		Bitmap band = null;
		
		boolean trimmed = false;

		bitmapWidth = bitmapHeight = printableAreaLeft = printableAreaRight = printableAreaTop = printableAreaBottom = 0;

		while (dpiX >= 75 && dpiY >= 75) {
			
			MemoryManager.collectGarbage();
			try {
				
				printableAreaLeft = getParameters().getPrintArea().left * dpiX / 72;
			    printableAreaRight = (getParameters().getWidth() - getParameters().getPrintArea().right) * dpiX / 72;
			    printableAreaTop = getParameters().getPrintArea().top * dpiY / 72;
			    printableAreaBottom = (getParameters().getHeight() - getParameters().getPrintArea().bottom) * dpiY / 72;
			    bitmapWidth = (getParameters().getWidth()) * dpiX / 72 - printableAreaLeft - printableAreaRight;
			    bitmapHeight = (getParameters().getHeight()) * dpiY / 72 - printableAreaTop - printableAreaBottom;

			    int height = 4;
			    
				// A 4-row band is allocated before the full page and freed once the full page
				// succeeds; if the full page fails, the catch frees it.
				band = Bitmap.createBitmap(bitmapWidth, height, Bitmap.Config.ARGB_8888);
				bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
				
				if (band != null) {
					band.recycle();
					band = null;
				}
				
				// Runs once, after a full page fits, trying 512 rows down to 8; if none fits, band
				// stays null and bandHeight ends at 4.
				while (bandHeight > 4) {
					
					try {
						band = Bitmap.createBitmap(bitmapWidth, bandHeight, Bitmap.Config.ARGB_8888);
						break;
					} catch (OutOfMemoryError e) {
						if (band != null) {
							band.recycle();
							band = null;
						}
					}
					
					bandHeight /= 2;
					
				}
				
				// Reaching here means the full-page bitmap fit, so the resolution search stops
				// whatever the band result.
				break;
				
			} catch (OutOfMemoryError e) {
				
				if (band != null) {
					band.recycle();
					band = null;
				}
				
				if (!trimmed) {
					trimmed = true;
					MemoryManager.collectGarbage();
				}
				
				// The step is a tenth of the smaller resolution, at least 5, rounded up to a
				// multiple of 5: 300 dpi steps by 30, while 128 dpi gives 12 and then 15. Both
				// axes drop by the same amount, so the loop ends once either falls below 75.
				int step = Math.max(Math.min(dpiX / 10, dpiY / 10), 5);
				if (step % 5 != 0) {
					step += 5 - step % 5;
				}
				
				dpiX -= step;
			    dpiY -= step;
				
			}
			
		}
		
		// When no resolution down to 75 fits, both bitmaps are null and the margins and sizes are
		// those computed for the last resolution tried.
		return Pair.create(new int[] { bandHeight, printableAreaLeft, printableAreaRight, printableAreaTop, printableAreaBottom, bitmapWidth, bitmapHeight }, new Bitmap[] { bitmap, band });
	}

}
