/*
 * A file-explorer row that adds an arrow image to the base row. The arrow's visibility follows the
 * type code, and its selected state doubles as the row's checked state for Checkable.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;

import com.dynamixsofthui.printhandhui.R;

/**
 * This class represent view of item in file explorer
 *
 */
public class FileRowView extends ExplorerRow implements Checkable {
	
	ImageView arrowView;
	
	public FileRowView(Context context, String name, int type, String description) {
		super(context, name, type, description);
		
		arrowView = (ImageView)findViewById(R.id.item_arrow);
		
		// Types up to 10 remove the arrow from the layout, type 11 shows it, and higher types keep
		// its space but hide it.
		if (type <= 10) {
			arrowView.setVisibility(View.GONE);
		} else if (type == 11) {
			arrowView.setVisibility(View.VISIBLE);
		} else {
			arrowView.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void setType(int type) {
		super.setType(type);
		
		if (type <= 10) {
			arrowView.setVisibility(View.GONE);
		} else if (type == 11) {
			arrowView.setVisibility(View.VISIBLE);
		} else {
			arrowView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Applied as left padding on the icon, in pixels, not as a layout margin.
	 */
	public void setLeftMargin(int margin) {
		iconView.setPadding(margin, 0, 0, 0);
	}

	@Override
	public void setChecked(boolean checked) {
		// No separate field is kept, so isChecked and toggle read the state back from the arrow's
		// selected flag.
		arrowView.setSelected(checked);
	}

	@Override
	public boolean isChecked() {
		return arrowView.isSelected();
	}

	@Override
	public void toggle() {
		arrowView.setSelected(!isChecked());
	}

}
