/*
 * A wizard step choosing between two remote routes, cloud and business, each visible only when
 * PrinterTypeAvailability allows it. Next opens "google_cloud_acc" or "business" for the checked
 * choice, or shows a toast when neither is checked. Back returns to the previous step.
 */
package com.torrofen.printhand.ui.wizard;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.printhand.services.PrinterTypeAvailability;
import com.torrofen.printhand.util.ActivityUtil;
import com.dynamixsofthui.printhandhui.R;

public class RemotePage extends WizardStepFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_remote);
		
		stepText.setText("#2.5");
		
		final RadioButton  googleCloudRadio = (RadioButton) view.findViewById(R.id.google_cloud);
		final RadioButton businessRadio = (RadioButton) view.findViewById(R.id.business);
		googleCloudRadio.setVisibility(PrinterTypeAvailability.isCloudPrintAllowed()?View.VISIBLE:View.GONE);
		businessRadio.setVisibility(PrinterTypeAvailability.isBusinessAllowed()?View.VISIBLE:View.GONE);
		
		// Both labels are styled whether or not they are visible, so the bold text is in place for
		// whichever choice shows.
		styleLabel(googleCloudRadio);
		styleLabel(businessRadio);
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A radio with visibility GONE cannot be tapped, so a disallowed route is not
				// reached through its radio.
				if (googleCloudRadio.isChecked()) {
					wizard.showStep("google_cloud_acc");
				} else if (businessRadio.isChecked()) {
					wizard.showStep("business");
				} else {
					Toast.makeText(wizard, R.string.toast_choose_remote, Toast.LENGTH_SHORT).show();
				}
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				navigateBack();
			}
		});
		
		return view;
	}
	
	/**
	 * Replaces the label with a spannable copy in which ActivityUtil.setSpanBetweenTokens applies
	 * bold to the text between [b] markers.
	 */
	private void styleLabel(RadioButton radioButton) {
		radioButton.setText(ActivityUtil.setSpanBetweenTokens(radioButton.getText(), "[b]", new StyleSpan(Typeface.BOLD)), TextView.BufferType.SPANNABLE);
	}
}
