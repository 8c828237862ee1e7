package com.torrofen.printhand.ui;

import android.os.Bundle;

import com.dynamixsofthui.printhandhui.R;

/**
 * One Evernote note, shown as a web page with its attachments.
 */
public class ActivityEvernoteBrowse extends HostActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);
		String name = getIntent().getStringExtra("evernote_name");
		if (savedInstanceState == null) {
			EvernoteContentFragment fragment = EvernoteContentFragment.newInstance(getIntent().getStringExtra("type"),
					name, getIntent().getStringExtra("evernote_content"));
			getSupportFragmentManager().beginTransaction().add(R.id.details_content, fragment).commit();
		}
		getMenuHelper().setupActionBar(name);
	}
}
