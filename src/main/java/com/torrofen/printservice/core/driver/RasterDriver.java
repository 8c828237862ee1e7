package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;

import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.log.MemoryManager;

/**
 * Base for drivers that render pages into ARGB bitmaps sized from the printable area.
 */
public class RasterDriver extends PrinterDriver {

	protected RasterDriver(String reference, String name, TransportBase transport, Context context) {
		super(reference, name, transport, context);
	}

	/**
	 * Returns [band height, left, right, top, bottom margin, width, height] in pixels and the band
	 * bitmap; if every height from 1024 down to 8 fails, the bitmap is null and the height is 4.
	 */
	protected Pair<int[], Bitmap> createPageBitmap(int dpi_x, int dpi_y) {
		int pageSize = 1024;
		int bitmapWidth, bitmapHeight;
		int printableAreaLeft, printableAreaRight, printableAreaTop, printableAreaBottom;
		Bitmap bitmap = null;
		boolean step_down_preliminary = false;
		
		bitmapWidth = bitmapHeight = printableAreaLeft = printableAreaRight = printableAreaTop = printableAreaBottom = 0;
		
		while (pageSize > 4) {
			MemoryManager.collectGarbage();
			try {
				printableAreaLeft = getParameters().getPrintArea().left * dpi_x / 72;
				printableAreaRight = (getParameters().getWidth() - getParameters().getPrintArea().right) * dpi_x / 72;
				printableAreaTop = getParameters().getPrintArea().top * dpi_y / 72;
				printableAreaBottom = (getParameters().getHeight() - getParameters().getPrintArea().bottom) * dpi_y / 72;
				bitmapWidth = (getParameters().getWidth()) * dpi_x / 72 - printableAreaLeft - printableAreaRight;
				bitmapHeight = (getParameters().getHeight()) * dpi_y / 72 - printableAreaTop - printableAreaBottom;

				int maxMem = 1024 * 1024 * 16;
				int pixMem = bitmapWidth * 4 * pageSize;
				if (pixMem < maxMem) {
					bitmap = Bitmap.createBitmap(bitmapWidth, pageSize,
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
				} else if (!step_down_preliminary && pageSize < 256) {
					step_down_preliminary = true;
					MemoryManager.collectGarbage();
				}
			}
			pageSize = pageSize / 2;
		}
		
		return Pair.create(new int[] { pageSize, printableAreaLeft, printableAreaRight, printableAreaTop, printableAreaBottom, bitmapWidth, bitmapHeight }, bitmap);
	}

	/**
	 * Allocates a full-page bitmap plus a band of up to 512 rows, lowering dpi while the page does
	 * not fit. The geometry is for the last dpi tried, not necessarily the one passed; if a dpi
	 * starts under 75, all values are 0 and both bitmaps are null.
	 */
	protected Pair<int[], Bitmap[]> createBandBitmaps(int dpi_x, int dpi_y) {
		int pageSize = 512;
		int bitmapWidth, bitmapHeight;
		int printableAreaLeft, printableAreaRight, printableAreaTop, printableAreaBottom;
		
		Bitmap bitmap = null;
		Bitmap band = null;
		
		boolean step_down_preliminary = false;

		bitmapWidth = bitmapHeight = printableAreaLeft = printableAreaRight = printableAreaTop = printableAreaBottom = 0;

		while (dpi_x >= 75 && dpi_y >= 75) {
			
			MemoryManager.collectGarbage();
			try {
				
				printableAreaLeft = getParameters().getPrintArea().left * dpi_x / 72;
			    printableAreaRight = (getParameters().getWidth() - getParameters().getPrintArea().right) * dpi_x / 72;
			    printableAreaTop = getParameters().getPrintArea().top * dpi_y / 72;
			    printableAreaBottom = (getParameters().getHeight() - getParameters().getPrintArea().bottom) * dpi_y / 72;
			    bitmapWidth = (getParameters().getWidth()) * dpi_x / 72 - printableAreaLeft - printableAreaRight;
			    bitmapHeight = (getParameters().getHeight()) * dpi_y / 72 - printableAreaTop - printableAreaBottom;

			    int height = 4;
			    
				// A 4-row band is reserved while the page bitmap is allocated, then freed so the
				// real band is sized from what is left.
				band = Bitmap.createBitmap(bitmapWidth, height, Bitmap.Config.ARGB_8888);
				bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
				
				if (band != null) {
					band.recycle();
					band = null;
				}
				
				while (pageSize > 4) {
					
					try {
						band = Bitmap.createBitmap(bitmapWidth, pageSize, Bitmap.Config.ARGB_8888);
						break;
					} catch (OutOfMemoryError e) {
						if (band != null) {
							band.recycle();
							band = null;
						}
					}
					
					pageSize /= 2;
					
				}
				
				// Breaks even if no band height fit, leaving band null.
				break;
				
			} catch (OutOfMemoryError e) {
				
				if (band != null) {
					band.recycle();
					band = null;
				}
				
				if (!step_down_preliminary) {
					step_down_preliminary = true;
					MemoryManager.collectGarbage();
				}
				
				// The step is a tenth of the smaller dpi, at least 5, rounded up to a multiple of
				// 5: 300 drops by 30 to 270, then by 30 to 240.
				int step = Math.max(Math.min(dpi_x / 10, dpi_y / 10), 5);
				if (step % 5 != 0) {
					step += 5 - step % 5;
				}
				
				dpi_x -= step;
			    dpi_y -= step;
				
			}
			
		}
		
		return Pair.create(new int[] { pageSize, printableAreaLeft, printableAreaRight, printableAreaTop, printableAreaBottom, bitmapWidth, bitmapHeight }, new Bitmap[] { bitmap, band });
	}

}
