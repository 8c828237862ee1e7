/*
 * Feeds a grid of page previews whose count and cell size are fixed when the adapter is built,
 * pulling each position's PrintPage from a PageSource on demand. getView builds or recycles a
 * PageGridItemView and calls setPage, which starts rendering that page. When hideCheckbox is set,
 * cells show scanTitle instead of a page-number label.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrofen.printservice.PrintPage;

public class PageAdapter extends BaseAdapter {

	private Context context; // Context for views
	private int count; // total number of pages
	private int itemWidth; // width of view item
	private int itemHeight; // height of view item
	/**
	 * Callback that supplies the page for a position; the adapter stores no pages itself.
	 */
	private PageSource pageSource;
	
	public boolean hideCheckbox = false;
	/**
	 * Label used only when hideCheckbox is true; it stays empty with the short constructor.
	 */
	private String scanTitle = "";
	
	public PageAdapter(Context context, PageSource pageSource, int count, int itemWidth, int itemHeight)  {
		init(context, pageSource, count, itemWidth, itemHeight);
	}
	
	/**
	 * When hideCheckbox is true, imageName is shown as the label instead of page numbers.
	 */
	public PageAdapter(Context context, PageSource pageSource, int count, int itemWidth, int itemHeight, String imageName, boolean hideCheckbox) {
		// Both flags are stored before init, so the two constructors share the same remaining
		// setup.
		this.hideCheckbox = hideCheckbox;
		scanTitle = imageName;
		init(context, pageSource, count, itemWidth, itemHeight);
	}
	
	public int getItemWidth() {
		return itemWidth;
	}
	
	public int getItemHeight() {
		return itemHeight;
	}
	
	private void init(Context context, PageSource pageSource, int count, int itemWidth, int itemHeight) {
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
        return getPageInfo(position);
    }

    public PrintPage getPageInfo(int position) {
    	// The source is asked again on every call; nothing is cached here.
    	return pageSource.getPage(position);
    }
    
	public long getItemId(int position) {
		return position;
	}
	
    @Override
    public boolean hasStableIds() {
        // Ids are the positions themselves, and they are declared stable to the list.
        return true;
    }
    
	public View getView(int position, View convertView, ViewGroup parent) {
		PageGridItemView view;
		if (convertView == null) {
			// A new cell is sized itemWidth by itemHeight and is given the total count for its "of
			// pages" label.
			view = new PageGridItemView(context, position, getCount(), itemWidth, itemHeight, hideCheckbox, scanTitle);
		}
		else {
			view = (PageGridItemView) convertView;
			// A recycled cell is given the current hideCheckbox flag before setPage rebinds it to
			// this position.
			view.hideCheckbox = hideCheckbox;
		}
		
		view.setPage(getPageInfo(position), position);
		return view;
	}
	
	public interface PageSource {
		public PrintPage getPage(int position);
	}

}
