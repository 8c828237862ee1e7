/*
 * Adapts a caller-supplied list of MenuItem2 entries into MenuItemView rows, each taking its title
 * and icon from the item's resource ids. The constructor stores the list reference itself, so
 * removeItem and insertItem change the caller's list as well.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class MenuAdapter extends BaseAdapter {

	private Context context;
	private List<MenuItem2> items;

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	public MenuAdapter(Context context, List<MenuItem2> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	public MenuItem2 getItemAt(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuItem2 menuItem = items.get(position);
		MenuItemView menuItemView;
		// A new view gets its title and icon from its constructor; a recycled one still shows the
		// previous item, so both are reset here.
		if (convertView == null) {
			menuItemView = new MenuItemView(context, menuItem);
		} else {
			menuItemView = (MenuItemView) convertView;
			menuItemView.setText(context.getString(menuItem.getTitleResId()));
			menuItemView.setIcon(menuItem.getIconResId());
		}
		return menuItemView;
	}

	public void removeItem(MenuItem2 menuItem) {
		items.remove(menuItem);
	}

	public void insertItem(MenuItem2 menuItem, int place) {
		// Inserting at place shifts later items down by one, so place must be from 0 to the
		// current size; attached lists are then told to redraw.
		items.add(place, menuItem);
		notifyDataSetChanged();
	}

}
