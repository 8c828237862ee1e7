/*
 * Applies a finished directory load to the screen on the UI thread, using the fragment state the
 * loader thread left behind. It sets the caption, binds a fresh adapter over the file list, hides
 * the scanning indicator, re-enables reload and reports any error.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.ui.widget.FileListAdapter;

class DirectoryUiUpdater implements Runnable {
	final DirectoryLoaderThread thread;
	final Activity activity;
	
	DirectoryUiUpdater(DirectoryLoaderThread thread, Activity activity) {
		this.thread = thread;
		this.activity = activity;
	}
	
	@Override
	public void run() {
		TextView caption = (TextView) activity.findViewById(R.id.files_caption_device);
		
		if (caption != null) {
			caption.setText(thread.fragment.currentDirName);
		}
		
		thread.fragment.adapter = new FileListAdapter(thread.fragment.host, thread.fragment.files);

		thread.fragment.setListAdapter(thread.fragment.adapter);
		
		// Saved scroll and check state fits only the restored list, so it is reapplied only when
		// nothing was refetched.
		if (!thread.reload && thread.fragment.listState != null) {
			thread.fragment.listView.onRestoreInstanceState(thread.fragment.listState);
		}
		
		thread.fragment.setScanningVisible(false);
		
		if (thread.evernoteFragment != null) {
			thread.evernoteFragment.setReloadEnabled(true);
		}
		
		if (thread.fragment.hasError) {
			thread.fragment.host.showErrorById(thread.fragment.errorResId);
			// Clearing the flag makes each recorded error show only once.
			thread.fragment.hasError = false;
		}
	}

}
