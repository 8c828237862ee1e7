/*
 * Lists matching files from a remote folder tree that is read as XML documents. onDirectoryChanged
 * sets the caption to "/", binds a DeviceFileAdapter over files and cancels any running
 * loadThread. When reload is true it starts a CancellableThread that fetches each folder with
 * fetchDocument, walks the entries recursively and posts results to messageHandler. Every message
 * carries its sending thread in obj, so while a loadThread is set the handler drops messages from
 * any other thread. DeviceTypeFilter decides which non-folder entries are listed, using the name
 * query and the file extension.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.XFile;
import com.torrofen.printhand.ui.widget.ResultItemView;
import com.torrofen.printhand.util.ListFactory;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DeviceBrowseFragment extends FileBrowserFragment2 {

	protected static class DeviceFileAdapter extends BaseAdapter {

		private Context context;

		private List<XFile> files;

		public DeviceFileAdapter(Context context, List<XFile> files) {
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
			XFile file = files.get(position);
			ResultItemView item;
			// A recycled convertView is assumed to be a ResultItemView and is refilled with the
			// four fields that the constructor would otherwise take.
			if (convertView == null) {
				item = new ResultItemView(context, file.title, file.type, file.info, file.subtitle);
			} else {
				item = (ResultItemView) convertView;
				item.setName(file.title);
				item.setDescription(file.info);
				item.setType(file.type);
				item.setTitle(file.subtitle);
			}
			return item;
		}

	}

	/**
	 * A title matches when the query is empty or appears in the lowercased title, and its
	 * extension, the text after the last dot, then passes the set for type. Type 2 takes the
	 * document extensions, type 1 the image extensions, and any other type takes both. For
	 * example, "Report.PDF" passes under 2 and the default but not under 1, and "README" has no
	 * dot, so every type rejects it.
	 */
	static class DeviceTypeFilter {

		int type;

		String query;

		public DeviceTypeFilter(int type, String query) {
			this.type = type;
			// The query is lowercased once here, so matches only lowercases the title; a null
			// query throws at this call.
			this.query = query.toLowerCase();
		}

		public boolean matches(String title) {
			if (query.length() == 0 || title.toLowerCase().contains(query)) {
				switch (type) {
					case 2:
						int dot = title.lastIndexOf('.');
						if (dot >= 0) {
							String ext = title.substring(dot + 1).toLowerCase();
							if ("pdf".equals(ext) || "doc".equals(ext) || "xls".equals(ext) || "txt".equals(ext) || "ppt".equals (ext) || "docx".equals(ext) ||
						            "xlsx".equals(ext) || "pptx".equals(ext) || "hwp".equals(ext)) {
								return true;
							}
						}
						return false;
					case 1:
						dot = title.lastIndexOf('.');
						if (dot >= 0) {
							String ext = title.substring(dot + 1).toLowerCase();
							if ("jpg".equals(ext) || "png".equals(ext) || "gif".equals(ext) || "bmp".equals(ext) || "jpe".equals(ext) || "jpeg".equals(ext)) {
								return true;
							}
						}
						return false;
					default:
						dot = title.lastIndexOf('.');
						if (dot >= 0) {
							String ext = title.substring(dot + 1).toLowerCase();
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

	private BaseAdapter adapter;

	Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Messages from a scan that another scan has replaced are dropped.
			if (loadThread != null && msg.obj != loadThread) {
				return;
			}
			switch (msg.what) {
				case 0:
					String[] fileInfo = msg.getData().getStringArray("file");
					// The array order is href, name and folder path, as built in parseDirectory;
					// the path is null for every match in a folder except the first.
					files.add(new XFile(fileInfo[0], fileInfo[1], fileInfo[2]));
					adapter.notifyDataSetChanged();
					break;
				case 1:
					adapter.notifyDataSetChanged();
					setScanning(true);
					break;
				case 2:
					adapter.notifyDataSetChanged();
					setScanning(false);
					break;
			}
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		return inflater.inflate(R.layout.list_explorer_search, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		host = (HostActivity) getActivity();
		onDirectoryChanged(savedInstanceState == null);
	}

	@Override
	public void onResume() {
		super.onResume();
		// onActivityCreated may have left host null if no activity was attached yet, so it is
		// looked up again here.
		if (host == null) {
			host = (HostActivity) getActivity();
		}
	}
	
	@Override
	protected void onDirectoryChanged(boolean reload) {
		final Activity activity = getActivity();
		if (activity != null && !activity.isFinishing()) {
			// The caption update is posted to the UI thread, so this method can set it whatever
			// thread calls it.
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					TextView caption = (TextView) activity.findViewById(R.id.files_caption_device);
					if (caption != null) {
						caption.setText("/");
					}
				}
			});
		}
		if (reload) {
			files = ListFactory.newArrayList();
		}
		// When reload is false, the adapter wraps the existing files and no scan is started.
		adapter = new DeviceFileAdapter(activity, files);
		setListAdapter(adapter);
		if (loadThread != null && loadThread.isAlive()) {
			// A cancelled thread stops at its next check of cancelled.
			loadThread.cancel();
			loadThread = null;
		}
		if (reload) {
			loadThread = new CancellableThread() {

				@Override
				public void run() {
					// Passing this as obj lets the handler compare the sender with the current
					// loadThread.
					messageHandler.sendMessage(messageHandler.obtainMessage(1, this));
					final DeviceTypeFilter deviceFilter = new DeviceTypeFilter(filter, textFilter);
					// A level of -1 never reaches 0 as it decreases (-2, -3 and so on), so the
					// depth is unlimited. A start level of n would descend n folders deep.
					parseDirectory(rootDir, "/", deviceFilter, -1);
					messageHandler.sendMessage(messageHandler.obtainMessage(2, this));
				}

				public void parseDirectory(String path, String parentPath, DeviceTypeFilter deviceFilter, int level) {
					try {
						final ArrayList<XFile> folders = ListFactory.newArrayList();
						boolean first = true;
						Document document = fetchDocument(path);
						// Each child of the root element is one entry, and an element named
						// collection or receivedShare is a folder.
						NodeList list = document.getDocumentElement().getChildNodes();
						
						for (int i = 0; i < list.getLength(); i++) {
							Node entry = list.item(i);
							NodeList children = entry.getChildNodes();
							String nodeType = entry.getNodeName();
							boolean isFolder = "collection".equals(nodeType) || "receivedShare".equals(nodeType);
							String name = "", href = "";
							int iconId = -1;
							for (int j = 0; j < children.getLength(); j++) {
								if (cancelled) {
									return;
								}
								Node child = children.item(j);
								// whitespace between the fields of an indented reply is skipped
								if (child.getNodeType() != Node.ELEMENT_NODE) continue;
								nodeType = child.getNodeName();
								// An element with no child node makes getFirstChild() null, and
								// the resulting exception ends this folder through the catch
								// below.
								String value = child.getFirstChild().getNodeValue();
								if ("displayName".equals(nodeType)) {
									name = value;
								} else if ("ref".equals(nodeType) || "sharedFolder".equals(nodeType)) {
									href = value;
								} else if ("iconId".equals(nodeType)) {
									// The stored value is iconId plus one, so any parsed value of
									// 0 or more later adds "?start=2". For example, "0" becomes 1,
									// while an absent iconId leaves -1. A non-numeric value throws
									// and is caught below.
									iconId = Integer.valueOf(value) + 1;
								}
							}
							if (isFolder) {
								// Folder links are made to end in "/contents" before any query, so
								// ".../f/7" becomes ".../f/7/contents".
								if (!href.endsWith("/contents")) {
									href += "/contents";
								}
								if (iconId > 0) {
									href += "?start=2";
								}
								// The url is fetched on recursion and the title becomes the
								// children's parentPath: "/" plus "Scans" plus "/" gives
								// "/Scans/".
								folders.add(new XFile(href, parentPath + name + "/", 0));
							} else if (deviceFilter.matches(name)) {
								Message msg = new Message();
								msg.what = 0;
								msg.obj = this;
								Bundle bundle = new Bundle();
								// only the first match of a folder carries the folder path
								String dirPath = null;
								if (first) {
									dirPath = parentPath;
								}
								first = false;
								bundle.putStringArray("file", new String[] { href, name, dirPath });
								msg.setData(bundle);
								messageHandler.sendMessage(msg);
							}
						}
						// Subfolders are visited only after all of this folder's file matches have
						// been posted, so results arrive folder by folder, depth-first.
						for (XFile folder : folders) {
							if (cancelled) {
								return;
							}
							if (level > -1 && level <= 0) {
								continue;
							}
							parseDirectory(folder.url, folder.title, deviceFilter, level - 1);
						}
					} catch (Exception e) {
						e.printStackTrace();
						CrashReporter.logException(e);
					}
				}

			};
			loadThread.start();
		}
	}

}
