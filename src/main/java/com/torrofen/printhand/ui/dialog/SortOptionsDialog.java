package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.ui.ContactsFragment;

/**
 * The contacts list's display options: only contacts with phone numbers, the sort order and the
 * order of the name parts. An order of -1 means the device can't change it, and its choice is not
 * shown. OK hands the choice to the contacts fragment (fragmentId).
 */
public class SortOptionsDialog extends DialogFragment {

	public static SortOptionsDialog newInstance(int fragmentId, boolean withPhones, int sortOrder, int displayOrder) {
		SortOptionsDialog dialog = new SortOptionsDialog();
		Bundle args = new Bundle();
		args.putInt("fragment_id", fragmentId);
		args.putBoolean("with_phones", withPhones);
		args.putInt("sort_order", sortOrder);
		args.putInt("display_order", displayOrder);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(20, 10, 20, 10);

		final CheckBox withPhones = new CheckBox(getActivity());
		withPhones.setText(R.string.label_contacts_with_phones);
		withPhones.setChecked(args.getBoolean("with_phones"));
		layout.addView(withPhones);

		final RadioGroup sort = addChoice(layout, R.string.label_sort_by, R.string.label_first_name, R.string.label_last_name, args.getInt("sort_order"));
		final RadioGroup display = addChoice(layout, R.string.label_view_names_as, R.string.label_first_name_first, R.string.label_last_name_first, args.getInt("display_order"));

		return new AlertDialog.Builder(getActivity())
				.setView(layout)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ContactsFragment contacts = (ContactsFragment) getActivity().getSupportFragmentManager().findFragmentById(args.getInt("fragment_id"));
						if (contacts != null) {
							contacts.updateSortOrder(withPhones.isChecked(), chosen(sort, args.getInt("sort_order")), chosen(display, args.getInt("display_order")));
						}
					}
				})
				.setNegativeButton(R.string.button_cancel, null)
				.create();
	}

	private RadioGroup addChoice(LinearLayout layout, int title, int first, int second, int value) {
		RadioGroup group = new RadioGroup(getActivity());
		if (value < 0) {
			return group;
		}
		TextView label = new TextView(getActivity());
		label.setText(title);
		layout.addView(label);
		for (int text : new int[] { first, second }) {
			RadioButton button = new RadioButton(getActivity());
			button.setText(text);
			group.addView(button);
		}
		((RadioButton) group.getChildAt(value)).setChecked(true);
		layout.addView(group);
		return group;
	}

	private static int chosen(RadioGroup group, int unchanged) {
		if (unchanged < 0) {
			return unchanged;
		}
		return group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
	}
}
