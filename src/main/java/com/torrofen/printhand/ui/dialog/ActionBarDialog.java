/*
 * Base popup that floats a list at a given screen point; the menu dialog and the choice dialog
 * both extend it. newInstance picks the subclass and stores the type, the coordinates and the
 * screen width as arguments. onCreateView inflates the layout, starts the list's enter animation
 * and places the list from those arguments, and the subclasses then fill the list. A tap on the
 * content view closes the popup, and so does any configuration change.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torrofen.printhand.util.ActivityUtil;
import com.dynamixsofthui.printhandhui.R;

public class ActionBarDialog extends DialogFragment {

	protected View contentView;
	protected ListView listView;
	protected BaseAdapter adapter;
	
	public static ActionBarDialog newInstance(int type, int x, int y, int screenWidth) {
		ActionBarDialog actionBarDialog;
		switch (type) {
		// Type 1 gives a choice dialog. Every other value, including 0 or a negative, gives the
		// menu dialog.
		case 1:
			actionBarDialog = new ActionBarChoiceDialog();
			break;
		default:
			actionBarDialog = new ActionBarMenuDialog();
			break;
		}
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putInt("x", x);
		args.putInt("y", y);
		args.putInt("screen_width", screenWidth);
		actionBarDialog.setArguments(args);
		return actionBarDialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		
		contentView = inflater.inflate(R.layout.actionbar_dialog, null);
		listView = (ListView) contentView.findViewById(android.R.id.list);
		
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		listView.startAnimation(createEnterAnimation());
		
		positionDialog(args.getInt("x"), args.getInt("y"), args.getInt("screen_width"));
		
		return contentView;
	}
	
	protected Animation createEnterAnimation() {
		return AnimationUtils.loadAnimation(getActivity(), R.anim.actionbar_dialog_enter);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Only a first creation gets the SemiDialog theme and the back-key override. A dialog
		// restored from saved state uses the default DialogFragment dialog instead.
		return savedInstanceState == null ? new Dialog(getActivity(), R.style.Theme_SemiDialog) {
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				boolean handled = false;
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					// Inside this anonymous Dialog subclass, this call resolves to
					// Dialog.dismiss(), not to the fragment's dismiss().
					dismiss();
					handled = true;
					break;
				default:
					handled = super.onKeyDown(keyCode, event);
					break;
				}
				return handled;
			}
		} : super.onCreateDialog(savedInstanceState);
	}
	
	/**
	 * Needs listView to be set by onCreateView, and the list's parent must be a LinearLayout,
	 * because the list's LayoutParams are cast and edited in place.
	 */
	public void positionDialog(int x, int y, int screenWidth) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) listView.getLayoutParams();
		x = x - ActivityUtil.dpToPx(8.0);
		// The anchor moves 8dp to the left. If the list would then end more than 6dp past the
		// screen width, it is pinned to end exactly 6dp past it. Counting dp as px: x=358, width
		// 200 and screen 480 give 350+200=550 > 486, so leftMargin = 480-200+6 = 286.
		if (x + lp.width > screenWidth + ActivityUtil.dpToPx(6.0)) {
			lp.leftMargin = screenWidth - lp.width + ActivityUtil.dpToPx(6.0);
		} else {
			lp.leftMargin = x;
		}
		lp.topMargin = y;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Any exception from dismiss() after a configuration change is swallowed.
		try {
			// positionDialog runs only from onCreateView, so the popup is closed rather than
			// moved.
			dismiss();
		} catch (Exception e) {
		}
	}

}
