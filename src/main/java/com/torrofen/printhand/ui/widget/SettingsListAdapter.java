/*
 * Shows PrefItem entries as SettingsItemView rows, building a row from the item or reusing a
 * recycled one by resetting its title.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class SettingsListAdapter extends BaseAdapter {

	private Context context;
	private List<PrefItem> items;
	
	public SettingsListAdapter(Context context, List<PrefItem> items) {
		this.context = context;
		this.items = items;
	}
	
	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return getItemAt(position);
	}

	public PrefItem getItemAt(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		// Ids are simply the positions.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		SettingsItemView v;
		PrefItem item = items.get(position);
		
		// A recycled view must be a SettingsItemView; only its title is replaced, and its check
		// state is left as is.
		if (convertView != null) {
			v = (SettingsItemView) convertView;
			v.setText(items.get(position).getTitle());
		}
		else {
			v = new SettingsItemView(context, item);
		}
		
		return v;
	}

}
