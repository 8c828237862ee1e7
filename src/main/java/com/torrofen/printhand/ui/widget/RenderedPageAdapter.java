/*
 * Adapter for thumbnail cells. Each position's PictureSource comes from a RenderedPageSource, and
 * getView builds or recycles a PageItemView sized itemWidth by itemHeight, then binds it with
 * setPage, which starts the thumbnail render and cancels the old one.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrofen.printhand.rendering.PictureSource;

public class RenderedPageAdapter extends BaseAdapter {

	private Context context; // Context for views
	private int count; // total number of pages
	private int itemWidth; // width of view item
	private int itemHeight; // height of view item
	/**
	 * Callback that supplies pages; it is asked again on every getItem and getView call.
	 */
	private RenderedPageSource pageSource;

	public RenderedPageAdapter(Context context, RenderedPageSource pageSource, int count, int itemWidth, int itemHeight) {
		this.context = context;
		this.pageSource = pageSource;
		this.count = count;
		this.itemWidth = itemWidth;
		this.itemHeight = itemHeight;
	}

	public int getCount() {
		return count;
	}

    public Object getItem(int position) {
        return getRenderedPage(position);
    }

    public PictureSource getRenderedPage(int position) {
    	return pageSource.getPage(position);
    }

	public long getItemId(int position) {
		return position;
	}

    @Override
    public boolean hasStableIds() {
        // Ids are the positions, declared stable.
        return true;
    }

	public View getView(int position, View convertView, ViewGroup parent) {
		PageItemView view;
		if (convertView == null) {
			view = new PageItemView(context, position, getCount(), itemWidth, itemHeight);
		}
		else {
			// A recycled cell keeps the size and page count it was built with; only setPage
			// rebinds it.
			view = (PageItemView) convertView;
		}

		view.setPage(getRenderedPage(position), position);
		return view;
	}

	public interface RenderedPageSource {
		public PictureSource getPage(int position);
	}

}
