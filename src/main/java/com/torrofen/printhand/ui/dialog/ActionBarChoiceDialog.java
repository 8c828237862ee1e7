/*
 * A list popup that reports the tapped row's position to an optional listener and then closes. The
 * caller gives it the adapter and the listener through the setters, and onCreateView binds them to
 * the list that the parent class inflates.
 */
package com.torrofen.printhand.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

public class ActionBarChoiceDialog extends ActionBarDialog {
	
	private OnItemChosenListener itemListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = super.onCreateView(inflater, container, savedInstanceState);
		// The adapter field is read only once, here. Calling setAdapter after the view exists does
		// not change the list.
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The listener is optional; dismiss() runs after every click either way.
				if (itemListener != null) {
					itemListener.onItemChosen(position);
				}
				dismiss();
			}
		});
		
		return contentView;
	}
	
	/**
	 * Kept only in a field, not in the arguments Bundle, so the adapter must be set before the
	 * view is created.
	 */
	public void setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
	}
	
	public void setItemListener(OnItemChosenListener itemListener) {
		this.itemListener = itemListener;
	}
	
	public interface OnItemChosenListener {
		public void onItemChosen(int position);
	}
	
}
