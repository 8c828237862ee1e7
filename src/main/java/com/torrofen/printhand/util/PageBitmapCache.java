package com.torrofen.printhand.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Rendered pages by key, kept as files in the app's cache folder, so that pages already drawn
 * need not be rendered again while the document is open.
 */
public class PageBitmapCache {

	private final File dir;

	public PageBitmapCache(Context context) {
		dir = new File(context.getCacheDir(), "pages");
	}

	public Bitmap get(String key) {
		File file = new File(dir, key + ".png");
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	public void put(String key, Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		dir.mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, key + ".png"));
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void clear() {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
}
