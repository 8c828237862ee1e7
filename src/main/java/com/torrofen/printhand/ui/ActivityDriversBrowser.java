package com.torrofen.printhand.ui;

import android.os.Bundle;

import com.dynamixsofthui.printhandhui.R;

/**
 * The driver browser in a screen of its own (phones; large screens show it as a dialog). The
 * "is_service" extra marks a printer picked in Android's print dialog.
 */
public class ActivityDriversBrowser extends HostActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);
		if (savedInstanceState == null) {
			DriversBrowserFragment fragment = DriversBrowserFragment.newInstance(false, getIntent().getBooleanExtra("is_service", false), false);
			getSupportFragmentManager().beginTransaction().add(R.id.details_content, fragment).commit();
		}
		getMenuHelper().setupActionBar(getString(R.string.label_driver));
	}
}
