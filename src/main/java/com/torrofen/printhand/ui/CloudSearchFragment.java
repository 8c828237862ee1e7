/*
 * Searches a cloud folder tree breadth-first for files whose names pass a
 * LocalSearchFragment.FilenameTypeFilter, and appends each match to fileList as it arrives.
 * loadFiles sets the caption, binds an adapter over fileList and starts scanFolder only when the
 * account is authorised. scanFolder lists one folder at a time with a single shared listener.
 * Subfolders reported by onFile are queued, and each OK status polls the next one, so progress
 * stays shown until the queue is empty or a non-OK status arrives.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.cloudapi.CloudFile;
import com.torrofen.cloudapi.callback.ErrorType;
import com.torrofen.cloudapi.callback.FileListener;
import com.torrofen.cloudapi.callback.Status;
import com.torrofen.cloudapi.exception.CloudAuthException;
import com.torrofen.cloudapi.exception.CloudException;
import com.torrofen.printhand.XFile;
import com.torrofen.printhand.util.ListFactory;

import java.util.LinkedList;
import java.util.Queue;

public class CloudSearchFragment extends AbstractCloudFragment {

	private BaseAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		return inflater.inflate(R.layout.list_explorer_search, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadFiles(savedInstanceState == null);
	}

	@Override
	protected void loadFiles(boolean reset) {
		CloudFile folder = currentDir.cloudFile;
        Activity hostActivity = getActivity();
        if(hostActivity != null && !hostActivity.isFinishing()) {
            TextView caption = (TextView) hostActivity.findViewById(R.id.files_caption_device);
            if (caption != null) {
            	String path = folder.getPath();
            	// The caption keeps the path up to and including the last '/', so "/Docs/Work"
            	// shows "/Docs/". A path with no '/' gives lastIndexOf -1, substring(0, 0), and so
            	// an empty caption.
            	caption.setText(path.substring(0, path.lastIndexOf('/') + 1));
            }
        }
        if (reset) {
            	fileList = ListFactory.newArrayList();
        }
        // The adapter is rebuilt on every call. When reset is false it wraps the existing
        // fileList, so earlier matches are shown again and new ones are added after them.
        adapter = new CloudExplorerAdapter(hostActivity, fileList);
		setListAdapter(adapter);
		adapter.notifyDataSetChanged();
				if (isAuthorised()) {
					scanFolder(folder, new LocalSearchFragment.FilenameTypeFilter(filterType, textFilter));
				}
	}

	public void scanFolder(CloudFile folder, final LocalSearchFragment.FilenameTypeFilter folderFilter) {
		showProgress(true);
		// The queue holds folders still to be listed; because one listener serves every listing,
		// this queue and pathSet carry over between folders.
		final Queue<CloudFile> folders = new LinkedList<CloudFile>();
		FileListener fileListener = new FileListener() {

			boolean pathSet = false;

			@Override
			public void onFile(CloudFile cloudFile) {
				if (cloudFile.isFile()) {
					// The filter never reads its dir argument, so null is passed.
					if(folderFilter.accept(null, cloudFile.getName())) {
						XFile item = new XFile(cloudFile);
						// only the first match of a folder carries the folder path
						if (!pathSet) {
							String path = cloudFile.getPath();
			            	item.subtitle = path.substring(0, path.lastIndexOf('/') + 1);
			            	pathSet = true;
						}
						CloudSearchFragment.this.fileList.add(item);
						adapter.notifyDataSetChanged();
					}
				} else {
					// Non-file entries are only queued here and listed after the current folder
					// reports OK, which makes the walk breadth-first.
					folders.add(cloudFile);
				}
			}

			@Override
			public void onError(ErrorType errorType, CloudException error) {
				error.printStackTrace();
				CloudSearchFragment.this.activity.showErrorMessage(getResources().getString(R.string.error_cloud_service, cloudService.getAccountName()), error.getMessage());
    			// An auth failure logs out both the service and the parent fragment, which must be a
    			// CloudStorageFragment.
    			if (error instanceof CloudAuthException) {
    				cloudService.logout();
                    ((CloudStorageFragment)getTargetFragment()).logout();
    			}
			}

			@Override
			public void onStatus(Status status) {
				if (status == Status.OK) {
					if (!folders.isEmpty()) {
						// pathSet is cleared before each new folder so that folder's first match
						// carries its own path.
						pathSet = false;
						cloudService.listFiles(folders.poll(), this);
					} else {
						showProgress(false);
					}
				} else {
					// Any non-OK status ends the walk, and folders still queued are never listed.
					CloudSearchFragment.this.showProgress(false);
				}
			}

		};
		cloudService.listFiles(folder, fileListener);
	}

}
