/*
 * An image button that keeps a single checked flag and shows it by swapping between a checked and
 * an unchecked icon. toggle goes through setChecked, so the flag and the picture always change
 * together. Only the attribute-set constructor applies the round background.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

import com.dynamixsofthui.printhandhui.R;

/**
 * This class represents custom check-button with 2 states, depending on external value
 *
 */
public class CheckButton extends ImageView implements Checkable {
	
	/**
	 * Starts false, and neither constructor sets a check icon, so the picture follows the flag
	 * only after the first setChecked or toggle.
	 */
	private boolean checked;

	public CheckButton(Context context) {
		super(context);
	}

	public CheckButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button));
		checked = false;
		
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	/* (non-Javadoc)
	 * @see android.widget.Checkable#setChecked(boolean)
	 */
	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		setImageResource(checked ? R.drawable.icon_checked : R.drawable.icon_unchecked);
	}

	/* (non-Javadoc)
	 * @see android.widget.Checkable#toggle()
	 */
	@Override
	public void toggle() {
		setChecked(!checked);		
	}

}
