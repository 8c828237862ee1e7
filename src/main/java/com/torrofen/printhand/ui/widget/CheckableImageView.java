package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dynamixsofthui.printhandhui.R;

/**
 * A grid thumbnail with a check mark in its corner.
 */
public class CheckableImageView extends FrameLayout implements Checkable {

	private final ImageView image;
	private final ImageView check;
	private boolean checked;

	public CheckableImageView(Context context, boolean checked) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.checkable_image_view_2, this);
		image = (ImageView) findViewById(R.id.item_image);
		check = (ImageView) findViewById(R.id.check_image);
		setChecked(checked);
	}

	public ImageView getImage() {
		return image;
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		check.setImageResource(checked ? R.drawable.icon_checked : R.drawable.icon_unchecked);
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}
}
