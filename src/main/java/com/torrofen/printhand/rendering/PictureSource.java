package com.torrofen.printhand.rendering;

import android.graphics.Picture;

/**
 * A page that draws itself as a picture, for the preview and its thumbnails.
 */
public interface PictureSource {

	Picture getPicture();
}
