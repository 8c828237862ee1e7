/*
 * Lists one device directory in a ListFragment, reading it on a background thread and posting an
 * adapter back to the UI thread. onActivityCreated starts at PrintHand.getScanPath(), and tapping
 * a readable directory moves currentPath there and reloads. Each loadFiles call replaces the
 * shared files list, cancels any running ListingThread and starts a new one. That thread fills the
 * list through FileTypeFilter, puts directories before files and adds a ".." entry unless the
 * folder is rootPath. The files field is shared with the UI thread, and the posted runnable
 * installs an adapter only while files still holds that thread's own list, so results from a
 * superseded load are dropped.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.XFile;
import com.torrofen.printhand.ui.widget.ExplorerRow;
import com.torrofen.printhand.util.ListFactory;
import com.torrofen.printhand.util.ActivityUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileBrowserFragment3 extends ListFragment {

	/**
	 * Volatile because loadFiles replaces and cancels it while an older thread may still be
	 * running.
	 */
	public volatile ListingThread loadThread;
	protected ArrayList<XFile> files;
	
	/**
	 * Copied from FilesFragment's static fields when the fragment is constructed, so later changes
	 * to those statics do not reach this instance.
	 */
	protected int filterType = FilesFragment.filterIndex;
	protected String filterText = FilesFragment.filterText;
	protected String currentPath = "/";
	protected String rootPath = "/";
	
	Comparator<XFile> comparator = new Comparator<XFile>() {
		@Override
		public int compare(XFile file1, XFile file2) {
			return compareFiles(file1, file2);
		}
		
		public int compareFiles(XFile file1, XFile file2) {
			// loadFiles gives directories isFile 0 and files isFile 1, so a directory against a
			// file yields -1 and directories sort first; within each group titles compare
			// case-insensitively, so "apple" sorts before "Banana".
			int result = file1.isFile - file2.isFile;
			if (result == 0) {
				result = file1.title.compareToIgnoreCase(file2.title);
			}
			return result;
		}
	};
	
	@Override
	public void onListItemClick(android.widget.ListView l, View v, int position, long id) {
		// The position indexes files directly, which works because the adapter is built from that
		// same list; row 0 is ".." when the folder is not rootPath, and its url is the parent
		// path.
		XFile descriptor = this.files.get(position);
		File file = new File(descriptor.url);
		// Plain files and unreadable directories do not navigate, but the click is still passed to
		// super.
		if (file.isDirectory() && file.canRead()) {
			this.currentPath = descriptor.url;
			FilesFragment.selectedPath = currentPath;
			this.loadFiles();
		}
		super.onListItemClick(l, v, position, id);
	}
	
	public String getCurrentPath() {
		return this.currentPath;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// currentPath must be set before loadFiles so that the first listing starts at the scan
		// path.
		currentPath = PrintHand.getScanPath();
		super.onActivityCreated(savedInstanceState);

		loadFiles();
	}
	
	/**
	 * Readable directories always pass so the user can keep navigating. Readable files must
	 * contain nameFilter, and type 1 or 2 further limits them by extension.
	 */
	static class FileTypeFilter implements FileFilter {
		int type;
		String nameFilter;
		
		public FileTypeFilter(int type, String nameFilter) {
			this.type = type;
			this.nameFilter = nameFilter;
		}
		
		@Override
		public boolean accept(File file) {
			boolean allowed = false;
			if (file.isDirectory()) {
				allowed = file.canRead();
			} else {
				// The name test is case-sensitive, and an empty nameFilter matches every name.
				if (file.canRead() && 
						(nameFilter.length() == 0 || file.getName().contains(nameFilter))) {
					
					if (type == 1) { // images only
						String name = file.getName();
						// Only the text after the last dot counts, lowercased: "photo.JPG" gives
						// "jpg" and passes, while "README" has no dot and is rejected under types
						// 1 and 2.
						int index = name.lastIndexOf('.');
						if (index >= 0) {
							String ext = name.substring(index + 1).toLowerCase();
							allowed = 
									"jpg".equals(ext) ||
									"png".equals(ext) ||
									"gif".equals(ext) ||
									"bmp".equals(ext) ||
									"jpe".equals(ext) ||
									"jpeg".equals(ext);
						}
					} else if (type == 2) { // documents
						String name = file.getName();
						int index = name.lastIndexOf('.');
						if (index >= 0) {
							String ext = name.substring(index + 1).toLowerCase();
							allowed = 
									"pdf".equals(ext) ||
									"doc".equals(ext) ||
									"xls".equals(ext) ||
									"txt".equals(ext) ||
									"ppt".equals(ext) ||
									"docx".equals(ext) ||
									"xlsx".equals(ext) ||
									"pptx".equals(ext) ||
									"hwp".equals(ext);
						}
					} else {
						// Any type other than 1 or 2 accepts every readable file that passed the
						// name test.
						allowed = true;
					}
				}
			}
			return allowed;
		}
	}
	
	protected void loadFiles() {
		final ArrayList<XFile> list = ListFactory.createList();
		// The new list is published before the thread starts, so a thread from an earlier call
		// sees files != its list and discards its result.
		files = list;
		// Clears the visible rows while the new listing loads.
		setListAdapter(null);
		Activity activity = getActivity();
		if (activity != null && !activity.isFinishing()) {
			TextView textView = (TextView) activity.findViewById(R.id.files_caption_device);
			if (textView != null) {
				textView.setText(FilesFragment.selectedDevice.name + " " + this.currentPath);	
			}
		}
		
		// Cancelling only sets a flag that the old thread checks between entries, so that thread
		// may still run for a short time afterwards.
		if (loadThread != null && loadThread.isAlive()) {
			loadThread.cancel();
			loadThread = null;
		}
		loadThread = new ListingThread() {
			@Override
			public void run() {
				File directory = new File(currentPath);
				File[] fileList = new File(currentPath).listFiles(new FileTypeFilter(filterType, filterText));
				// listFiles returns null when the path is not a readable directory or on I/O
				// error; then the folder is shown empty.
				if (fileList == null) {
					fileList = new File[0];
				}
				for (File file : fileList) {
					if (file.isDirectory()) {
						// Type 0 marks a directory and type 1 a file; the comparator and the
						// adapter's isEnabled both depend on these values.
						list.add(new XFile(file.getPath(), file.getName(), 0));
					} else {
						list.add(new XFile(file.getPath(), file.getName(), 1, file.length(), ActivityUtil.formatDate(file.lastModified(), getActivity())));
					}
					// The flag is checked after each entry so that a superseded load stops early.
					if (cancelled) {
						return;
					}
				}
				Collections.sort(list, comparator);
				// entry that leads to the parent folder
				if (!currentPath.equals(rootPath)) list.add(0, new XFile(directory.getParent(), "..", 9));
				if (cancelled) {
					return;
				}
				Activity activity = getActivity();
				if (activity != null && !activity.isFinishing()) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Runs on the UI thread, where a newer loadFiles call may already have
							// replaced files.
							if (files != list) {
								return;
							}
							FileListAdapter adapter = new FileListAdapter(getActivity(), list);
							setListAdapter(adapter);
						}
					});
				}
			}
		};
		loadThread.start();
	}
	
	/**
	 * Shows XFile rows as ExplorerRow views and reuses a recycled row by resetting its name,
	 * description and type.
	 */
	public static class FileListAdapter extends BaseAdapter {

		private Context context;
		private List<XFile> files;
		
		public FileListAdapter(Context context, List<XFile> files) {
			this.context = context;
			this.files = files;
		}
		
		@Override
		public int getCount() {
			return files.size();
		}

		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public boolean isEnabled(int position) {
			XFile file = files.get(position);
			// Rows of type 1 (plain files) are disabled, so only directories and the ".." entry
			// respond to clicks.
			return file.type != 1;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			XFile file = files.get(position);
			ExplorerRow explorerRow;
			
			if (convertView == null) {
				explorerRow = new ExplorerRow(context, file.title, file.type, file.info);
			} else {
				explorerRow = (ExplorerRow) convertView;
				explorerRow.setName(file.title);
				explorerRow.setDescription(file.info);
				explorerRow.setType(file.type);
			}
			
			return explorerRow;
		}
	}
	
	protected class ListingThread extends Thread {
		/**
		 * Volatile so that the worker thread sees a cancel() made on the UI thread.
		 */
		protected volatile boolean cancelled; 
		
		public void cancel() {
			cancelled = true;
		}
	}
}
