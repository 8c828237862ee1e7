package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;

/**
 * A search result: a file row with, above its name, the folder it was found in (the title, left
 * out when null).
 */
public class ResultItemView extends ExplorerRow {

	private final TextView titleView;

	public ResultItemView(Context context, String name, int type, String description, String title) {
		super(context, name, type, description);
		titleView = new TextView(context);
		ViewGroup texts = (ViewGroup) nameView.getParent();
		texts.addView(titleView, 0);
		setTitle(title);
	}

	public void setTitle(String title) {
		titleView.setText(title);
		titleView.setVisibility(title != null ? View.VISIBLE : View.GONE);
	}
}
