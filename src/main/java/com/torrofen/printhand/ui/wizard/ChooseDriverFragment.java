/*
 * Lets the user pick how a driver is chosen for the selected printer. Next either calls
 * setupDriver with the generic option or opens a driver browser dialog. With nothing checked, it
 * shows a toast.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintEventHandler;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.DriversBrowserFragment;

public class ChooseDriverFragment extends WizardStepFragment {
	
	protected PrintEventHandler driverInstaller;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_choose_driver);

		stepText.setText("#4.1");

		// Built around uiHandler from the base class and handed to setupDriver as its event
		// handler.
		driverInstaller = new PrintEventHandler(uiHandler);		
		
		final RadioButton useGeneric = (RadioButton) view.findViewById(R.id.use_generic);
		
		final RadioButton selectManually = (RadioButton) view.findViewById(R.id.select_manually);
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (useGeneric.isChecked()) {
					// The fourth argument is false here, while DriverFragment passes true;
					// printer, options and settings come from ActivityPrinter's static fields.
					PrintHand.printServiceManager.setupDriver(ActivityPrinter.selectedPrinter, ActivityPrinter.printOptions, ActivityPrinter.printerSettings, false, driverInstaller);
				} else if (selectManually.isChecked()) {
					DriversBrowserFragment dialog = DriversBrowserFragment.newInstance(true, false, false);
					// Shown as a dialog over the wizard, tagged "dialog"; the step itself stays in
					// place.
					dialog.show(getFragmentManager(), "dialog");
				} else {
					// No option chosen, so the step stays and only a toast is shown.
					Toast.makeText(wizard, R.string.toast_choose, Toast.LENGTH_SHORT).show();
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
}
