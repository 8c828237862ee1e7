/*
 * Builds one themed list row for a cloud service: an icon, a name, and a sign-in or logout button
 * with a progress wheel beside it. The button holds the signed-in state as a Boolean tag under
 * cloud_auth_id, and the constructor and setAuthorised keep that tag in step with the button
 * label. The row copies its own plain tag onto the button, so one shared click listener can tell
 * rows apart. setScanning and setButtonEnabled block the button while work is running.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;

public class CloudAuthRow extends LinearLayout {

	ImageView icon;
	TextView name;

	Button authButton;
	ProgressBar progressWheel;

	public CloudAuthRow(Context context, int iconRes, int nameRes, boolean authorised) {
		super(context);

		((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_cloud_auth, this);
		this.setBackgroundDrawable(getResources().getDrawable(PrintHand.isBlackTheme ? R.drawable.dashboard_button_bg_dark : R.drawable.dashboard_button_bg));
		this.setMinimumHeight((int) getResources().getDimension(R.dimen.large_list_item_height));

		this.icon = (ImageView) findViewById(R.id.cloud_icon);
		this.icon.setImageDrawable(context.getResources().getDrawable(iconRes));

		this.name = (TextView) findViewById(R.id.cloud_name);
		this.name.setText(nameRes);

		this.authButton = (Button) findViewById(R.id.button_auth);
		// The Boolean tag lets the click listener read whether this press means sign in or log
		// out, without parsing the label.
		this.authButton.setTag(R.id.cloud_auth_id, authorised);
		this.authButton.setText(authorised ? R.string.button_logout : R.string.label_sign_in);

		this.progressWheel = (ProgressBar)findViewById(R.id.progress_wheel);

	}

	@Override
	public void setTag(Object tag) {
		super.setTag(tag);
		// The listener set through setOnAuthClickListener receives the button, not the row, so it
		// finds the row's tag here.
		this.authButton.setTag(tag);
	}

	public void setName(String name) {
		this.name.setText(name);
	}

	public void setAuthorised(boolean authorised) {
		this.authButton.setTag(R.id.cloud_auth_id, authorised);
		this.authButton.setText(authorised ? R.string.button_logout : R.string.label_sign_in);
	}

	public void setOnAuthClickListener(OnClickListener listener) {
		authButton.setOnClickListener(listener);
	}

	public void setScanning(boolean scanning) {
		// INVISIBLE rather than GONE keeps the wheel's space, so the row does not shift as
		// scanning starts and stops.
		progressWheel.setVisibility(scanning ? View.VISIBLE : View.INVISIBLE);
		authButton.setEnabled(!scanning);
	}

	public void setButtonEnabled(boolean enabled) {
		authButton.setEnabled(enabled);
	}

}
