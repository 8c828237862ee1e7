package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dynamixsofthui.printhandhui.R;

/**
 * One mail conversation: a Gmail thread ("gmail") or an IMAP/POP message. The intent's extras
 * (account, folder, message or thread id, title, sender, date) become the fragment's arguments.
 */
public class ActivityEmailConversation extends HostActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);
		Bundle extras = getIntent().getExtras();
		if (savedInstanceState == null) {
			String title = extras.getString("title");
			String from = extras.getString("from");
			String date = extras.getString("date");
			Fragment fragment = "gmail".equals(extras.getString("type"))
					? ConversationFragment.newInstance(title, from, date)
					: ConversationFragment2.newInstance(title, from, date);
			fragment.getArguments().putAll(extras);
			getSupportFragmentManager().beginTransaction().add(R.id.details_content, fragment).commit();
		}
		getMenuHelper().setupActionBar(extras.getString("title"));
	}
}
