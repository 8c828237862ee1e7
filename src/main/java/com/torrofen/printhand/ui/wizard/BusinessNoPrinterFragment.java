package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import com.dynamixsofthui.printhandhui.R;

public class BusinessNoPrinterFragment extends WizardStepFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_business_no_printer);
		stepText.setText("#3.7");
		
		final RadioButton checkBusiness = (RadioButton) view.findViewById(R.id.check_business);
		
		final RadioButton anotherPrinting = (RadioButton) view.findViewById(R.id.another_printing);
		
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Choosing business goes back to the list. Choosing another printing pops the
				// stack back to and including "connection" before going to that step. With neither
				// checked, a toast is shown and the step stays.
				if (checkBusiness.isChecked()) {
					navigateBack();
				} else if (anotherPrinting.isChecked()) {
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
