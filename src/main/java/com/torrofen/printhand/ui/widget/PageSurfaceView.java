/*
 * A plain view that paints a preview bitmap supplied from outside. Setting or clearing the bitmap
 * does not invalidate the view, so callers must ask for a redraw themselves to see the change.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * Used for showing preview bitmap.
 *
 */
public class PageSurfaceView extends View {
	
	private Bitmap previewBitmap;

	public PageSurfaceView(Context context) {
		super(context);
	}

	public PageSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PageSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (previewBitmap != null) {
			// The bitmap is shifted by the view's own left and top, so it is treated as covering
			// the parent and this view shows only the part under its bounds. For example, a view
			// at left 40 draws the bitmap starting at x -40.
			canvas.drawBitmap(previewBitmap, -getLeft(), -getTop(), null);
		} else {
			// drawColor uses SRC_OVER by default, so painting transparent leaves the canvas as it
			// is.
			canvas.drawColor(Color.TRANSPARENT);
		}
	}
	
	public void setPreviewBitmap(Bitmap bitmap) {
			this.previewBitmap = bitmap;
	}
	
	public void clearPreview() {
		previewBitmap = null;	
	}
	

}
