/*
 * Last wizard step: shows the selected printer's title and, on Next, finishes the wizard with
 * result code 1.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.ui.ActivityPrinter;

public class FinishFragment extends WizardStepFragment {

	TextView wizardText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_finish);
		
		stepText.setText("#5");
		
		wizardText = (TextView) view.findViewById(R.id.wizard_text);
		
		// A null selected printer gives an empty title rather than failing in the format call.
		String printer = ActivityPrinter.selectedPrinter == null ? "" : ActivityPrinter.selectedPrinter.getTitle();
		wizardText.setText(String.format(getResources().getString(R.string.wizard_text_finish), printer));
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The result must be set before finish() so it reaches the activity that started
				// the wizard; 1 is the code this step reports.
				wizard.setResult(1);
				wizard.finish();
			}
		});
		
		return view;
	}

}
