/*
 * Base for fragments that list local files; create picks a device browser or a local search.
 * Subclasses fill fileList in refresh, usually from a LoaderThread kept in loader, so that a later
 * refresh or cancelLoader can stop it. A click on a readable folder stores it as the current path
 * and as FilesFragment.selectedPath, then calls refresh. A click on any other entry opens a
 * preview activity for that file.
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

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.XFile;
import com.torrofen.printhand.services.PrintServiceDefaults;
import com.torrofen.printhand.ui.widget.ExplorerRow;
import com.dynamixsofthui.printhandhui.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileBrowserFragment extends android.support.v4.app.ListFragment {
	
	/**
	 * Holds the most recent loader, and a subclass compares against it to discard results from
	 * older threads.
	 */
	public volatile LoaderThread loader;
	
	/**
	 * Both filters are copied from FilesFragment's static fields when the fragment object is
	 * constructed.
	 */
	protected int filterType = FilesFragment.filterIndex;
	protected String filterText = FilesFragment.filterText;
	/**
	 * Both paths start at "/", and subclasses set the device root and the current folder before
	 * listing.
	 */
	protected String currentPath = "/";
	protected String rootPath = "/";
	
	protected ArrayList<XFile> fileList;
	
    public static final String[] IMAGE_EXTENSIONS = new String[] {"jpg", "png", "gif", "bmp", "jpe", "jpeg"};
    public static final String[] DOCUMENT_EXTENSIONS = new String[] {"pdf", "doc", "xls", "txt", "ppt", "docx", "xlsx", "pptx", "hwp"};
	
    /**
     * Type 1 gives a local search fragment and any other value gives a device browser. The type is
     * also stored as an argument.
     */
    public static FileBrowserFragment create(int type) {
		
		FileBrowserFragment result;
		Bundle args;
		
		switch (type) {
		case 1:
			result = new LocalSearchFragment();
			break;
		default:
			result = new DeviceBrowserFragment();
			break;
		}
		
		args = new Bundle();
		args.putInt("type", type);

		result.setArguments(args);

		return result;
	}
    
	/**
	 * Only requests a stop: the thread ends at its next check of cancelled, and the field still
	 * holds its reference.
	 */
	public void cancelLoader() {
	    if (loader != null && loader.isAlive()) {
	    	loader.cancel();
	    }
	}
    
    /**
     * Empty by default; subclasses list currentPath here.
     */
    protected void refresh() {
    }

	protected void showProgress(boolean show) {
		Activity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		View progressLayout = activity.findViewById(R.id.scanning);
		if (progressLayout != null) {
			progressLayout.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
	
	protected static class ExplorerAdapter extends BaseAdapter {

        private Context context;
        private List<XFile> files;

        public ExplorerAdapter(Context context, List<XFile> files) {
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
        	ExplorerRow row;
        	// A recycled row has all three of its fields reset, so no text from its previous item
        	// remains.
        	if (convertView == null) {
        		row = new ExplorerRow(context, file.title, file.type, file.info);
        	} else {
        		row = (ExplorerRow) convertView;
        		row.setName(file.title);
        		row.setDescription(file.info);
        		row.setType(file.type);
        	}
            return row;
        }
    }

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		XFile xFile = fileList.get(position);
        File file = new File(xFile.url);
        // Unreadable folders are ignored, and the current path stays unchanged.
        if (file.isDirectory()) {
        	if (file.canRead()) {
        		currentPath = xFile.url;
        		FilesFragment.selectedPath = currentPath;
				refresh();
        	}
        } else {
        	Intent intent = new Intent();
        	HostActivity activity = (HostActivity) getActivity();
        	if (xFile.type == 2) {

        		intent.setClass(activity, ActivityPreviewImages.class);

        	} else {            		 

        		// This applies only to entries that are not type 2. The preview version flag picks
        		// the activity first, and then a .pdf url, ignoring case, overrides that choice
        		// when native PDF rendering is on.
        		if (PrintHand.usePreviewV2) {
        			intent.setAction("com.torrofen.printhand.action.printobject");
        			intent.setData(Uri.fromFile(new File(xFile.url)));
        			intent.setClass(activity, ActivityPreviewV2.class);
        		} else {
        			intent.setClass(activity, ActivityPreviewFiles.class);
        		}
        		if (PrintServiceDefaults.isNativePdfRender() && xFile.url.toLowerCase().endsWith(".pdf")) {
					intent.setClass(activity, ActivityPreviewFilesPDF.class);
        		}

        		// The busy indicator shown here is closed by dismissDialogs once startActivity
        		// returns.
        		activity.showProgress(getResources().getString(R.string.label_processing));

        	}
        	intent.putExtra("path", xFile.url);
        	intent.putExtra("type", "files");
        	startActivity(intent);
			activity.dismissDialogs();
        }
	}
	
    /**
     * Cancellation is cooperative: run must poll cancelled and return on its own, as the device
     * browser's loader does.
     */
    protected class LoaderThread extends Thread {
    	
    	protected volatile boolean cancelled;
    	
    	public void cancel() {
    		cancelled = true;
    	}
    	
    }
    
}
