/*
 * Row for one parameter choice, with a themed background, the title text, and a check mark shown
 * only while the row is selected. The checked field mirrors the mark's visibility.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;

public class ParameterValueView2 extends LinearLayout {
	
	private TextView nameView;
	private ImageView checkMark;
	
	private boolean checked;

	public ParameterValueView2(Context context, String title, boolean selected) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.parameter_value, this);

		// Background and text colors follow the dark-theme flag only at construction, so later
		// theme changes leave an existing row unchanged.
		int resid = PrintHand.isBlackTheme ? R.drawable.list_bg_dark : R.drawable.list_bg;
		setBackgroundDrawable(getResources().getDrawable(resid));
		setMinimumHeight((int) getResources().getDimension(R.dimen.large_list_item_height));
		
		nameView = (TextView) findViewById(R.id.item_name);
		nameView.setText(title);
		nameView.setTextColor(getResources().getColorStateList(PrintHand.isBlackTheme ? R.color.button_color_dark : R.color.button_color));

		checkMark = (ImageView) findViewById(R.id.item_checked);
		
		// Goes through setChecked so the field and the mark start out consistent.
		setChecked(selected);
	}

	public void setName(String name) {
		this.nameView.setText(name);
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		// GONE rather than INVISIBLE, so an unchecked row gives up the mark's space.
		this.checkMark.setVisibility(checked ? VISIBLE : GONE);
	}
	
}
