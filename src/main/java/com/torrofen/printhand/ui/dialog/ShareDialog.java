package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.dynamixsofthui.printhandhui.R;

/**
 * "Tell others": the message that recommends the app, which Share hands to the apps that send
 * text (mail, messages, ...).
 */
public class ShareDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String text = getString(R.string.label_share_text, getString(R.string.app_name), getActivity().getPackageName());
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.label_tell_others)
				.setMessage(text)
				.setPositiveButton(R.string.button_share, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
						intent.putExtra(Intent.EXTRA_TEXT, text);
						startActivity(Intent.createChooser(intent, getString(R.string.label_tell_others)));
					}
				})
				.setNegativeButton(R.string.button_cancel, null)
				.create();
	}
}
