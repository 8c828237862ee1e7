package com.torrofen.printhand.rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.rendering.options.Option;
import com.torrofen.printhand.util.K2Render;
import com.torrofen.printservice.PrintPage;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Documents through the document renderer (K2Render): each page fitted to the paper or to its
 * printable area (the "scale" option).
 */
public class RenderingK2RenderV2 extends RenderingV2 {

	private K2Render render;
	private volatile int pageCount = -1;

	@Override
	public int open(Context context, String filePath) {
		options.clear();
		options.add(new Option("scale", context.getString(R.string.label_printable_area), Arrays.asList("paper", "printable"),
				Arrays.asList(context.getString(R.string.label_fit_to_paper_size), context.getString(R.string.label_fit_to_printable_area))));
		final CountDownLatch opened = new CountDownLatch(1);
		render = new K2Render(new K2Render.RenderListener() {
			@Override
			public void onFileOpened(int page, boolean isOpened, int errorCode) {
				pageCount = isOpened && errorCode == 0 ? render.getPageCount() : -1;
				opened.countDown();
			}

			@Override
			public void onPasswordRequired() {
				opened.countDown();
			}
		});
		render.init(0, context.getCacheDir().getAbsolutePath(), new String[0]);
		render.initialized = true;
		try {
			if (render.openFile(filePath) == 0) {
				opened.await(30, TimeUnit.SECONDS);
			}
		} catch (InterruptedException e) {
			return -1;
		}
		return pageCount;
	}

	@Override
	public PrintPage getPage(final int index, final int width, final int height, final Rect printableArea) {
		final Rect target = "printable".equals(options.get(0).getValue()) && !printableArea.isEmpty()
				? printableArea : new Rect(0, 0, width, height);
		return new PrintPage() {
			@Override
			public Bitmap getBitmap(Rect area) {
				Bitmap band = Bitmap.createBitmap(area.width(), area.height(), Bitmap.Config.ARGB_8888);
				synchronized (render) {
					// the page at 72 dpi, then the zoom that fits it into the target
					render.setDisplayDpi(72);
					render.getPageImageSize(index + 1, 100);
					int zoom = Math.max(1, Math.round(100 * Math.min((float) target.width() / render.width, (float) target.height() / render.height)));
					render.createPageImage(index + 1, zoom, area.left - target.left, area.top - target.top, band);
				}
				return band;
			}

			@Override
			public Picture getPicture() {
				// the preview picture, at a tenth of the paper's pixels
				Rect preview = new Rect(0, 0, Math.max(1, width / 10), Math.max(1, height / 10));
				Bitmap bitmap = Bitmap.createBitmap(preview.width(), preview.height(), Bitmap.Config.ARGB_8888);
				synchronized (render) {
					render.setDisplayDpi(72);
					render.getPageImageSize(index + 1, 100);
					int zoom = Math.max(1, Math.round(10 * Math.min((float) target.width() / render.width, (float) target.height() / render.height)));
					render.createPageImage(index + 1, zoom, -target.left / 10, -target.top / 10, bitmap);
				}
				Picture picture = new Picture();
				Canvas canvas = picture.beginRecording(preview.width(), preview.height());
				canvas.drawColor(Color.WHITE);
				canvas.drawBitmap(bitmap, 0, 0, null);
				picture.endRecording();
				return picture;
			}
		};
	}

	@Override
	public void close() {
		if (render != null) {
			render.destroy();
		}
	}
}
