package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.util.ActivityUtil;

/**
 * About the app: its name (premium or not), version and build, and the support address.
 */
public class ActivityAbout extends HostActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);
		TextView text = new TextView(this);
		text.setPadding(20, 20, 20, 20);
		text.setText(getString(PrintHand.isPremium() ? R.string.app_name_premium : R.string.app_name) + "\n"
				+ getString(R.string.app_version, ActivityUtil.getVersionName(this)) + ", build " + ActivityUtil.getBuildNumber(this) + "\n\n"
				+ getString(R.string.label_slogan, getString(R.string.app_name)).replace("[b]", "") + "\n\n"
				+ getString(R.string.email));
		Linkify.addLinks(text, Linkify.EMAIL_ADDRESSES);
		((ViewGroup) findViewById(R.id.details_content)).addView(text);
		getMenuHelper().setupActionBar(getString(R.string.about));
	}
}
