/*
 * Hosts the advanced settings detail screen on phones. The categoryID extra goes to
 * AdvancedDetailsFragment and the categoryName extra becomes the action bar title; on tablets the
 * activity closes at once.
 */
package com.torrofen.printhand.ui.phone;

import android.os.Bundle;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.ui.AdvancedDetailsFragment;
import com.torrofen.printhand.ui.HostActivity;
import com.torrofen.printhand.util.DeviceUtils;

public class ActivitySettingsAdvancedDetails extends HostActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DeviceUtils.isTablet(this)) {
			finish();
		} else {
			setContentView(R.layout.activity_settings_advanced_details);
			
			String categoryID = getIntent().getStringExtra("categoryID");
			String categoryName = getIntent().getStringExtra("categoryName");
			
			// Only a fresh start adds the fragment; after recreation the fragment manager has
			// already restored it, and a second add would duplicate it.
			if (savedInstanceState == null) {

				AdvancedDetailsFragment fragment = AdvancedDetailsFragment.newInstance(categoryID);
				fragment.setArguments(getIntent().getExtras());

				getSupportFragmentManager().beginTransaction().add(R.id.details_content, fragment).commit();
			}
			
			getMenuHelper().setupActionBar(categoryName);
		}

	}

}
