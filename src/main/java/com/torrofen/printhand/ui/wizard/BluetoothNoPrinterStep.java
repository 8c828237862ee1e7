/*
 * Wizard step shown when no bluetooth printer is found. The next button acts on the checked radio
 * button: one choice goes back to retry bluetooth, the other restarts from the connection step,
 * and with nothing checked it asks the user to choose.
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

public class BluetoothNoPrinterStep extends WizardStepFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_bluetooth_no_printer);
        stepText.setText("#3.2");

        final RadioButton checkBluetooth = (RadioButton) view.findViewById(R.id.check_bluetooth);
        final RadioButton connectToComputer = (RadioButton) view.findViewById(R.id.connect_to_computer);

        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (checkBluetooth.isChecked()) {
                    // Pops only this step, which puts the bluetooth step back on top.
                    navigateBack();
                } else if (connectToComputer.isChecked()) {
                    // pop back to and including the "connection" step
                    getFragmentManager().popBackStack("connection", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    // The old connection step was popped along with everything above it, so it is
                    // pushed again fresh and appears only once on the stack.
                    wizard.showStep("connection");
                } else {
                    Toast.makeText(wizard, R.string.toast_choose, Toast.LENGTH_SHORT).show();
                }

            }
        });

        return view;
    }
}
