package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import com.torrofen.printhand.rendering.PictureSource;

/**
 * Shows one page (a picture) or image (a bitmap) fitted to the view, zoomed with two fingers or
 * the zoom panel's buttons up to the maximum zoom, and moved with one finger.
 */
public class PreviewView extends View {

	/** Where the picture came from, to draw it again after a configuration change. */
	public PictureSource pictureSource;

	private Picture picture;
	private Bitmap bitmap;
	private float maxZoom = 1f;
	private float zoom = 1f;
	private float panX;
	private float panY;

	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector panDetector;

	public static PreviewView create(Context context) {
		PreviewView view = new PreviewView(context);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return view;
	}

	public PreviewView(Context context) {
		super(context);
		setBackgroundColor(Color.GRAY);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				setZoom(zoom * detector.getScaleFactor());
				return true;
			}
		});
		panDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				panX -= dx;
				panY -= dy;
				invalidate();
				return true;
			}
		});
	}

	public void setPicture(Picture picture) {
		this.picture = picture;
		this.bitmap = null;
		resetZoom();
	}

	public void setImageBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		this.picture = null;
		resetZoom();
	}

	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	/**
	 * Puts zoom-in and zoom-out buttons into the panel (a ViewGroup of the layout).
	 */
	public void setupZoomPanel(View panel) {
		ZoomControls controls = new ZoomControls(getContext());
		controls.setOnZoomInClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setZoom(zoom * 1.5f);
			}
		});
		controls.setOnZoomOutClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setZoom(zoom / 1.5f);
			}
		});
		((ViewGroup) panel).addView(controls);
	}

	private void resetZoom() {
		zoom = 1f;
		panX = 0;
		panY = 0;
		invalidate();
	}

	private void setZoom(float value) {
		zoom = Math.max(1f, Math.min(value, maxZoom));
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		panDetector.onTouchEvent(event);
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = picture != null ? picture.getWidth() : bitmap != null ? bitmap.getWidth() : 0;
		int h = picture != null ? picture.getHeight() : bitmap != null ? bitmap.getHeight() : 0;
		if (w <= 0 || h <= 0) {
			return;
		}
		// fitted and centred at zoom 1; the pan may not move the page out of sight
		float scale = Math.min((float) getWidth() / w, (float) getHeight() / h) * zoom;
		float maxPanX = Math.max(0, (w * scale - getWidth()) / 2);
		float maxPanY = Math.max(0, (h * scale - getHeight()) / 2);
		panX = Math.max(-maxPanX, Math.min(panX, maxPanX));
		panY = Math.max(-maxPanY, Math.min(panY, maxPanY));
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		matrix.postTranslate((getWidth() - w * scale) / 2 + panX, (getHeight() - h * scale) / 2 + panY);
		canvas.save();
		canvas.concat(matrix);
		canvas.clipRect(0, 0, w, h);
		canvas.drawColor(Color.WHITE);
		if (picture != null) {
			picture.draw(canvas);
		} else {
			canvas.drawBitmap(bitmap, 0, 0, null);
		}
		canvas.restore();
	}
}
