/*
 * Shared base for list fragments that show one cloud account's files; create picks a search
 * fragment or a folder browser. The arguments set in create drive onCreate, which builds the
 * CloudService for the named provider and starts at its root folder. Subclasses fill fileList
 * through loadFiles and step back through goBack. A click on a row moves into a folder, steps
 * back, or downloads the file into the cache directory and opens a preview once the download
 * reports OK. The lists, current folder and filters survive recreation through the saved-state
 * bundle, and destroying the view cancels any running service call.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.torrofen.cloudapi.CloudService;
import com.torrofen.cloudapi.callback.DownloadCallback;
import com.torrofen.cloudapi.callback.ErrorType;
import com.torrofen.cloudapi.callback.Status;
import com.torrofen.cloudapi.exception.CloudAuthException;
import com.torrofen.cloudapi.exception.CloudException;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.XFile;
import com.torrofen.printhand.services.CloudCredentials;
import com.torrofen.printhand.services.PrintServiceDefaults;
import com.torrofen.printhand.ui.widget.ResultItemView;
import com.dynamixsofthui.printhandhui.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCloudFragment extends android.support.v4.app.ListFragment {

	/**
	 * Built in onCreate from the "service" argument. openFile, onDestroyView and the subclasses
	 * all send their requests and cancellations through this one instance.
	 */
	protected CloudService cloudService;
	protected ArrayList<XFile> fileList;
	protected ArrayList<XFile> folderList;
	protected XFile currentDir;
	/**
	 * Both filters are copied from CloudStorageFragment's static fields when the fragment object
	 * is constructed. On recreation they are replaced by the saved values.
	 */
	protected int filterType = CloudStorageFragment.filterIndex;
	protected String textFilter = CloudStorageFragment.textFilter;
	protected HostActivity activity;
	protected boolean tablet;

	/**
	 * Preview type string from the "type" argument, passed on unchanged as the "type" extra of the
	 * preview intent.
	 */
	private String type;

	/**
	 * Type 1 gives a search fragment and any other value gives a folder browser. The other
	 * parameters are only stored as arguments, which isAuthorised, isTablet and onCreate read back
	 * later, so they outlive recreation by the framework.
	 */
	public static AbstractCloudFragment create(int type, boolean auth, String service, boolean tablet, String pType) {

		AbstractCloudFragment result;
		Bundle args;

		switch (type) {
		case 1:
			result = new CloudSearchFragment();
			break;
		default:
			result = new CloudBrowserFragment();
			break;
		}

		args = new Bundle();
		args.putString("type", pType);
		args.putBoolean("authorised", auth);
		args.putBoolean("is_tablet", tablet);
		args.putString("service", service);
		result.setArguments(args);

		return result;
	}


	protected boolean isAuthorised() {
		return getArguments().getBoolean("authorised");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (HostActivity) getActivity();
		Bundle args = getArguments();
		type = args.getString("type");
		String service = args.getString("service");
		// Credentials are looked up by the same provider string the service is created for. This
		// runs before onActivityCreated, so a restored current_dir replaces the root set on the
		// next line.
		cloudService = CloudService.create(service, CloudCredentials.forProvider(service), activity);
		currentDir = new XFile(cloudService.getRootFolder());
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Only a recreated fragment has saved state. The keys must match the ones written in onSaveInstanceState.
		if (savedInstanceState != null) {
			fileList = savedInstanceState.getParcelableArrayList("file_list");
			folderList = savedInstanceState.getParcelableArrayList("folders_list");
			currentDir = savedInstanceState.getParcelable("current_dir");
			filterType = savedInstanceState.getInt("m_filter");
			textFilter = savedInstanceState.getString("m_text_filter");
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys are read back in onActivityCreated, so renaming one here means renaming it there too.
		outState.putParcelableArrayList("file_list", fileList);
		outState.putParcelableArrayList("folders_list", folderList);
		outState.putParcelable("current_dir", currentDir);
		outState.putInt("m_filter", filterType);
		outState.putString("m_text_filter", textFilter);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops any listing or download still running, so their callbacks don't arrive for a
		// fragment whose views are gone.
		cloudService.cancel();
	}


	/**
	 * Empty by default; subclasses fill fileList here. A refresh of true means fetch the listing
	 * again rather than show the list already held.
	 */
	protected void loadFiles(boolean refresh) {
	}

	/**
	 * Does nothing once the activity is gone or finishing, since service callbacks may arrive
	 * after that. The indicator lives in the activity layout, not in this fragment, and may be
	 * absent.
	 */
	protected void showProgress(boolean show) {
		Activity activity = getActivity();
		if ((activity == null) || activity.isFinishing()) {
			return;
		}
		View progressLayout = activity.findViewById(R.id.scanning);
		if (progressLayout != null) {
			progressLayout.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}


	/**
	 * Returns whether a step back was taken. The base class never moves, so a back key handled
	 * through it falls through to the host.
	 */
	public boolean goBack() {
		return false;
	}


	protected boolean isTablet() {
		return getArguments().getBoolean("is_tablet");
	}


	/**
	 * Adapter over the caller's list, which the constructor keeps by reference, so later changes
	 * to that list show once the list view redraws.
	 */
	protected static class CloudExplorerAdapter extends BaseAdapter {


		private Context context;
		private List<XFile> files;


		public CloudExplorerAdapter(Context context, List<XFile> files) {
			super();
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
			// Rows of type 1 are reported disabled, so the list view does not deliver clicks for
			// them.
			if (files.get(position).type == 1) {
				return false;
			}
			return true;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			XFile file = files.get(position);
			ResultItemView row;

			// A recycled row has all four of its fields reset, so no text from its previous item
			// remains.
			if (convertView == null) {
				row = new ResultItemView(context, file.title, file.type, file.info, file.subtitle);
			} else {
        		row = (ResultItemView) convertView;
        		row.setName(file.title);
        		row.setDescription(file.info);
        		row.setType(file.type);
				row.setTitle(file.subtitle);
			}
			return row;
		}
	}


	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Positions map straight onto fileList, which is also the list the adapter shows.
		XFile xFile = fileList.get(position);
		// 9 marks the ".." entry, 0 a folder
		if (xFile.type == 9) {
			goBack();
		} else if (xFile.type == 0) {
			currentDir = xFile;
			loadFiles(true);
		} else {
			openFile(xFile);
		}
	}


	/**
	 * Turns a cloud title into a single file name inside the cache directory. For example,
	 * "a/b.pdf" becomes "a_b.pdf", and "", "." or ".." get a leading underscore, so ".." becomes
	 * "_.." and cannot name the cache directory's parent.
	 */
	private static String localFileName(String title) {
		String name = title.replace('/', '_').replace('\\', '_');
		if (name.length() == 0 || name.equals(".") || name.equals("..")) {
			name = "_" + name;
		}
		return name;
	}


	private void openFile(final XFile file) {
		final HostActivity host = (HostActivity) getActivity();
		// Cancelling the busy dialog cancels the service call, which ends the download started
		// below.
		host.showBusyDialog(new HostActivity.ActionCallback() {
			@Override
			public void onCancel() {
				cloudService.cancel();
			}
		});
		// The target path is computed once and captured, so the preview intent points at exactly
		// the file the download wrote.
		final File target = new File(PrintHand.getCacheDirectory(true), localFileName(file.title));
		cloudService.download(file.cloudFile, target, new DownloadCallback() {

			@Override
			public void onProgress(int value) {
				host.showProgressPercent(value);
			}

			@Override
			public void onError(ErrorType type, CloudException error) {
				host.dismissDialogs();
				// The dialog is cleared before the error is shown, and the message names the
				// account reported by the service.
				host.showErrorMessage(getResources().getString(R.string.error_cloud_service, cloudService.getAccountName()), error.getMessage());
				// On an auth failure both the service and the fragment from getTargetFragment() are logged out.
				// getTargetFragment() must return a CloudStorageFragment or the cast throws.
				if (error instanceof CloudAuthException) {
					cloudService.logout();
					((CloudStorageFragment) getTargetFragment()).logout();
				}
			}

			@Override
			public void onStatus(Status status) {
				host.dismissDialogs();
				// Any status other than OK only closes the dialog and opens nothing.
				if (status == Status.OK) {
					Intent intent = new Intent();

					// Type 2 files always use the image preview. The PDF preview is chosen only
					// when native rendering is on and the title ends in .pdf, ignoring case;
					// otherwise the preview version flag picks the activity.
					if (file.type == 2) {
						intent.setClass(host, ActivityPreviewImages.class);
					} else if (PrintServiceDefaults.isNativePdfRender() && file.title.toLowerCase().endsWith(".pdf")) {
						intent.setClass(host, ActivityPreviewFilesPDF.class);
					} else {
						if (PrintHand.usePreviewV2) {
							intent.setAction("com.torrofen.printhand.action.printobject");
							intent.setData(Uri.fromFile(target));
							intent.setClass(host, ActivityPreviewV2.class);
						} else {
							intent.setClass(host, ActivityPreviewFiles.class);
						}
					}

					// Takes the folder part of the url, up to and including the last slash. For
					// example, "/Docs/a.pdf" gives "/Docs/", and a url with no slash gives an
					// empty folder part because lastIndexOf returns -1.
					intent.putExtra("doc_type", cloudService.getAccountName() + " File " + file.url.substring(0, file.url.lastIndexOf('/') + 1));
					intent.putExtra("doc_title", file.title);
					intent.putExtra("path", target.getAbsolutePath());
					// Passes on the fragment's own type argument, read in onCreate.
					intent.putExtra("type", AbstractCloudFragment.this.type);
					startActivity(intent);
				}
			}
		});
	}
}
