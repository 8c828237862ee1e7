/*
 * Loads the file list in the background and hands the result to the UI thread. When reload is true
 * and isLoggedIn returns true, it refills the fragment's shared list through loadEntries and
 * stores any failure in the fragment's error fields. It then posts DirectoryUiUpdater, which reads
 * those fields.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.XFile;

class DirectoryLoaderThread extends FileListFragment.CancellableThread {
	
	final FileListFragment fragment;
	final boolean reload;
	final EvernoteFragment evernoteFragment;

	DirectoryLoaderThread(FileListFragment fragment, boolean reload, EvernoteFragment evernoteFragment) {
		// CancellableThread is an inner class of FileListFragment, so its constructor must be
		// bound to an enclosing fragment instance.
		fragment.super();
		this.fragment = fragment;
		this.reload = reload;
		this.evernoteFragment = evernoteFragment;
	}

	@Override
	public void run() {
		
		if (reload && fragment.isLoggedIn()) {
			try {
				fragment.loadEntries(fragment.currentDir);
				
			} catch (Exception e) {
				CrashReporter.logException(e);
				e.printStackTrace();
				
				fragment.hasError = true;
				fragment.errorResId = R.string.error_evernote;
			}
			
			// A cancelled load leaves the newer load's list and screen alone.
			if (cancelled) {
				return;
			}
			
			// Below the root, a '..' entry of type 9 goes first; clicking it returns to the root.
			if (!"root".equals(fragment.currentDir)) {
				fragment.files.add(0, new XFile(fragment.currentDir, "..", 9));
				
			}
		}
		
		// With reload false nothing is fetched, and only the UI is rebuilt from the restored list.
		// The update is skipped if the activity is gone or finishing.
		Activity activity = fragment.getActivity();
		
		if (activity != null && !activity.isFinishing()) {
			activity.runOnUiThread(new DirectoryUiUpdater(this, activity));
		}
	}
}
