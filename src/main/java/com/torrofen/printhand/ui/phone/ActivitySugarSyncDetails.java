/*
 * Hosts one cloud folder view on phones. The link extra goes to CloudFilterFragment and the place
 * extra becomes the action bar title. The host is marked as a files context with its own help page
 * and a home button, and tablets close it at once.
 */
package com.torrofen.printhand.ui.phone;

import android.os.Bundle;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.ui.CloudFilterFragment;
import com.torrofen.printhand.ui.HostActivity;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printservice.ContextType;

public class ActivitySugarSyncDetails extends HostActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DeviceUtils.isTablet(this)) {
			finish();
		} else {
			setContentView(R.layout.activity_sugarsync_details);
			
			helpPage = "sugarsync";
			useHomeButton = true;
			mainScreen = false;
			
			String link = getIntent().getStringExtra("link");
			
			// Skipped on recreation, because the fragment manager restores the fragment it already
			// added.
			if (savedInstanceState == null) {

				CloudFilterFragment fragment = CloudFilterFragment.newInstance(link, false, true);

				getSupportFragmentManager().beginTransaction().add(R.id.details_content, fragment).commit();
			}
			
			contextType = ContextType.FILES;

			getMenuHelper().setupActionBar(getIntent().getStringExtra("place"));
		}

	}

}
