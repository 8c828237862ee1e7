package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dynamixsofthui.printhandhui.R;

public class WifiSmbNoPrinterFragment extends WizardStepFragment {

	protected boolean smbNoPrinter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_wifi_smb_no_printer);
		// Any type other than exactly "smb_no_printer" gets the Wi-Fi label and texts.
		smbNoPrinter = "smb_no_printer".equals(getType());
		stepText.setText(smbNoPrinter ? "#3.4" : "#3.1");
		TextView wizardTitle = (TextView) view.findViewById(R.id.wizard_step_title);
		wizardTitle.setText(smbNoPrinter ? R.string.wizard_title_smb_no_printer : R.string.wizard_title_wifi_no_printer);
		TextView wizardText = (TextView) view.findViewById(R.id.wizard_text);
		wizardText.setText(smbNoPrinter ? R.string.wizard_text_smb_no_printer : R.string.wizard_text_wifi_no_printer);

		final RadioButton checkWifi = (RadioButton) view.findViewById(R.id.check_wifi);
		if (smbNoPrinter) checkWifi.setTag(R.string.button_try_again);
		final RadioButton connectToComputer = (RadioButton) view.findViewById(R.id.connect_to_computer);
		nextButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (checkWifi.isChecked()) {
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
