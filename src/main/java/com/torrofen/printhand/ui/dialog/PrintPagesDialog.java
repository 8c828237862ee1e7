/*
 * Shows print options in an AlertDialog: which pages to print (all, the preview's selection, or a
 * typed range), an odd/even spinner, a copy count and reverse order. newInstance packs three
 * arguments: whether pages are selected, whether ranges are allowed, and a page allowance;
 * onCreateDialog reads them before wiring the views. updateRangeState then enables or disables the
 * page choices. On OK the current values go to the host PrintPreviewActivity's printWithOptions;
 * Cancel only closes the dialog.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.PrintPreviewActivity;
import com.dynamixsofthui.printhandhui.R;

public class PrintPagesDialog extends DialogFragment {
	
	private RadioButton printAllRadio;
	private RadioButton printSelectedRadio;
	private RadioButton printRangeRadio;
	private Spinner oddEvenSpinner;
	private EditText pageRangeEdit, copiesEdit;
	private CheckBox reverseOrderCheck;
	private boolean printRangeEnabled;
	private int pagesAllowed;
	private View pagesView;
	private boolean somePagesSelected;
	
	public static PrintPagesDialog newInstance(boolean somePagesSelected, boolean printRangeEnabled, int pagesAllowed) {
		PrintPagesDialog f = new PrintPagesDialog();
		Bundle args = new Bundle();
		args.putBoolean("some_pages_selected", somePagesSelected);
		args.putBoolean("print_range_enabled", printRangeEnabled);
		args.putInt("pages_allowed", pagesAllowed);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		pagesView = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_pages, null);
		
		somePagesSelected = getArguments().getBoolean("some_pages_selected");
		printRangeEnabled = getArguments().getBoolean("print_range_enabled");
		pagesAllowed = getArguments().getInt("pages_allowed");
		
		// A zero or negative allowance leaves the allowance label as the layout defines it.
		if (pagesAllowed > 0) {
			TextView pagesAllowedText = (TextView) pagesView.findViewById(R.id.pages_allowed);
			pagesAllowedText.setVisibility(View.VISIBLE);
			pagesAllowedText.setText(getString(R.string.label_pages_allowed, pagesAllowed));
		}
		
		copiesEdit = (EditText) pagesView.findViewById(R.id.print_copies);
		// With no key listener and TYPE_NULL input, the copies field cannot be typed into. The
		// plus and minus buttons are its only writers here.
		copiesEdit.setKeyListener(null);
		copiesEdit.setInputType(InputType.TYPE_NULL);
		pagesView.findViewById(R.id.print_copies_plus).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The count is clamped to 1..10: plus on 10 writes 10 again. parseInt throws if
				// the text is not an integer.
				int copies = Integer.parseInt(copiesEdit.getText().toString());
				if (copies < 10) {
					copies++;	
				}
				copiesEdit.setText(String.valueOf(copies));
			}
		});
		pagesView.findViewById(R.id.print_copies_minus).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int copies = Integer.parseInt(copiesEdit.getText().toString());
				if (copies > 1) {
					copies--;	
				}
				copiesEdit.setText(String.valueOf(copies));
			}
		});
		
		pageRangeEdit = (EditText) pagesView.findViewById(R.id.print_pages);
		// Any key event in the range field checks the range radio. Returning false lets the field
		// still handle the key.
		pageRangeEdit.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				((RadioButton) pagesView.findViewById(R.id.print_range)).setChecked(true);
				return false;
			}
		});
		pageRangeEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((RadioButton) pagesView.findViewById(R.id.print_range)).setChecked(true);
			}
		});
		
		printAllRadio = (RadioButton) pagesView.findViewById(R.id.print_all);
		printSelectedRadio = (RadioButton) pagesView.findViewById(R.id.print_selected);
		printRangeRadio = (RadioButton) pagesView.findViewById(R.id.print_range);
		oddEvenSpinner = (Spinner) pagesView.findViewById(R.id.print_odd_even);
		
		// The OK handler passes on the spinner's selected position, not its text.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				getActivity(), R.array.print_odd_even, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		oddEvenSpinner.setAdapter(adapter);
		
		reverseOrderCheck = (CheckBox) pagesView.findViewById(R.id.reverse_order);
		
		Dialog d = new AlertDialog.Builder(getActivity())
			.setTitle(getResources().getString(R.string.label_print_options))
			.setView(pagesView)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The host must be a PrintPreviewActivity. A null activity, once the fragment
					// is detached, skips printing.
					PrintPreviewActivity activity = (PrintPreviewActivity) getActivity();
					try {
						// Parse failures and anything that printWithOptions throws are logged and
						// swallowed, and the AlertDialog still closes after the button.
						int copies = Integer.parseInt(copiesEdit.getText().toString());
						boolean reverse = reverseOrderCheck.isChecked();
						if (activity != null) {
							// page mode: 0 = all pages, 1 = selected pages, 2 = page range
							if (printAllRadio.isChecked()) {
								activity.printWithOptions(0, null, oddEvenSpinner.getSelectedItemPosition(), copies, reverse);
							} else if (printSelectedRadio.isChecked()) {
								activity.printWithOptions(1, null, oddEvenSpinner.getSelectedItemPosition(), copies, reverse);
							} else {
								// Range mode passes the raw field text on without checking it
								// here.
								activity.printWithOptions(2, pageRangeEdit.getText().toString(), oddEvenSpinner.getSelectedItemPosition(), copies, reverse);
							}
						}
					} catch (Exception e) {
						CrashReporter.logException(e);
						e.printStackTrace();
					}
				}
			}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			}).create();
		
		d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Checking the range radio focuses the range field. Unchecking it moves focus to the root
		// view and hides the keyboard, and a failure there is reported, not thrown.
		printRangeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					pageRangeEdit.requestFocus();
					pageRangeEdit.requestFocusFromTouch();
				} else {
					pagesView.requestFocus();
					try {
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm != null) {
							imm.hideSoftInputFromWindow(pagesView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}
					} catch (Exception e) {
						e.printStackTrace();
						PrintHand.errorReporter.reportException(e);
					}
				}
			}
		});

		updateRangeState(somePagesSelected, printRangeEnabled);
		

		return d;
	}


	/**
	 * With no selection, the selected radio is disabled, and all pages is checked if the selected
	 * radio was checked. With a selection, a disabled selected radio is re-enabled and checked. A
	 * checked range radio with empty text also falls back to all pages. Disabling the range
	 * controls does not by itself change which radio is checked.
	 */
	private void updateRangeState(boolean somePagesSelected, boolean printRangeEnabled) {
		this.somePagesSelected = somePagesSelected;
		if (!somePagesSelected) {
			printSelectedRadio.setEnabled(false);
			if (printSelectedRadio.isChecked()) {
				printAllRadio.setChecked(true);
			}
		} else if (!printSelectedRadio.isEnabled()) {
			printSelectedRadio.setEnabled(true);
			printSelectedRadio.setChecked(true);
		}
		if (printRangeRadio.isChecked() && "".equals(pageRangeEdit.getText().toString())) {
			printAllRadio.setChecked(true);
		}
		printRangeRadio.setEnabled(printRangeEnabled);
		pageRangeEdit.setEnabled(printRangeEnabled);
		pageRangeEdit.setFocusable(printRangeEnabled);
		pageRangeEdit.setFocusableInTouchMode(printRangeEnabled);
	}
	
}
