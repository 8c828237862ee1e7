package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.ui.FilesFragment;

/**
 * Picks the file filter of the files source (fragment fragmentId) on the named device; the
 * current filter is ticked.
 */
public class FilterDialog extends DialogFragment {

	public static FilterDialog newInstance(int fragmentId, String deviceName, int filterIndex) {
		FilterDialog dialog = new FilterDialog();
		Bundle args = new Bundle();
		args.putInt("fragment_id", fragmentId);
		args.putString("device", deviceName);
		args.putInt("filter_index", filterIndex);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		return new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.label_choose_filter) + " (" + args.getString("device") + ")")
				.setSingleChoiceItems(getResources().getStringArray(R.array.file_filters), args.getInt("filter_index"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								FilesFragment files = (FilesFragment) getActivity().getSupportFragmentManager().findFragmentById(args.getInt("fragment_id"));
								if (files != null) {
									files.applySelection(null, null, which, null);
								}
								dismiss();
							}
						})
				.create();
	}
}
