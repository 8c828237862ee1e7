package com.torrofen.printhand.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Thumbnails by their media id, held in memory up to an eighth of what the app may use; the
 * least recently used go first.
 */
public class BitmapCache extends LruCache<Long, Bitmap> {

	public BitmapCache() {
		super((int) (Runtime.getRuntime().maxMemory() / 8));
	}

	@Override
	protected int sizeOf(Long key, Bitmap value) {
		return value.getByteCount();
	}
}
