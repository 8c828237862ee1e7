/*
 * Builds a themed menu row with an icon and a CheckedTextView label, inflated from
 * custom_menu_item into itself. Checkable is delegated to the label, so when a ListView in a
 * choice mode checks this row, the label shows the check mark.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;

public class MenuItemView extends LinearLayout implements Checkable {

	private ImageView icon;
	private CheckedTextView label;

	public MenuItemView(Context context, MenuItem2 menuItem) {
		super(context);

		((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_menu_item, this);
		this.setBackgroundDrawable(getResources().getDrawable(PrintHand.isBlackTheme ? R.drawable.list_bg_dark : R.drawable.list_bg));
		this.setMinimumHeight((int) getResources().getDimension(R.dimen.large_list_item_height));

		this.label = (CheckedTextView) findViewById(R.id.text);
		// These resource ids come from the MenuItem2; setText and setIcon replace them when
		// MenuAdapter reuses the view for another item.
		this.label.setText(menuItem.getTitleResId());

		this.icon = (ImageView) findViewById(R.id.item_icon);
		this.icon.setImageResource(menuItem.getIconResId());

	}

	public void setText(String text) {
		this.label.setText(text);
	}

	public void setIcon(int iconResId) {
		this.icon.setImageResource(iconResId);
	}

	@Override
	public boolean isChecked() {
		return this.label.isChecked();
	}

	@Override
	public void setChecked(boolean checked) {
		this.label.setChecked(checked);
	}

	@Override
	public void toggle() {
		this.label.toggle();
	}

}
