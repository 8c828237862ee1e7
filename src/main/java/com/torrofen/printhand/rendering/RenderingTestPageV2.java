package com.torrofen.printhand.rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;

import com.torrofen.printhand.AppState;
import com.torrofen.printservice.PrintPage;

/**
 * The test page: one page, the test picture fitted to the paper.
 */
public class RenderingTestPageV2 extends RenderingV2 {

	private Bitmap image;

	@Override
	public int open(Context context, String filePath) {
		image = AppState.getBitmapLoader().getTestPageBitmap();
		return image != null ? 1 : -1;
	}

	@Override
	public PrintPage getPage(int index, final int width, final int height, Rect printableArea) {
		return new PrintPage() {
			@Override
			public Bitmap getBitmap(Rect area) {
				Bitmap band = Bitmap.createBitmap(area.width(), area.height(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(band);
				canvas.drawColor(Color.WHITE);
				canvas.translate(-area.left, -area.top);
				canvas.drawBitmap(image, null, new Rect(0, 0, width, height), null);
				return band;
			}

			@Override
			public Picture getPicture() {
				Picture picture = new Picture();
				Canvas canvas = picture.beginRecording(width, height);
				canvas.drawColor(Color.WHITE);
				canvas.drawBitmap(image, null, new Rect(0, 0, width, height), null);
				picture.endRecording();
				return picture;
			}
		};
	}

	@Override
	public void close() {
		image = null;
	}
}
