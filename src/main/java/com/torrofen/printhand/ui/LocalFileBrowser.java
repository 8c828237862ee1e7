/*
 * Lists a folder tree one level at a time: onDirectoryChanged clears the list and starts a
 * LocalFileLoader, which fills files, pushes the directory onto folders and repaints on the UI
 * thread. folders is a breadcrumb stack whose first entry is the root, and Back pops it through
 * shouldGoUp until currentDir is "root" again.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.XFile;
import com.torrofen.printhand.util.ListFactory;

import java.util.Comparator;

public class LocalFileBrowser extends GoogleDriveBrowserFragment {

	HostActivity hostActivity;
	boolean loadFailed = false;

	/**
	 * Seeds the stack with the root entry, so folders is never empty and its last element can
	 * always be read.
	 */
	public LocalFileBrowser() {
		folders = ListFactory.newList();
		folders.add(new XFile("root", "/", 0));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.list_explorer, null);
		view.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key release is handled; at the root false is returned so the host
				// handles Back itself.
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
					if (!isAtRoot()) {
						if (shouldGoUp()) {
							return true;
						} else {
							return false;
						}
					}
				}
				return false;
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
		hostActivity = (HostActivity) getActivity();
		// A fresh start (no saved state) loads the listing; after a restore the existing files
		// list is kept and only redrawn.
		onDirectoryChanged(savedState == null);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (hostActivity == null) {
			hostActivity = (HostActivity) getActivity();
		}
	}

	public boolean isAtRoot() {
		return "root".equals(currentDir);
	}

	@Override
	public boolean shouldGoUp() {
		// The ".." row exists only below the root, at index 0. The root entry is never popped:
		// folders [/, Docs] becomes [/] and currentDir returns to its url, "root".
		if ((files.size() > 0) && ((files.get(0)).title.equals(".."))) {
			if (folders.size() > 1) {
				folders.remove(folders.size() - 1);
			}
			currentDirName = folders.get(folders.size() - 1).title;
			currentDir = folders.get(folders.size() - 1).url;

			onDirectoryChanged(true);
			return true;
		}
		return false;
	}

	@Override
	protected void onDirectoryChanged(boolean reload) {
		CloudStorageFragment2 filter = (CloudStorageFragment2) getTargetFragment();

		if (filter != null) {
			filter.setReloadEnabled(false);
		}
		if (reload) {
			files = ListFactory.newList();
		}
		setListAdapter(null);

		if (downloadThread != null && downloadThread.isAlive()) {
			downloadThread.cancel();
			downloadThread = null;
		}

		// Without accessToken no loader starts and scanning is not shown.
		if (accessToken != null) {
			showScanning(true);

			downloadThread = new LocalFileLoader(this, reload, filter);
			downloadThread.start();
		}

	}

	Comparator<XFile> fileComparator = new Comparator<XFile>() {

		@Override
		public int compare(XFile file0, XFile file1) {
			// Lower isFile values sort first (0 against 1 gives -1); equal ones compare titles
			// ignoring case, so "B" and "b" tie.
			int order = file0.isFile - file1.isFile;
			if (order == 0) {
				order = file0.title.compareToIgnoreCase(file1.title);
			}
			return order;
		}

	};

}
