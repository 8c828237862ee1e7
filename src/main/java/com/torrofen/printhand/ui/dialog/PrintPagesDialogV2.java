/*
 * Print-options dialog that lets the user pick all pages, the preview's selected pages or a typed
 * range, plus an odd/even mode, a copy count and reverse order. On OK it turns the mode into a
 * page string and calls print on the host ActivityPreviewV2's document. That call passes the
 * spinner position, the copies, a fixed true argument and the reverse flag. newInstance stores
 * three arguments; onCreateDialog reads them, wires the stepper, the range field, the spinner and
 * the radios, then calls updateRangeState. Only the selection flag is kept in a field.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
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
import com.torrofen.printhand.ui.ActivityPreviewV2;
import com.dynamixsofthui.printhandhui.R;

public class PrintPagesDialogV2 extends DialogFragment {
	
	private RadioButton printAllRadio;
	private RadioButton printSelectedRadio;
	private RadioButton printRangeRadio;
	private Spinner oddEvenSpinner;
	private EditText pageRangeEdit, copiesEdit;
	private CheckBox reverseOrderCheck;
	private boolean someSelected;
	private View pagesView;

	/**
	 * printRangeEnabled is stored under print_range_enabled and read back as whether range printing
	 * is allowed.
	 */
	public static PrintPagesDialogV2 newInstance(boolean someSelected, boolean printRangeEnabled, int pagesAllowed) {
		PrintPagesDialogV2 f = new PrintPagesDialogV2();
		Bundle args = new Bundle();
		args.putBoolean("some_pages_selected", someSelected);
		args.putBoolean("print_range_enabled", printRangeEnabled);
		args.putInt("pages_allowed", pagesAllowed);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		pagesView = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_pages, null);
		
		someSelected = getArguments().getBoolean("some_pages_selected");
		boolean printRangeEnabled = getArguments().getBoolean("print_range_enabled");
		int pagesAllowed = getArguments().getInt("pages_allowed");
		
		// A zero or negative allowance leaves the allowance label as the layout defines it.
		if (pagesAllowed > 0) {
			TextView pagesAllowedText = (TextView) pagesView.findViewById(R.id.pages_allowed);
			pagesAllowedText.setVisibility(View.VISIBLE);
			pagesAllowedText.setText(getString(R.string.label_pages_allowed, pagesAllowed));
		}
		
		copiesEdit = (EditText) pagesView.findViewById(R.id.print_copies);
		// No key listener plus TYPE_NULL means only the plus and minus buttons change the copy
		// count.
		copiesEdit.setKeyListener(null);
		copiesEdit.setInputType(InputType.TYPE_NULL);
		pagesView.findViewById(R.id.print_copies_plus).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Plus stops at 10 and minus stops at 1, rewriting the same value at the limit.
				// parseInt throws if the text is not an integer.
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
		// Typing or tapping in the range field checks the range radio. Returning false lets the
		// key still reach the field.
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
					// The host must be an ActivityPreviewV2. A detached fragment's null activity
					// skips printing.
					ActivityPreviewV2 activity = (ActivityPreviewV2) getActivity();
					try {
						int copies = Integer.parseInt(copiesEdit.getText().toString());
						boolean reverse = reverseOrderCheck.isChecked();
						if (activity != null) {
							if (printAllRadio.isChecked()) {
								// All pages becomes "1" for a one-page document and "1-N"
								// otherwise. For 12 pages that is "1-12".
								String pages = activity.getDocument().getPageCount() == 1 ? "1" : "1-" + activity.getDocument().getPageCount();
								activity.getDocument().print(pages, oddEvenSpinner.getSelectedItemPosition(), copies, true, reverse);
							} else if (printSelectedRadio.isChecked()) {
								// Keys are zero-based page indexes in ascending order, and false
								// entries are skipped. Each kept index is written one-based and
								// comma separated, so {0:true, 2:false, 4:true} gives "1,5". An
								// empty or all-false array gives an empty string.
								SparseBooleanArray selected = activity.getSelectedPages();
								StringBuilder pages = new StringBuilder();
								for (int i=0; i<selected.size(); i++) {
									int pageIndex = selected.keyAt(i);
									if (selected.valueAt(i)) {
										if (pages.length() > 0) {
											pages.append(',');
										}
										pages.append(pageIndex + 1);
									}
								}
								activity.getDocument().print(pages.toString(), oddEvenSpinner.getSelectedItemPosition(), copies, true, reverse);
							} else {
								// The typed range goes to print unchanged.
								activity.getDocument().print(pageRangeEdit.getText().toString(), oddEvenSpinner.getSelectedItemPosition(), copies, true, reverse);
							}
						}
					} catch (Exception e) {
						// Parse and print failures are logged and swallowed, and the AlertDialog
						// still closes after the button.
						CrashReporter.logException(e);
						e.printStackTrace();
					}
				}
			}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			}).create();
		
		// getWindow() can return null, so it is checked before the keyboard is set to stay hidden
		// at first display.
		Window window = d.getWindow();
		if (window != null) {
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}

		// Checking the range radio focuses the range field. Unchecking it moves focus to the root
		// view and hides the keyboard, and failures are reported instead of thrown.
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

		updateRangeState(someSelected, printRangeEnabled);
		

		return d;
	}


	/**
	 * rangeAllowed is the print_range_enabled argument. With no selection, the selected radio is
	 * disabled, and all pages is checked if it held the check. With a selection, a disabled
	 * selected radio is re-enabled and checked. A checked range with empty text falls back to all
	 * pages. The last four calls only enable or disable the range controls and leave the checked
	 * radio alone.
	 */
	private void updateRangeState(boolean someSelected, boolean rangeAllowed) {
		this.someSelected = someSelected;
		if (!someSelected) {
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
		printRangeRadio.setEnabled(rangeAllowed);
		pageRangeEdit.setEnabled(rangeAllowed);
		pageRangeEdit.setFocusable(rangeAllowed);
		pageRangeEdit.setFocusableInTouchMode(rangeAllowed);
	}
	
}
