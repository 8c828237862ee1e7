/*
 * Lets the user choose a folder in an embedded file browser and stores it as the scan path. Cancel
 * closes the activity; OK saves the browser's current path with PrintHand.setScanPath and closes
 * only if that folder is writable, otherwise it shows a toast and stays open.
 */
package com.torrofen.printhand.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.FileBrowserFragment3;
import com.torrofen.printhand.ui.HostActivity;

import java.io.File;

public class FileDialogActivity extends HostActivity implements View.OnClickListener {

	FileBrowserFragment3 explorer = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.file_dialog_activity);
		explorer = new FileBrowserFragment3();
		FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
		tr.add(R.id.files_view, explorer, "fragment_explorer");
		// commitAllowingStateLoss lets the add go through even after state has been saved.
		tr.commitAllowingStateLoss();
		
		findViewById(R.id.button_ok).setOnClickListener(this);
		findViewById(R.id.button_cancel).setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_cancel:
				finish();
				break;
			case R.id.button_ok:
				// canWrite is false for a missing folder too, so such paths are also refused.
				File file = new File(explorer.getCurrentPath());
				if (file.canWrite()) {
					PrintHand.setScanPath(explorer.getCurrentPath());
					finish();
				} else {
					String appName = getResources().getString(R.string.app_name);
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.label_cannot_write_folder, appName), Toast.LENGTH_LONG).show();
				}
				break;
		}
	}
	
}
