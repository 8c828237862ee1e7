/*
 * Checkable settings row made of a CheckedTextView on a themed background. The Checkable methods
 * all forward to that text view, so whoever sets the row's check state changes the text view's
 * mark.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;

public class SettingsItemView extends LinearLayout implements Checkable {
	
	private CheckedTextView textView;
	
	public SettingsItemView(Context context, PrefItem item) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.settings_dialog_item, this);

		// The dark or light background is chosen once, at construction.
		int resid = PrintHand.isBlackTheme ? R.drawable.list_bg_dark : R.drawable.list_bg;
		setBackgroundDrawable(getResources().getDrawable(resid));		
		setMinimumHeight((int) getResources().getDimension(R.dimen.large_list_item_height));
		
		textView = (CheckedTextView) findViewById(R.id.text);
		// The initial title comes from the PrefItem, and adapters later replace only the text.
		textView.setText(item.getTitle());
	}

	public void setText(String text) {
		textView.setText(text);
	}
	
	public boolean isChecked() {
		return textView.isChecked();
	}

	public void setChecked(boolean checked) {
		textView.setChecked(checked);
	}

	public void toggle() {
		textView.toggle();
	}

}
