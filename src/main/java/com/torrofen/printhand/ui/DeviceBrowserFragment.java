/*
 * Browses a local storage device chosen elsewhere, taking its root and starting folder from
 * FilesFragment's static selection. Each refresh cancels the previous loader and starts a
 * background thread. The thread lists the current folder through ExtensionFilter, sorts the result
 * and, away from the root, puts a ".." entry first. It then posts the list to the UI thread, where
 * the list is shown only if that thread is still the current loader. Moving up or into a folder
 * writes the new path back to FilesFragment.selectedPath.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrofen.printhand.XFile;
import com.torrofen.printhand.util.ActivityUtil;
import com.torrofen.printhand.util.ListFactory;
import com.dynamixsofthui.printhandhui.R;

import java.io.File;
import java.io.FileFilter;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DeviceBrowserFragment extends FileBrowserFragment {

	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (container == null) {
			return null;
		}
		
		View root = inflater.inflate(R.layout.list_explorer, container, false);
		root.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// At the device root the key is not consumed, so the host handles back.
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && (!isAtRoot())) {
					return goUp();
				}
				return false;
			}
		});

		// Without a selected device there is nothing to browse, so the host activity is closed and
		// no view is returned.
		if (FilesFragment.selectedDevice == null) {
			getActivity().finish();
			return null;
		} else {
			rootPath = FilesFragment.selectedDevice.getPath();
			currentPath = FilesFragment.selectedPath;
		}
		
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The listing is always reloaded here, including after recreation, because this class
		// saves no file list.
		refresh();
	}
	
	public boolean isAtRoot() {
		// Uses a plain string comparison, so a path that differs only by a trailing slash does not
		// count as the root.
		return rootPath.equals(currentPath);
	}
	
	public boolean goUp() {
		if (fileList.size() > 0) {
			XFile xFile = fileList.get(0);
			if (xFile.title.equals("..")) {
				// The url of the ".." entry is the parent folder path, so moving up works the same
				// way as opening that folder.
				File file = new File(xFile.url);
				if (file.isDirectory()) {
					if (file.canRead()) {
		        		currentPath = xFile.url;
		        		FilesFragment.selectedPath = currentPath;
		        		refresh();
		        		return true;
		        	}
				}
			}
		}
		return false;
	}
	
	@Override
	protected void refresh() {
		
		// The adapter is dropped and a new list is made before the loader starts, and rows appear
		// only when the loader posts them.
		fileList = ListFactory.newArrayList();
		
		setListAdapter(null);
    	
		showProgress(true);

		Activity activity = getActivity();
		if (activity != null && !activity.isFinishing()) {
			TextView filesCaptionDevice = (TextView) activity.findViewById(R.id.files_caption_device);
			if (filesCaptionDevice != null) {
				filesCaptionDevice.setText(FilesFragment.selectedDevice.name + " " + currentPath);
			}
		}
		
		// Cancelling only sets a flag, so the old thread stops at its next check. Its result is
		// also blocked by the loader check on the UI thread.
		if (loader != null && loader.isAlive()) {
        	loader.cancel();
        	loader = null;
        }
        
		loader = new LoaderThread() {
			@Override
			public void run() {
        		File parentDir = new File(currentPath);
        		// The filters are read from fields when the thread runs, so a change made before
        		// then applies to this listing.
        		FileFilter filter = new ExtensionFilter(filterType, filterText);
        		File[] files = new File(currentPath).listFiles(filter);
        		final List<XFile> list = ListFactory.newArrayList();
        		final Object self = this;
        		// listFiles gives null when the path is not a readable directory. The loader then
        		// treats it as an empty folder.
        		if (files == null) {
					files = new File[0];
				}
        		for (File file : files) {
        			if (file.isDirectory()) {
        				// Folders get type 0, and files get type 1 with their size and a formatted
        				// modified date. These types decide how clicks and adapter enabling treat
        				// each row.
        				list.add(new XFile(file.getPath(), file.getName(), 0));
        			} else {
        				list.add(new XFile(file.getPath(), file.getName(), 1, file.length(), ActivityUtil.formatDate(file.lastModified(), getActivity())));
        			}
        			// Checked for each entry, so a cancelled listing of a large folder stops
        			// early.
        			if (cancelled) {
        				return;
        			}
        		}
        		Collections.sort(list, fileComparator);
        		if (!currentPath.equals(rootPath)) {
        			// getParent gives the folder above: for example, listing "/sdcard/Docs" puts a
        			// ".." entry that points at "/sdcard".
        			list.add(0, new XFile(parentDir.getParent(), "..", 9));
        		}
        		if (cancelled) {
    				return;
    			}
        		Activity activity = getActivity();
        		if (activity == null || activity.isFinishing()) {
        			return;
        		}
        		activity.runOnUiThread(new Runnable() {
        			@Override
					public void run() {
        				// A newer refresh has replaced this loader, so its result is dropped
        				// rather than mixed with the newer listing.
        				if (loader != self) {
        					return;
        				}
        				fileList.addAll(list);
        				ExplorerAdapter adapter = new ExplorerAdapter(getActivity(), fileList);
		        		setListAdapter(adapter);
		        		showProgress(false);
        			}
        		});
        	}
        };
        loader.start();
    	
	}
	
	/**
	 * Applied by File.listFiles while the loader thread runs.
	 */
	static class ExtensionFilter implements FileFilter {
		
		int filterType;
		String nameFilter;
		
		public ExtensionFilter(int filterType, String nameFilter) {
			this.filterType = filterType;
			this.nameFilter = nameFilter;
		}

		/**
         * Accept files that satisfy criteria and read permissions granted.
         * @param file file to check
         * @return true - file displayed, false - file not displayed
         */
        public boolean accept(File file) {
        	boolean result = false;
        	if (file.isDirectory()) {
        		result = file.canRead();
        	} else {
        		// The name filter is a case-sensitive substring match, and an empty filter accepts
        		// every name.
        		if (file.canRead() && (nameFilter.length() == 0 || file.getName().contains(nameFilter))) {
    				if (filterType == 1) {
    					String name = file.getName();
    					// The extension is the text after the last dot, in lower case. For
    					// example, "Photo.JPG" passes type 1 as "jpg", while a name without a dot
    					// fails types 1 and 2.
    					int i = name.lastIndexOf('.');
    					if (i >= 0) {
    						String extension = name.substring(i + 1).toLowerCase();
    						// Holds the same lists as IMAGE_EXTENSIONS and DOCUMENT_EXTENSIONS in
    						// FileBrowserFragment, but written out separately, so a change to one
    						// list does not reach the other.
    						result = ("jpg".equals(extension) || "png".equals(extension) || "gif".equals(extension) || "bmp".equals(extension) || "jpe".equals(extension) || "jpeg".equals(extension));
    					}
    				} else if (filterType == 2) {
    					String name = file.getName();
    					int i = name.lastIndexOf('.');
    					if (i >= 0) {
    						String extension = name.substring(i + 1).toLowerCase();
    						result = ("pdf".equals(extension) || "doc".equals(extension) || "xls".equals(extension) || "txt".equals(extension) || "ppt".equals(extension) || "docx".equals(extension) || "xlsx".equals(extension) || "pptx".equals(extension) || "hwp".equals(extension));
    					}
    				} else {
    					// Any other filter type accepts every readable file that passes the name
    					// filter.
    					result = true;
    				}
    			}
        	}
        	return result;
        }
    }
	
	Comparator<XFile> fileComparator = new Comparator<XFile>() {

        public int compare(XFile file1, XFile file2) {
            int fresult = file1.isFile - file2.isFile;
            return (fresult == 0) ? file1.title.compareToIgnoreCase(file2.title) : fresult;
        }

    };
	
}
