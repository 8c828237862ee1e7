package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.ui.ActivityHelp;

/**
 * Help with an error: what to check, the help pages, or a mail to support that carries the error
 * in English (titleL, messageL) whatever the app's language.
 */
public class TroubleshootingDialog extends DialogFragment {

	public static TroubleshootingDialog newInstance(String title, String message, String titleL, String messageL) {
		TroubleshootingDialog dialog = new TroubleshootingDialog();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		args.putString("title_l", titleL);
		args.putString("message_l", messageL);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.troubleshooting)
				.setMessage(args.getString("title") + ": " + args.getString("message") + "\n\n" + getString(R.string.label_troubleshooting_text))
				.setPositiveButton(R.string.send_feedback, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("plain/text");
						intent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.email) });
						intent.putExtra(Intent.EXTRA_SUBJECT, args.getString("title_l"));
						intent.putExtra(Intent.EXTRA_TEXT, args.getString("message_l"));
						startActivity(Intent.createChooser(intent, getString(R.string.send_feedback)));
					}
				})
				.setNeutralButton(R.string.help, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(getActivity(), ActivityHelp.class);
						intent.putExtra("help_page", "faq");
						startActivity(intent);
					}
				})
				.setNegativeButton(R.string.button_ok, null)
				.create();
	}
}
