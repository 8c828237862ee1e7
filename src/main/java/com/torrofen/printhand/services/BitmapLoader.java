package com.torrofen.printhand.services;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;

import java.io.InputStream;

/**
 * Loads the app's local images: MediaStore photos by id, files by path, content and file URIs,
 * resources and the test page. Each loadBitmap decodes the image scaled down (by a power of two)
 * to about the size asked for, and puts the image's full size into size[0] and size[1].
 */
public class BitmapLoader {

	public interface LoadCallback {
		void onLoaded(LoadResult result);
	}

	public static class LoadResult {
		public final long id;
		public final Bitmap bitmap;

		LoadResult(long id, Bitmap bitmap) {
			this.id = id;
			this.bitmap = bitmap;
		}
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public Bitmap loadBitmap(long mediaId, Context context, int[] size, int width, int height) {
		return loadBitmap(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaId), context, size, width, height);
	}

	public Bitmap loadBitmap(Uri uri, Context context, int[] size, int width, int height) {
		try {
			if ("file".equals(uri.getScheme())) {
				return loadBitmap(uri.getPath(), size, width, height);
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = context.getContentResolver().openInputStream(uri);
			try {
				BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
			prepare(options, size, width, height);
			in = context.getContentResolver().openInputStream(uri);
			try {
				return BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public Bitmap loadBitmap(String path, int[] size, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		prepare(options, size, width, height);
		return BitmapFactory.decodeFile(path, options);
	}

	public Bitmap loadBitmap(int resId, Resources resources) {
		return BitmapFactory.decodeResource(resources, resId);
	}

	/**
	 * The picture a test page prints.
	 */
	public Bitmap getTestPageBitmap() {
		return BitmapFactory.decodeResource(PrintHand.getContext().getResources(), R.drawable.test_page);
	}

	public Bitmap loadThumbnail(long mediaId, Context context) {
		return MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), mediaId, MediaStore.Images.Thumbnails.MINI_KIND, null);
	}

	/**
	 * Loads the photo, at most 1000 pixels a side, off the main thread; the callback runs on the
	 * main thread.
	 */
	public void queueImageLoad(final long mediaId, final Context context, final LoadCallback callback) {
		new Thread() {
			@Override
			public void run() {
				post(callback, new LoadResult(mediaId, loadBitmap(mediaId, context, new int[2], 1000, 1000)));
			}
		}.start();
	}

	public void queueThumbnailLoad(final long mediaId, final Context context, final LoadCallback callback) {
		new Thread() {
			@Override
			public void run() {
				post(callback, new LoadResult(mediaId, loadThumbnail(mediaId, context)));
			}
		}.start();
	}

	private void post(final LoadCallback callback, final LoadResult result) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onLoaded(result);
			}
		});
	}

	/**
	 * The bitmap scaled so that its longer side is maxSize; a smaller one comes back as it is.
	 */
	public static Bitmap scaleBitmap(Bitmap source, int maxSize, boolean filter) {
		if (source == null) {
			return null;
		}
		int longer = Math.max(source.getWidth(), source.getHeight());
		if (longer <= maxSize) {
			return source;
		}
		float scale = (float) maxSize / longer;
		return Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
				Math.max(1, Math.round(source.getHeight() * scale)), filter);
	}

	/**
	 * After a bounds-only decode: records the full size and sets the sample size for the real
	 * decode, the largest power of two that keeps the image at least width x height.
	 */
	public static void prepare(BitmapFactory.Options options, int[] size, int width, int height) {
		size[0] = options.outWidth;
		size[1] = options.outHeight;
		int sample = 1;
		while (width > 0 && height > 0 && options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
	}
}
