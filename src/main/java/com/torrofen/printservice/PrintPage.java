package com.torrofen.printservice;

import android.graphics.Bitmap;
import android.graphics.Picture;
import android.graphics.Rect;

/**
 * One page of a job, given by the caller: a band of it as a bitmap, or the whole as a picture.
 */
public interface PrintPage {

	Bitmap getBitmap(Rect printableArea);

	Picture getPicture();

}
