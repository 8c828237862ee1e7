/*
 * Supplies the floating drag image for a DragSortListView by copying the dragged list row into a
 * bitmap shown in a reused ImageView. onCreateFloatView builds the bitmap and shows it, and
 * onDestroyFloatView releases it, so calls come in pairs with dragBitmap carried between them.
 */
package com.torrofen.printhand.ui.widget;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

public class ListFloatViewManager implements DragSortListView.FloatViewManager {

	private ListView listView;
	private Bitmap dragBitmap;
	private ImageView floatView;
	private int backgroundColor = Color.BLACK;

	public ListFloatViewManager(ListView listView) {
		this.listView = listView;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}
	
	@Override
	public View onCreateFloatView(int position) {
		// Maps the adapter position to a child index among the visible rows by adding header views
		// and subtracting the first visible position: position 5, one header and first visible 3
		// give child 3. A row that is off screen gives null.
		View view = listView.getChildAt(listView.getHeaderViewsCount() + position - listView.getFirstVisiblePosition());
		if (view == null) return null;
	
		view.setPressed(false);
		// The drawing cache is enabled only long enough for createBitmap to copy it, so the cache
		// can be turned off right after.
		view.setDrawingCacheEnabled(true);
		dragBitmap = Bitmap.createBitmap(view.getDrawingCache());
		view.setDrawingCacheEnabled(false);

		// One ImageView is created and then reused for every drag.
		if (floatView == null) floatView = new ImageView(listView.getContext());
		floatView.setBackgroundColor(backgroundColor);
		floatView.setPadding(0, 0, 0, 0);
		floatView.setImageBitmap(dragBitmap);
		floatView.setLayoutParams(new ViewGroup.LayoutParams(view.getWidth(), view.getHeight()));
		
		return floatView;
	}

	@Override
	public void onDragFloatView(View view, Point position, Point touch) {
	}

	@Override
	public void onDestroyFloatView(View view) {
		((ImageView)view).setImageDrawable(null);
		// Frees the bitmap from onCreateFloatView; the image is detached first so the view never
		// draws a recycled bitmap.
		dragBitmap.recycle();
		dragBitmap = null;
	}

}
