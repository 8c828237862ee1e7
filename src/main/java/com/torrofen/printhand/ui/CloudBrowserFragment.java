/*
 * Folder browser for one cloud account. folderList works as a stack of the folders entered,
 * starting with the root: each completed listing pushes the current folder, and goBack pops it and
 * reloads the folder below. Listings arrive through FileListener callbacks. They are sorted, get a
 * ".." entry when away from the root, and are then handed to the list adapter. The parent
 * fragment's reload control stays disabled while a listing runs.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrofen.cloudapi.CloudFile;
import com.torrofen.cloudapi.callback.ErrorType;
import com.torrofen.cloudapi.callback.FileListener;
import com.torrofen.cloudapi.callback.Status;
import com.torrofen.cloudapi.exception.CloudAuthException;
import com.torrofen.cloudapi.exception.CloudException;
import com.torrofen.printhand.XFile;
import com.torrofen.printhand.util.ListFactory;
import com.dynamixsofthui.printhandhui.R;

import java.util.Collections;
import java.util.Comparator;

public class CloudBrowserFragment extends AbstractCloudFragment {

	/**
	 * Entries with the smaller isFile value come first, and ties are sorted by title, ignoring
	 * case.
	 */
	Comparator<XFile> fileComparator = new Comparator<XFile>() {
		public int compare(XFile file1, XFile file2) {
			int fresult = file1.isFile - file2.isFile;
			return (fresult == 0) ? file1.title.compareToIgnoreCase(file2.title) : fresult;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Seeded with the root. When the fragment is recreated, onActivityCreated replaces this
		// with the saved stack.
		folderList = ListFactory.newArrayList();
		folderList.add(new XFile(cloudService.getRootFolder()));
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (container == null) {
			return null;
		}

		tablet = isTablet();

		View root = inflater.inflate(R.layout.list_explorer, container, false);
		root.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// At the root the key is not consumed, so the host handles back.
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && (!isAtRoot())) {
					return goBack();
				}
				return false;
			}
		});

		return root;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A fresh fragment fetches the listing, while a recreated one shows the restored fileList
		// without calling the service.
		loadFiles(savedInstanceState == null);
	}


	@Override
	public void onResume() {
		super.onResume();
		if (activity == null) {
			activity = (HostActivity) getActivity();
		}
	}


	public boolean isAtRoot() {
		return new XFile(cloudService.getRootFolder()).equals(currentDir);
	}


	@Override
	public boolean goBack() {
		// The ".." entry exists only away from the root, so its presence at index 0 is what allows
		// a step back.
		if (fileList.size() > 0) {
			XFile xFile = fileList.get(0);
			if (xFile.title.equals("..")) {
				// The root is never popped, so the stack always keeps at least one entry. For
				// example, entering folder A from the root makes the stack [root, A]; going back
				// removes A and reloads the root.
				if (folderList.size() > 1) {
					folderList.remove(folderList.size() - 1);
				}
				currentDir = folderList.get(folderList.size() - 1);
				loadFiles(true);
				return true;
			}
		}
		return false;
	}


	@Override
	protected void loadFiles(boolean refresh) {

		CloudStorageFragment parent = (CloudStorageFragment) getTargetFragment();
		if (parent != null)
			parent.setReloadEnabled(false);

		// A refresh of false keeps the current fileList, which is normally the one restored from
		// saved state.
		if (refresh) {
			fileList = ListFactory.newArrayList();
		}

		setListAdapter(null);
		if (isAuthorised()) {
			showProgress(true);
			if (refresh) {
				cloudService.listFiles(currentDir.cloudFile, new FileListener() {
					@Override
					public void onFile(CloudFile file) {
						// Entries are appended as they arrive, and sorting waits for onStatus.
						fileList.add(new XFile(file));
					}

					@Override
					public void onError(ErrorType type, CloudException error) {
						error.printStackTrace();
						activity.showErrorMessage(getResources().getString(R.string.error_cloud_service, cloudService.getAccountName()), error.getMessage());
						if (error instanceof CloudAuthException) {
							cloudService.logout();
							((CloudStorageFragment) getTargetFragment()).logout();
						}
					}

					@Override
					public void onStatus(Status status) {
						Collections.sort(fileList, fileComparator);
						// The ".." entry is added after sorting so that it stays first. Its url is
						// the current folder, but goBack uses the stack, not this url.
						if (!currentDir.equals(new XFile(cloudService.getRootFolder()))) {
							fileList.add(0, new XFile(currentDir.url, "..", 9));
							// The push is skipped when the folder is already on top, so reloading
							// the same folder does not grow the stack.
							if (!folderList.get(folderList.size() - 1).equals(currentDir)) {
								folderList.add(currentDir);
							}
						}
						updateView();
					}
				});
			} else {
				updateView();
			}
		}
	}


	/**
	 * Returns early if the activity is gone, and in that case the reload control is not
	 * re-enabled.
	 */
	private void updateView() {
		CloudStorageFragment parent = (CloudStorageFragment) getTargetFragment();
		Activity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		TextView filesCaptionDevice = (TextView) activity.findViewById(R.id.files_caption_device);
		if (filesCaptionDevice != null) {
			filesCaptionDevice.setText(currentDir.url);
		}
		setListAdapter(new CloudExplorerAdapter(getActivity(), fileList));
		showProgress(false);
		if (parent != null) {
			parent.setReloadEnabled(true);
		}
	}

}
