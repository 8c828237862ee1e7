/*
 * Hosts one settings detail screen on phones, chosen by the type extra. That extra also serves as
 * the help page key and as the key for the action bar title in
 * FragmentSettingsDashboard.settingTitles. A missing type or a tablet closes the activity before
 * any layout is set.
 */
package com.torrofen.printhand.ui.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.ui.FragmentSettingsDashboard;
import com.torrofen.printhand.ui.HostActivity;
import com.torrofen.printhand.ui.SettingsDetailsFragment;
import com.torrofen.printhand.util.DeviceUtils;

public class ActivitySettingsDetails extends HostActivity {
	
	private String settingsType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		mainScreen = false;
		
		settingsType = getIntent().getStringExtra("type");
		// This is set before the null check, so helpPage is null when the activity is about to
		// finish.
		helpPage = settingsType;
		if (settingsType == null || DeviceUtils.isTablet(this)) {
			finish();
		} else {
			
			setContentView(R.layout.activity_details);
			getMenuHelper().setupActionBar(getString(FragmentSettingsDashboard.settingTitles.get(settingsType)));
			
			if (savedInstanceState == null) {
				Fragment details = SettingsDetailsFragment.newInstance(settingsType, false);
				// A failed commit is logged and the activity stays open with an empty details
				// container.
				try {
					getSupportFragmentManager().beginTransaction().add(R.id.details_content, details).commit();
				} catch (Exception e) {
					CrashReporter.logException(e);
					e.printStackTrace();
				}
			}
		}
		
	}

}
