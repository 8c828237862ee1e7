/*
 * A wizard step with two radio choices, shown after the cloud route. The first choice returns to
 * the previous step. The second unwinds the back stack through the "connection" entry and shows
 * that step again. With neither checked, it shows a toast.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import com.dynamixsofthui.printhandhui.R;

public class GcloudNoPrinterPage extends WizardStepFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_gcloud_no_printer);
		
		stepText.setText("#3.5");
		
		final RadioButton gcloudRadio = (RadioButton) view.findViewById(R.id.check_gcloud);
		final RadioButton anotherRadio = (RadioButton) view.findViewById(R.id.another_printing);
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (gcloudRadio.isChecked()) {
					navigateBack();
				} else if (anotherRadio.isChecked()) {
					// POP_BACK_STACK_INCLUSIVE pops every entry down to and including the one
					// named "connection", so showStep opens that step again after the unwound
					// stack instead of on top of it.
					getFragmentManager().popBackStack("connection", FragmentManager.POP_BACK_STACK_INCLUSIVE);
					wizard.showStep("connection");
				} else {
					Toast.makeText(wizard, R.string.toast_choose, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		return view;
	}
}
