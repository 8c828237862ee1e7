package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * A message with a positive button and, when its label is not 0, a negative button that closes
 * the dialog. withDontShow adds a "don't show again" box: ticking it saves the preference, closes
 * the dialog and runs the callback, and once the preference is set the dialog is not shown again,
 * only the callback runs.
 */
public class ConfirmDialog extends AlertDialog.Builder {

	public interface DontShowCallback {
		void onDontShow();
	}

	private String dontShowKey;
	private DontShowCallback dontShowCallback;
	private AlertDialog dialog;

	public ConfirmDialog(Context context, CharSequence message, int positiveId, DialogInterface.OnClickListener positive) {
		this(context, message, positiveId, positive, 0);
	}

	public ConfirmDialog(Context context, CharSequence message, int positiveId, DialogInterface.OnClickListener positive, int negativeId) {
		super(context);
		setMessage(message);
		setPositiveButton(positiveId, positive);
		if (negativeId != 0) {
			setNegativeButton(negativeId, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
		}
	}

	public ConfirmDialog withDontShow(CharSequence label, final String key, final DontShowCallback callback) {
		dontShowKey = key;
		dontShowCallback = callback;
		CheckBox box = new CheckBox(getContext());
		box.setText(label);
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				if (checked) {
					PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean(key, true).commit();
					if (dialog != null) {
						dialog.dismiss();
					}
					callback.onDontShow();
				}
			}
		});
		setView(box);
		return this;
	}

	@Override
	public AlertDialog create() {
		dialog = super.create();
		return dialog;
	}

	/**
	 * Returns null, and shows nothing, when the user asked not to see this dialog again.
	 */
	@Override
	public AlertDialog show() {
		if (dontShowKey != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			if (prefs.getBoolean(dontShowKey, false)) {
				dontShowCallback.onDontShow();
				return null;
			}
		}
		return super.show();
	}
}
