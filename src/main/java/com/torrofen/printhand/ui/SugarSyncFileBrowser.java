/*
 * Lists folders one level at a time: onDirectoryChanged clears the list and always starts a
 * SugarSyncLoader, which fills files, pushes the directory onto folders and repaints on the UI
 * thread. folders is a breadcrumb stack starting at rootDir, and Back pops it through navigateUp
 * until isAtRoot holds.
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

public class SugarSyncFileBrowser extends FileBrowserFragment2 {
	
	public SugarSyncFileBrowser() {
		folders = ListFactory.newList();
		// Seeds the stack with rootDir so folders is never empty.
		folders.add(new XFile(rootDir, "/", 0));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			// Without a parent container no view is made.
			return null;
		}

		ready = isTablet();

		View view = inflater.inflate(R.layout.list_explorer, null);
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key release counts; at the root false lets the host handle Back.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					if (!isAtRoot()) {
						if (navigateUp()) {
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
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		host = (HostActivity) getActivity();
		// Reloads only on a fresh start; a restored fragment keeps files and is just redrawn.
		onDirectoryChanged(savedInstanceState == null);		
	}

	@Override
	public void onResume() {
		super.onResume();
		if (host == null) {
			host = (HostActivity) getActivity();
		}
	}
	
	public boolean isAtRoot() {
		return rootDir.equals(currentDir);
	}

	@Override
	public boolean navigateUp() {
		// The ".." row is present only below the root, at index 0. The root entry is never popped:
		// [rootDir, A] becomes [rootDir] and currentDir returns to rootDir.
		if (files.size() > 0 && files.get(0).title.equals("..")) {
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
		CloudFilterFragment filterFragment = (CloudFilterFragment) getTargetFragment();
		if (filterFragment != null) {
			filterFragment.setReloadEnabled(false);
		}

		if (reload) {
			files = ListFactory.newList();
		}
		setListAdapter(null);

		setScanning(true);

		// A running load is cancelled; by the check in SugarSyncLoader it returns after its fetch
		// rather than adding to the new files list.
		if (loadThread != null && loadThread.isAlive()) {
			loadThread.cancel();
			loadThread = null;
		}
		loadThread = new SugarSyncLoader(this, reload, filterFragment);
		loadThread.start();
	}

	Comparator<XFile> fileComparator = new Comparator<XFile>() {

		@Override
		public int compare(XFile file0, XFile file1) {
			// A lower isFile value sorts first; ties go by title ignoring case, so "Apple"
			// precedes "banana".
			int order = file0.isFile - file1.isFile;
			if (order == 0) {
				order = file0.title.compareToIgnoreCase(file1.title);
			}
			return order;
		}

	};

}
