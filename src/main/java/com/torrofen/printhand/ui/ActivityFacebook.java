package com.torrofen.printhand.ui;

import android.os.Bundle;

import com.dynamixsofthui.printhandhui.R;

/**
 * The Facebook source: its dashboard (albums, after the Facebook login) in a screen of its own.
 */
public class ActivityFacebook extends HostActivity {

	/** The Facebook source shown in the details pane. */
	public String currentType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);
		currentType = getIntent().getStringExtra("type");
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.details_content, new FragmentDashboardFacebook()).commit();
		}
		getMenuHelper().setupActionBar(getString(R.string.btn_facebook));
	}
}
