/*
 * Asks which computer the cabled printer is attached to and routes to the wifi step or the smb
 * step. Each option is shown only if PrinterTypeAvailability allows its printing type. The option
 * labels are rendered with bold markup.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.services.PrinterTypeAvailability;
import com.torrofen.printhand.util.ActivityUtil;

public class ComputerFragment extends WizardStepFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_computer);
		stepText.setText("#2.3");

		final RadioButton mac = (RadioButton) view.findViewById(R.id.mac);
		final RadioButton linux = (RadioButton) view.findViewById(R.id.linux);
		final RadioButton windows = (RadioButton) view.findViewById(R.id.windows);

		// Mac and Linux depend on wifi printing and Windows on SMB. A hidden button cannot be
		// checked, so its branch in onClick is never reached from the screen.
		mac.setVisibility(PrinterTypeAvailability.isWifiPrintingAllowed()? View.VISIBLE : View.GONE);
		windows.setVisibility(PrinterTypeAvailability.isSmbAllowed()? View.VISIBLE : View.GONE);
		linux.setVisibility(PrinterTypeAvailability.isWifiPrintingAllowed()? View.VISIBLE : View.GONE);

		applyBoldMarkup(mac);
		applyBoldMarkup(linux);
		applyBoldMarkup(windows);

		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Mac and Linux share the wifi step; only Windows leads to smb.
				if (mac.isChecked() || linux.isChecked()) {
					wizard.showStep("wifi");
				} else if (windows.isChecked()) {
					wizard.showStep("smb");
				} else {
					// With none checked, a computer-specific toast is shown and the step stays.
					Toast.makeText(wizard, R.string.toast_choose_computer, Toast.LENGTH_SHORT).show();
				}
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				navigateBack();
			}
		});
		return view;
	}

	/**
	 * Passes the label and the "[b]" token to ActivityUtil.setSpanBetweenTokens with a bold
	 * StyleSpan. The result is set as SPANNABLE so the span stays on the text.
	 */
	private void applyBoldMarkup(RadioButton rb) {
		CharSequence boldText = ActivityUtil.setSpanBetweenTokens(rb.getText(), "[b]", new StyleSpan(android.graphics.Typeface.BOLD));
		rb.setText(boldText, TextView.BufferType.SPANNABLE);
	}
}
