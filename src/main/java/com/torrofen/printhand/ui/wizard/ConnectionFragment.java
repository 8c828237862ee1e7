/*
 * First wizard step: asks how the printer is connected and maps the checked option to the next
 * step's key. Options are hidden when PrinterTypeAvailability disallows their printing type. Back
 * finishes the wizard instead of navigating.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.services.PrinterTypeAvailability;

public class ConnectionFragment extends WizardStepFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_connection);
		stepText.setText("#1");

		final RadioButton wifi = (RadioButton) view.findViewById(R.id.wifi);

		final RadioButton bluetooth = (RadioButton) view.findViewById(R.id.bluetooth);

		final RadioButton withCable = (RadioButton) view.findViewById(R.id.with_cable);
		final RadioButton printServer = (RadioButton) view.findViewById(R.id.print_server);

		final RadioButton viaUsb = (RadioButton) view.findViewById(R.id.via_usb);

		final RadioButton somewhereElse = (RadioButton) view.findViewById(R.id.somewhere_else);

		// With cable is shown if either wifi printing or SMB is allowed, the same conditions that
		// show at least one option in ComputerFragment, the step it leads to. Somewhere else needs
		// cloud or business printing.
		wifi.setVisibility(PrinterTypeAvailability.isWifiPrintingAllowed()? View.VISIBLE : View.GONE);
		bluetooth.setVisibility(PrinterTypeAvailability.isBluetoothAllowed()? View.VISIBLE : View.GONE);
		withCable.setVisibility((PrinterTypeAvailability.isWifiPrintingAllowed() || PrinterTypeAvailability.isSmbAllowed())? View.VISIBLE : View.GONE);
		printServer.setVisibility(PrinterTypeAvailability.isWifiPrintingAllowed()? View.VISIBLE : View.GONE);
		viaUsb.setVisibility(PrinterTypeAvailability.isUsbAllowed()? View.VISIBLE : View.GONE);
		somewhereElse.setVisibility((PrinterTypeAvailability.isCloudPrintAllowed() || PrinterTypeAvailability.isBusinessAllowed())? View.VISIBLE : View.GONE);
		
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in this order, so if more than one option reports checked, the
				// earliest branch wins. Wi-Fi and print server both lead to the wifi step.
				if (wifi.isChecked() || printServer.isChecked()) {
					wizard.showStep("wifi");
				} else if (bluetooth.isChecked()) {
					wizard.showStep("bluetooth");
				} else if (withCable.isChecked()) {
					wizard.showStep("computer");
				} else if (viaUsb.isChecked()) {
					wizard.showStep("usb");
				} else if (somewhereElse.isChecked()) {
					// Somewhere else leads to the step keyed "remote".
					wizard.showStep("remote");
				} else {
					Toast.makeText(wizard, R.string.toast_choose_connection_capabilities, Toast.LENGTH_SHORT).show();
				}
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// As the first step there is nothing to go back to, so back closes the wizard
				// activity.
				wizard.finish();
			}
		});
		
		// A stored value of "WIFI" preselects the Wi-Fi option when the view is built.
		if ("WIFI".equals(getValue())) {
			wifi.setChecked(true);
		}

		return view;
	}
}
