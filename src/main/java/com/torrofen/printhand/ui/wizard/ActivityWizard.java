/*
 * Hosts the printer setup wizard. Each step is a WizardStepFragment placed in one fragment holder,
 * and every step is pushed onto the back stack under its type name. The back key pops one step at
 * a time, and it closes the wizard when only the first step remains.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.ui.HostActivity;

public class ActivityWizard extends HostActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_wizard);

        // When the activity is recreated, the fragment manager restores the steps already on the
        // back stack, so steps are only added on a fresh start.
        if (savedInstanceState == null) {

            // Quick discovery opens the connection step with value "WIFI" and then the wifi step
            // on top of it, so going back from wifi leads to connection.
            if(getIntent().getBooleanExtra("QuickDiscover", false)) {
                replaceStep("connection", "WIFI");
                showStep("wifi");
            } else {
                showStep("connection");
            }
		}

        getMenuHelper().setupActionBar(getResources().getString(R.string.label_printer_setup_wizard));
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With a single entry left, popping would leave the holder empty, so the activity
			// finishes instead.
			if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
				finish();
			} else {
				getSupportFragmentManager().popBackStack();
			}
		} else {
			handled = false;
		}
		return handled;
	}

	public void showStep(String type) {
		replaceStep(type, null);
	}

	public void replaceStep(String type, String value) {
		if (isFinishing())
			return;
		// Once a cloud print refresh token is stored, the account step is skipped in favour of the
		// cloud printer step.
		if ("google_cloud_acc".equals(type) && PreferenceManager.getDefaultSharedPreferences(this).getString("cloudprint_refresh_token", null) != null) {
			type = "google_cloud";
		}
		WizardStepFragment fragment = WizardStepFragment.createStep(type, value);
		android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.fragment_holder, fragment);
		transaction.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// Steps are popped back by this name, e.g. popBackStack("connection", ...) in
		// BluetoothNoPrinterStep, so the name is the type after any swap.
		transaction.addToBackStack(type);
		transaction.commit();
	}

}
