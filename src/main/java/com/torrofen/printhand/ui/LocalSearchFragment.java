/*
 * Searches the local file system under rootPath for files that pass FilenameTypeFilter, showing
 * matches as they are found. refresh always starts over: it creates a new fileList and
 * SearchResultAdapter, cancels any running loader and starts a LoaderThread. The loader walks
 * directories recursively and posts each match to messageHandler, which appends it to fileList.
 * Messages with what 1 and what 2 turn the progress display on and off. FilenameTypeFilter is also
 * used by the cloud search, which passes a null directory.
 */
package com.torrofen.printhand.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.XFile;
import com.torrofen.printhand.ui.widget.ResultItemView;
import com.torrofen.printhand.util.ListFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class LocalSearchFragment extends FileBrowserFragment {

	private BaseAdapter adapter;

	Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					String[] fileInfo = msg.getData().getStringArray("file");
					fileList.add(new XFile(fileInfo[0], fileInfo[1], fileInfo[2]));
					adapter.notifyDataSetChanged();
					break;
				case 1:
					adapter.notifyDataSetChanged();
					showProgress(true);
					break;
				case 2:
					adapter.notifyDataSetChanged();
					showProgress(false);
					break;
			}
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		View layout = inflater.inflate(R.layout.list_explorer_search, null);
		// rootPath comes from the selected device here and must be set before onActivityCreated
		// calls refresh.
		rootPath = FilesFragment.selectedDevice.getPath();
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		refresh();
	}

	@Override
	protected void refresh() {
		fileList = ListFactory.newArrayList();
		adapter = new SearchResultAdapter(getActivity(), fileList);
		setListAdapter(adapter);
		if (loader != null && loader.isAlive()) {
			loader.cancel();
			loader = null;
		}
		loader = new LoaderThread() {

			@Override
			public void run() {
				messageHandler.sendEmptyMessage(1);
				FilenameFilter filter = new FilenameTypeFilter(filterType, filterText);
				scanDirectory(new File(rootPath), filter, -1);
				// The end message is sent only after a walk that was not cancelled.
				if (!cancelled) {
					messageHandler.sendEmptyMessage(2);
				}
			}

			public void scanDirectory(File dir, FilenameFilter filter, int level) {
				// listFiles returns null when dir is not a readable directory, and then nothing
				// under it is scanned.
				File[] files = dir.listFiles();
				if (files != null) {
					ArrayList<File> subDirs = ListFactory.newArrayList();
					boolean first = true;
					for (File file : files) {
						if (cancelled) {
							return;
						}
						if (file.isDirectory()) {
							// Directories are collected and scanned only after every file in this
							// directory has been checked.
							subDirs.add(file);
						} else {
							String filename = file.getName();
							if (filter.accept(dir, filename)) {
								Message msg = new Message();
								msg.what = 0;
								Bundle bundle = new Bundle();
								// only the first match of a directory carries the directory path
								String dirPath = null;
								if (first) {
									dirPath = dir.getPath();
								}
								first = false;
								// The array order is path, name and directory path, which is the
								// order handleMessage passes to XFile.
								bundle.putStringArray("file", new String[] { file.getPath(), filename, dirPath });
								msg.setData(bundle);
								messageHandler.sendMessage(msg);
							}
						}
					}
					for (File subDir : subDirs) {
						if (cancelled) {
							return;
						}
						// The depth rule matches the device scan: -1 means no limit, and a
						// positive start level stops recursion once it reaches 0.
						if (level > -1 && level <= 0) {
							continue;
						}
						scanDirectory(subDir, filter, level - 1);
					}
				}
			}

		};
		loader.start();

	}

	protected static class SearchResultAdapter extends BaseAdapter {

		private Context context;

		private List<XFile> files;

		public SearchResultAdapter(Context context, List<XFile> files) {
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
			// Rows whose XFile type is 1 cannot be selected.
			return !(files.get(position).type == 1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			XFile f = files.get(position);
			ResultItemView item;
			if (convertView == null) {
				item = new ResultItemView(context, f.title, f.type, f.info, f.subtitle);
			} else {
				item = (ResultItemView) convertView;
				item.setName(f.title);
				item.setDescription(f.info);
				item.setType(f.type);
				item.setTitle(f.subtitle);
			}
			return item;
		}

	}

	/**
	 * The dir argument is ignored, so only the name decides. With an empty query, "photo.JPEG"
	 * passes type 1 as "jpeg" and fails type 2. With the query "pho", "Photo.jpg" matches because
	 * both strings are lowercased.
	 */
	static class FilenameTypeFilter implements FilenameFilter {

		int type;

		String query;

		public FilenameTypeFilter(int type, String query) {
			this.type = type;
			this.query = query.toLowerCase();
		}

		@Override
		public boolean accept(File dir, String name) {
			if (query.length() == 0 || name.toLowerCase().contains(query)) {
				switch (type) {
					case 2:
						// Only the text after the last dot counts, so "notes.tar.pdf" is treated
						// as a pdf file.
						int dot = name.lastIndexOf('.');
						if (dot >= 0) {
							String ext = name.substring(dot + 1).toLowerCase();
							if ("pdf".equals(ext) || "doc".equals(ext) || "xls".equals(ext) || "txt".equals(ext) || "ppt".equals (ext) || "docx".equals(ext) ||
						            "xlsx".equals(ext) || "pptx".equals(ext) || "hwp".equals(ext)) {
								return true;
							}
						}
						return false;
					case 1:
						dot = name.lastIndexOf('.');
						if (dot >= 0) {
							String ext = name.substring(dot + 1).toLowerCase();
							if ("jpg".equals(ext) || "png".equals(ext) || "gif".equals(ext) || "bmp".equals(ext) || "jpe".equals(ext) || "jpeg".equals(ext)) {
								return true;
							}
						}
						return false;
					default:
						dot = name.lastIndexOf('.');
						if (dot >= 0) {
							String ext = name.substring(dot + 1).toLowerCase();
							if (("jpg".equals(ext) || "png".equals(ext) || "gif".equals(ext) || "bmp".equals(ext) || "jpe".equals(ext) || "jpeg".equals(ext) ||
									"pdf".equals(ext) || "doc".equals(ext) || "xls".equals(ext) || "txt".equals(ext) || "ppt".equals (ext) || "docx".equals(ext) ||
						            "xlsx".equals(ext) || "pptx".equals(ext) || "hwp".equals(ext))) {
								return true;
							}
						}
						return false;
				}
			}
			return false;
		}

	}

}
