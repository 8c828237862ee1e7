/*
 * Confirms driver setup for the selected printer and starts it with setupDriver when Next is
 * pressed. The stored step value can set a flag on uiHandler first.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintEventHandler;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.ActivityPrinter;

public class DriverFragment extends WizardStepFragment {

	protected PrintEventHandler driverInstaller;
	
	TextView driverText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_driver);

		stepText.setText("#4.2");

		// The flag goes on uiHandler before driverInstaller is built from it, so the installer
		// holds a handler with the flag already set.
		if ("NO_DRIVER_SELECTION".equals(getValue())) {
			uiHandler.noDriverSelection = true;
		}
		driverInstaller = new PrintEventHandler(uiHandler);
		
		driverText = (TextView) view.findViewById(R.id.wizard_text);
		// With no selected printer, an empty title is used, so the format string still gets its
		// argument.
		String printer = ActivityPrinter.selectedPrinter == null ? "" : ActivityPrinter.selectedPrinter.getTitle();
		driverText.setText(String.format(getResources().getString(R.string.wizard_text_driver), printer));
		
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unlike ChooseDriverFragment, true is passed as the fourth argument.
				PrintHand.printServiceManager.setupDriver(ActivityPrinter.selectedPrinter, ActivityPrinter.printOptions, ActivityPrinter.printerSettings, true, driverInstaller);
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
}
