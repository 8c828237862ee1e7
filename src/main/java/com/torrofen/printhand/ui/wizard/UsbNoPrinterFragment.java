/*
 * Shows the wizard step reached when no USB printer is listed. On Next it routes the user by the
 * selected radio button, or shows a toast asking for a choice when neither button is selected.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import com.dynamixsofthui.printhandhui.R;

public class UsbNoPrinterFragment extends WizardStepFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_usb_no_printer);
		stepText.setText("#3.6");
		final RadioButton checkUsb = (RadioButton) view.findViewById(R.id.check_usb);
		final RadioButton connectToComputer = (RadioButton) view.findViewById(R.id.connect_to_computer);
		nextButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (checkUsb.isChecked()) {
					navigateBack();
				} else if (connectToComputer.isChecked()) {
					// Popping inclusively discards the "connection" entry and every step added
					// after it, then the connection step is shown again.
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
