package com.torrofen.printingsdk;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * A page to print, drawn by the application on request.
 */
public interface IPage {

	/**
	 * Gets the part of the page that lies in the printable area.
	 * 
	 * @param clip
	 *            The printable area, in printer dots.
	 * @return The page bitmap for that area.
	 */
	public Bitmap getBitmapFragment(Rect clip);

}
