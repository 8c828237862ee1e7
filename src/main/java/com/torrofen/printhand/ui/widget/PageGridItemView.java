/*
 * Grid cell that shows one page preview with a check button and a label. setPage binds the cell to
 * a position, cancelling the previous position's render task and starting a new one through
 * PageRenderScheduler, and the result arrives through setPreviewBitmap. A bitmap of a different
 * size is held as pending layout params, which restoreLayout applies later before redrawing.
 * Check-button clicks are passed to an enclosing HorizontalListView along with the page number.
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
import com.torrofen.printhand.PageRenderScheduler;
import com.torrofen.printservice.PrintPage;

public class PageGridItemView extends LinearLayout implements Checkable {

	private ViewGroup paperView;
	private PageSurfaceView surfaceView;
	private CheckButton checkButton;
	private TextView pageNumView;
	
	private int viewWidth;
	private int viewHeight;
	
	private int pageCount;
	/**
	 * -1 means the cell is not yet bound, so the first setPage has nothing to cancel.
	 */
	private int pageNum = -1;
	private String scanTitle = "";
	
	/**
	 * Task returned by the scheduler for the current page; it is handed back to cancel when the
	 * cell is rebound.
	 */
	private com.torrofen.printhand.PageRenderTask pageBinding;
	
	/**
	 * Size change waiting for restoreLayout; null when nothing is pending.
	 */
	private ViewGroup.LayoutParams pendingLayoutParams;
	
	public boolean hideCheckbox = false;
	
	public PageGridItemView(Context context, int pageNum, int pageCount, int viewWidth, int viewHeight, boolean hideCheckbox, String title) {
		super(context);
		// hideCheckbox and scanTitle are set before initViews because it reads both.
		this.hideCheckbox = hideCheckbox;
		scanTitle = title;
		initViews(context, pageNum, pageCount, viewWidth, viewHeight);
	}
	
	public void setScanTitleString(String title) {
		scanTitle = title;
	}
	
	private void initViews(Context context, int pageNum, int pageCount, int viewWidth, int viewHeight) {
		this.pageCount = pageCount;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.page_preview, this);

		paperView = (ViewGroup) findViewById(R.id.item_paper);
		ViewGroup.LayoutParams lp = paperView.getLayoutParams();
		lp.width = viewWidth;
		lp.height = viewHeight;
		paperView.setLayoutParams(lp);
		surfaceView = (PageSurfaceView) findViewById(R.id.item_surface);
		surfaceView.setDrawingCacheEnabled(false);
		
		checkButton = (CheckButton) findViewById(R.id.check_button);
		// With hideCheckbox the button becomes INVISIBLE rather than GONE, so it keeps its space,
		// and it gets no click listener.
		if (hideCheckbox) checkButton.setVisibility(View.INVISIBLE);
		else {
			checkButton.setChecked(false);
			checkButton.setOnClickListener(clickListener);
		}
		
		pageNumView = (TextView) findViewById(R.id.item_page_num);
		// In hideCheckbox mode the label is scanTitle; otherwise it is one-based, so pageNum 0 of
		// 5 formats the string with 1 and 5.
		if (hideCheckbox) pageNumView.setText(scanTitle);
		else pageNumView.setText(String.format(getResources().getString(R.string.label_of_pages), pageNum + 1, pageCount));
	}
	
	public void restoreLayout() {
		if (pendingLayoutParams != null) {
			int left = getLeft();
			int width = paperView.getWidth();
			int height = paperView.getHeight();
			// The params are applied only when the current paper size differs from the pending
			// size; the pending value is cleared in both cases.
			if ((width != pendingLayoutParams.width) || (height != pendingLayoutParams.height)) {
				paperView.setLayoutParams(pendingLayoutParams);
				
				// When the cell's left edge is off screen, it is shifted by the old width minus
				// the old height, so a 200 by 300 paper moves by -100 pixels.
				if (left < 0) {
					int deltaX = width - height;
					offsetLeftAndRight(deltaX);
				}
			}
			
			pendingLayoutParams = null;
		}
		// Redraws even when no layout change was pending.
		surfaceView.invalidate();
	}
	
	public void setPreviewBitmap(Bitmap previewBitmap) {
		ViewGroup.LayoutParams lp = paperView.getLayoutParams();
		
		// lp is the paper view's own params object, edited in place; it is recorded as pending so
		// restoreLayout can apply it and correct the position.
		if (lp.width != previewBitmap.getWidth() || lp.height != previewBitmap.getHeight()) {
			lp.width = previewBitmap.getWidth();
			lp.height = previewBitmap.getHeight();
			
			pendingLayoutParams = lp;
		}
		
		surfaceView.setPreviewBitmap(previewBitmap);
	}
	
	public void setPage(PrintPage pageSource, int pageNum) {
		// Moving to a different position cancels the old render; binding the same position again
		// only starts a new render.
		if ((this.pageNum != -1) && (this.pageNum != pageNum)) {
			com.torrofen.printhand.PageRenderScheduler.cancel(pageBinding, this.pageNum);
		}
		
		this.pageNum = pageNum;
		// A render is started on every call, even when the position is unchanged.
		pageBinding = PageRenderScheduler.startRender(this, pageSource);
		if (hideCheckbox) pageNumView.setText(scanTitle);
		else pageNumView.setText(String.format(getResources().getString(R.string.label_of_pages), pageNum + 1, pageCount));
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
			// Clicks are reported only when the parent is a HorizontalListView; under any other
			// parent they do nothing.
			if ((parent != null) && (parent instanceof HorizontalListView)) {
				((HorizontalListView) parent).onCheckButtonClick(PageGridItemView.this, pageNum);
			}
		}
	};
	
}
