/*
 * Hosts the settings screen for the context type passed in the intent's "context_type" extra. On
 * each resume, when the details fragment is an OptionsFragment and a printer is connected, it sets
 * the printer's resolution for the file preview's render size and this context type. It then
 * refreshes the fragment's options, a step that is skipped if the resolution call throws.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.util.ActionBarHelper;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.Printer2;

public class ActivitySettings extends HostActivity  {
	
	@Override
	public void onCreate(Bundle savedInstanceState)  {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		// Null when the extra is absent; the value is passed as it is to setResolutionFor.
		contextType = (ContextType) getIntent().getSerializableExtra("context_type");
		
		ActionBarHelper actionBarHelper = getMenuHelper();
		actionBarHelper.setupActionBar(getString(R.string.settings));
	}
	
	@Override
	public void onResume() {
		super.onResume();

		Fragment optionsFragment = getSupportFragmentManager().findFragmentById(R.id.details);
		// instanceof already fails for null, so any other fragment, or none, leaves the printer
		// untouched.
		if (optionsFragment != null && optionsFragment instanceof OptionsFragment) {
			Printer2 p = PrintHand.printServiceManager.getConnectedPrinter();
			if (p != null) {
				try {
					p.setResolutionFor(ActivityPreviewFiles.renderWidth, 
							ActivityPreviewFiles.renderHeight,
							contextType);
					((OptionsFragment) optionsFragment).refreshOptions();
				} catch (Exception e) {
					CrashReporter.logException(e);
					e.printStackTrace();
				}
			}
		}
	}
}
