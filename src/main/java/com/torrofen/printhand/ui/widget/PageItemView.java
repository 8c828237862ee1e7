/*
 * List cell that shows one page thumbnail with a check button and a one-based page label. setPage
 * cancels the render of the previously bound position and starts a new one through
 * ThumbnailRenderScheduler, which later delivers the image through setPreviewBitmap. A size change
 * in that image is held as pending layout params until restoreLayout applies it and redraws.
 * Check-button clicks go to an enclosing HorizontalListView along with the page number.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.ThumbnailRenderScheduler;
import com.torrofen.printhand.rendering.PictureSource;

public class PageItemView extends LinearLayout implements Checkable {

	private ViewGroup paperView;
	private PageSurfaceView surfaceView;
	private CheckButton checkButton;
	private TextView pageNumView;
	
	private int viewWidth;
	private int viewHeight;
	
	private int pageCount;
	/**
	 * -1 marks an unbound cell, so the first setPage cancels nothing.
	 */
	private int pageNum = -1;
	
	/**
	 * Task handle from the scheduler, kept so that rebinding can cancel it.
	 */
	private com.torrofen.printhand.ThumbnailRenderTask pageBinding;
	
	/**
	 * Set by setPreviewBitmap when the size changes, and consumed and cleared by restoreLayout.
	 */
	private ViewGroup.LayoutParams pendingLayoutParams;
	
	public PageItemView(Context context, int pageNum, int pageCount, int viewWidth, int viewHeight) {
		super(context);
		initViews(context, pageNum, pageCount, viewWidth, viewHeight);
	}
	
	private void initViews(Context context, int pageNum, int pageCount, int viewWidth, int viewHeight) {
		this.pageCount = pageCount;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.page_preview, this);

		paperView = (ViewGroup) findViewById(R.id.item_paper);
		ViewGroup.LayoutParams lp = paperView.getLayoutParams();
		// The paper area starts at the size given by the adapter, before any bitmap arrives.
		lp.width = viewWidth;
		lp.height = viewHeight;
		paperView.setLayoutParams(lp);
		surfaceView = (PageSurfaceView) findViewById(R.id.item_surface);
		surfaceView.setDrawingCacheEnabled(false);
		
		checkButton = (CheckButton) findViewById(R.id.check_button);
		checkButton.setChecked(false);
		checkButton.setOnClickListener(clickListener);
		
		pageNumView = (TextView) findViewById(R.id.item_page_num);
		// One-based label: pageNum 2 with pageCount 10 formats the string with 3 and 10.
		pageNumView.setText(String.format(getResources().getString(R.string.label_of_pages), pageNum + 1, pageCount));
	}
	
	public void restoreLayout() {
		if (pendingLayoutParams != null) {
			int left = getLeft();
			int width = paperView.getWidth();
			int height = paperView.getHeight();
			// Relayout happens only if the paper's current size differs from the pending size;
			// pending is cleared in either case.
			if ((width != pendingLayoutParams.width) || (height != pendingLayoutParams.height)) {
				paperView.setLayoutParams(pendingLayoutParams);
				
				// A cell whose left edge is off screen is shifted by the old width minus the old
				// height, so 300 by 200 moves 100 pixels right.
				if (left < 0) {
					int deltaX = width - height;
					offsetLeftAndRight(deltaX);
				}
			}
			
			pendingLayoutParams = null;
		}
		surfaceView.invalidate();
	}
	
	public void setPreviewBitmap(Bitmap previewBitmap) {
		ViewGroup.LayoutParams lp = paperView.getLayoutParams();
		
		// The live params object is resized in place and remembered, so restoreLayout decides
		// later whether to relayout.
		if (lp.width != previewBitmap.getWidth() || lp.height != previewBitmap.getHeight()) {
			lp.width = previewBitmap.getWidth();
			lp.height = previewBitmap.getHeight();
			
			pendingLayoutParams = lp;
		}
		
		surfaceView.setPreviewBitmap(previewBitmap);
	}
	
	public void setPage(PictureSource pageSource, int pageNum) {
		// Only a change of position cancels the previous task; the same position simply starts
		// another render.
		if ((this.pageNum != -1) && (this.pageNum != pageNum)) {
			com.torrofen.printhand.ThumbnailRenderScheduler.cancel(pageBinding, this.pageNum);
		}
		
		this.pageNum = pageNum;
		pageBinding = ThumbnailRenderScheduler.startRender(this, pageSource);
		pageNumView.setText(String.format(getResources().getString(R.string.label_of_pages), pageNum + 1, pageCount));
	}
	
	public int getPageNum() {
		return pageNum;
	}

	public void refresh() {
		surfaceView.clearPreview();
		surfaceView.invalidate();
	}

	public int getViewWidth() {
		return viewWidth;
	}
	
	public int getViewHeight() {
		return viewHeight;
	}
	
	public boolean isChecked() {
		return checkButton.isChecked();
	}

	public void setChecked(boolean checked) {
		checkButton.setChecked(checked);
	}

	public void toggle() {
		checkButton.toggle();
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ViewParent parent = getParent();
			// Check clicks are passed on only inside a HorizontalListView, and are ignored under
			// any other parent.
			if ((parent != null) && (parent instanceof HorizontalListView)) {
				((HorizontalListView) parent).onCheckButtonClick(PageItemView.this, pageNum);
			}
		}
	};
	
}
