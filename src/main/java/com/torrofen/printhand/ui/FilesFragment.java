/*
 * Browses files on the device's storage volumes with a device chooser, a type filter and a text
 * search, hosting a FileBrowserFragment in the files_list container. Device, path, filter index
 * and filter text live in static fields, so they outlast any one instance. applySelection is the
 * single path that changes them: it refreshes captions and button checks, then replaces the list
 * fragment with one built for the current filter mode. Device buttons are rebuilt on resume and on
 * media mount or eject broadcasts, through a receiver registered in onResume and unregistered in
 * onPause. Landscape and portrait have separate toolbars and search fields, swapped by
 * updateLayout.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.ui.dialog.FilterDialog;
import com.torrofen.printhand.ui.widget.DashboardButton;
import com.torrofen.printhand.util.ActivityUtil;
import com.torrofen.printhand.util.ListFactory;
import com.torrofen.printhand.util.StorageDevice;

import java.util.ArrayList;

public class FilesFragment extends BaseFragment {
	
	HostActivity activity;
	
	/**
	 * Static selection state shared by all instances; applySelection is the method here that
	 * updates it.
	 */
	public static StorageDevice selectedDevice = null;
	public static String selectedPath = null;
	public static ArrayList<StorageDevice> devices = null;
	/**
	 * Index into filterNames; 0 together with empty filterText gives filter mode 0.
	 */
	public static int filterIndex = 0;
	public static String filterText = "";
	
	View rootView;
	
	boolean landscape;
	/**
	 * Decides whether the device button opens the device chooser or the filter dialog.
	 */
	boolean multiDevice;
	FileBrowserFragment listFragment;
	ArrayList<DashboardButton> deviceViews;
	ArrayList<DashboardButton> filterViews;
	String[] filterNames;
	
	EditText searchText;
	View searchButton;
	
	private MediaReceiver mediaReceiver;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}

		multiDevice = isMultiDevice();
		// Inflated without a root, so fill-parent layout params are set by hand.
		rootView = inflater.inflate(R.layout.fragment_details_files, null);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Event handlers
		View buttonDevice = rootView.findViewById(R.id.files_toolbar_button_device);
		View buttonFilter = rootView.findViewById(R.id.files_toolbar_button_filter);
		buttonDevice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a single device, the device button doubles as the filter button.
				if (multiDevice)
					showDeviceChooser();
				else
					showFilterDialog();
			}
		});
		if (multiDevice) {
			buttonFilter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showFilterChooser();
				}
			});
		} else {
			// Hidden here, so applySelection falls back to the device button for the filter
			// caption.
			buttonFilter.setVisibility(View.GONE);
		}

		deviceViews = ListFactory.newArrayList();
		filterViews = ListFactory.newArrayList();

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		);
		// setMargins takes raw pixels, not density-independent units.
		params.setMargins(10, 4, 10, 4);
		
		View.OnClickListener buttonFilterListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag holds the filter index boxed when the button was made; null and the
				// other arguments keep the current device, path and text.
				applySelection(null, null, (Integer)v.getTag(), null);
			}
		};
		
		filterNames = getResources().getStringArray(R.array.file_filters);

		LinearLayout holder = (LinearLayout)rootView.findViewById(R.id.files_toolbar_filters_holder);
		for (int i = 0; i < filterNames.length; i++) {
			DashboardButton button = new DashboardButton(inflater.getContext(), 0, filterNames[i], "files_device");
			button.setLayoutParams(params);
			holder.addView(button);
			filterViews.add(button);
			button.setTag(Integer.valueOf(i));
			button.setOnClickListener(buttonFilterListener);
		}
		
		rootView.setOnKeyListener(new View.OnKeyListener() {
		    @Override
		    public boolean onKey(View v, int keyCode, final KeyEvent event) {

		    	// process hardware back button only
		        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
		        	// Back steps up one directory in a device browser; at its root, or in another
		        	// list, false lets the event pass on.
		        	if (listFragment instanceof DeviceBrowserFragment) {
		        		DeviceBrowserFragment browser = (DeviceBrowserFragment)listFragment;
		        		if (!browser.isAtRoot()) {
		        			return browser.goUp();
		        		}
		        	}
		        }
		        return false;
		    }
		});

		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		activity = (HostActivity)getActivity();

		devices = ActivityUtil.getStorageDevices(activity);

		// A stored device is kept only if it matches one of the devices just detected; otherwise
		// the first device and its path are chosen.
		boolean valid = false;
		if (selectedDevice != null) {
			for (StorageDevice device : devices) {
				valid |= device.isSameDevice(selectedDevice);
			}
		}
		if ((selectedDevice == null) || !valid) {
			selectedDevice = devices.get(0);
			selectedPath = devices.get(0).getPath();
		}

		int orientation = getResources().getConfiguration().orientation;
		updateLayout(orientation);

		// The initial list is built only on a fresh start; -1 and null keep the stored filter and
		// text.
		if (savedInstanceState == null) {
			applySelection(null, null, -1, null);
		}
	}
	
	/**
	 * Rebuilds the device buttons from a fresh device list and checks the one whose name equals
	 * the selected device's name.
	 */
	private void populateDevices() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
			);
			params.setMargins(10, 4, 10, 4);
			devices = ActivityUtil.getStorageDevices(activity);
			
			View.OnClickListener buttonDeviceListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String name = ((DashboardButton)v).getText();
					for (int i = 0, n = devices.size(); i < n; i++)
					{
						StorageDevice device = devices.get(i);
						// Devices are matched by displayed name; each match applies its root path
						// and resets the filter to 0 and the text to "".
						if (device.name.equals(name))
							applySelection(device, device.getPath(), 0, "");
					}
				}
			};

			LinearLayout holder = (LinearLayout)rootView.findViewById(R.id.files_toolbar_devices_holder);
			holder.removeAllViews();
			deviceViews.clear();
			for (StorageDevice device : devices) {
				DashboardButton button = new DashboardButton(activity, 0, device.name, "files_device");
				button.setLayoutParams(params);
				holder.addView(button);
				deviceViews.add(button);
				button.setOnClickListener(buttonDeviceListener);
			}
			for (DashboardButton button : deviceViews) {
				button.setChecked(button.getText().equals(FilesFragment.selectedDevice.name));
			}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		populateDevices();
		// Falls back to the first device when the refreshed list no longer holds the selected one,
		// keeping filter index and text.
		if (!devices.contains(FilesFragment.selectedDevice)) {
			applySelection(devices.get(0), devices.get(0).getPath(), -1, null);
		}
		registerMediaReceiver();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with registerMediaReceiver in onResume, which makes a new receiver each time.
		activity.unregisterReceiver(mediaReceiver);
	}

	/**
	 * Mode 1 shows the filter and text captions and mode 0 hides them; the device caption is
	 * always set.
	 */
	private void updateCaptions(int mode) {
		TextView caption;
		caption = (TextView)rootView.findViewById(R.id.files_caption_device);
		caption.setText(FilesFragment.selectedDevice.name);
		caption = (TextView)rootView.findViewById(R.id.files_caption_textfilter);
		caption.setText(FilesFragment.filterText);
		caption = (TextView)rootView.findViewById(R.id.files_caption_filter);
		caption.setText(filterNames[FilesFragment.filterIndex]);
		if (mode == 1) {
			caption.setVisibility(View.VISIBLE);
			caption = (TextView)rootView.findViewById(R.id.files_caption_textfilter);
			caption.setVisibility(View.VISIBLE);
		} else {
			caption.setVisibility(View.GONE);
			caption = (TextView)rootView.findViewById(R.id.files_caption_textfilter);
			caption.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Examples: index 0 with "" gives 0; index 2 with "" gives 1; index 0 with "doc" gives 1.
	 */
	private int filterMode() {
		// if filter is ALL and text is EMPTY, then mode is 0, else mode is 1
		return ((filterIndex == 0) && (filterText.length() == 0))? 0 : 1;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateLayout(newConfig.orientation);
	}
	
	/**
	 * Rebinds searchButton and searchText to the current orientation's views. The search listeners
	 * and applySelection use these fields, so this must run before them.
	 */
	private void updateLayout(int orientation) {
		// switch landscape and portrait toolbars
		landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;

		View toolbarV, toolbarH;
		toolbarV = rootView.findViewById(R.id.files_toolbar_v);
		toolbarH = rootView.findViewById(R.id.files_toolbar_h);
		if (landscape) {
			toolbarV.setVisibility(View.VISIBLE);
			toolbarH.setVisibility(View.GONE);
		} else {
			toolbarV.setVisibility(View.GONE);
			toolbarH.setVisibility(View.VISIBLE);
		}
		
		searchButton = rootView.findViewById(landscape? R.id.item_search_button_v : R.id.item_search_button_h);
		searchButton.setOnClickListener(searchClickListener);

		searchText = (EditText)rootView.findViewById(landscape? R.id.item_search_text_v : R.id.item_search_text_h);
		searchText.setText(filterText);
		searchText.setOnEditorActionListener(searchEditorListener);
		searchText.setOnKeyListener(searchKeyListener);
		searchText.clearFocus();
		
		// Moves focus to a placeholder view so the search field doesn't grab focus after a layout
		// switch.
		rootView.findViewById(R.id.tmp_focus).requestFocus();		
	}
	
	private View.OnKeyListener searchKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean result = false;
			// Enter is consumed on both down and up, but the search runs only on up, once per key
			// press.
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				if (event.getAction() == KeyEvent.ACTION_UP) { // for key events the sequence is always as follows: ACTION_DOWN, ACTION_UP
					searchButton.performClick();
				}
				result = true; // return true if you want to block the event from reaching the input box
            }
			return result;
		}
	};
	
	private TextView.OnEditorActionListener searchEditorListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean result = false;
			// The keyboard's search action runs the same click path as the button.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				searchButton.performClick();
				result = true; // return true if you want to block the event from reaching the input box
            }
			return result;
		}
	};
	
	private View.OnClickListener searchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Hides the soft keyboard first; a failure there is only printed, and the search
				// still runs.
				View view = getView().findFocus();
				if (view != null) {
					InputMethodManager imm = (InputMethodManager)getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		    		}
				}
			} catch (Exception e) {
	    		e.printStackTrace();
	    	}
			// Only the text changes; device, path and filter index stay as they are.
			applySelection(null, null, -1, searchText.getText().toString());
		}
	};
	
	public void showFilterDialog() {
		FilterDialog.newInstance(
			getId(),
			FilesFragment.selectedDevice.name,
			FilesFragment.filterIndex
		).show(getActivity().getSupportFragmentManager(), "dialog");
	}

	public void showDeviceChooser() {
	    int n = devices.size();
	    String[] deviceNames = new String[n];
	    for (int i = 0; i < n; i++) {
	    	deviceNames[i] = devices.get(i).name; 
	    }
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(getResources().getString(R.string.label_choose_device));
		builder.setItems(deviceNames, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
				StorageDevice device = devices.get(which);
				// Choosing a device opens its root path and resets the filter to 0 and the text to
				// "".
				applySelection(device, device.getPath(), 0, "");
		    }
		}).show();
	}
	
	public void showFilterChooser() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.label_choose_filter);
		builder.setItems(filterNames, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
				applySelection(null, null, which, null);
		    }
		}).show();
	}

	/**
	 * Null or negative arguments keep the current value. The call is ignored once the activity is
	 * finishing or the fragment is detached. State is stored first, then captions and checks
	 * update, then the list is rebuilt.
	 */
	public void applySelection(StorageDevice device, String path, int newFilterIndex, String newFilterText) {
		if ((activity == null) || activity.isFinishing() || !isAdded()) {
			return;
		}

		if (device != null) {
			selectedDevice = device;
		}
		if (path != null) {
			selectedPath = path;
		}
		if (newFilterIndex >= 0) {
			filterIndex = newFilterIndex;
		}
		if (newFilterText != null) {
			filterText = newFilterText;
		}

		searchText.setText(filterText);

		// update device
		String name = FilesFragment.selectedDevice.name;
		TextView caption = (TextView)rootView
			.findViewById(R.id.files_toolbar_button_device)
			.findViewById(R.id.files_toolbar_button_device_text)
		;
		caption.setText(name);
		
		for (DashboardButton button: deviceViews) {
			button.setChecked(button.getText().equals(name));
		}

		// The filter caption sits in the filter button when that is visible, otherwise in the
		// device button.
		View toolbar = rootView.findViewById(R.id.files_toolbar_button_filter);
		if ((toolbar == null) || (toolbar.getVisibility() != View.VISIBLE)) {
			toolbar = rootView.findViewById(R.id.files_toolbar_button_device);
		}
		caption = (TextView)toolbar.findViewById(R.id.files_toolbar_button_filter_text);
		caption.setText(filterNames[filterIndex]);

		for (DashboardButton button: filterViews) {
			int i = (Integer)button.getTag();
			button.setChecked(i == filterIndex);
		}

		int mode = filterMode();
		updateCaptions(mode);
		
		FileBrowserFragment fragment = (FileBrowserFragment)getFragmentManager().findFragmentById(R.id.files_list);
		if (fragment != null) {
			// The old list's loader is cancelled before it is replaced.
			fragment.cancelLoader();
		}

		listFragment = FileBrowserFragment.create(mode);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.files_list, listFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commitAllowingStateLoss();
	}
	
	@Override
	public void closeDetails() {
		// Removes the list fragment with no transition after cancelling its loader.
		Fragment f = getFragmentManager().findFragmentById(R.id.files_list);
		if (f != null) {
			((FileBrowserFragment)f).cancelLoader();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
			ft.remove(f);
			ft.commitAllowingStateLoss();
		}
	}
	
	private void registerMediaReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		// Media broadcasts carry file-scheme data, so without this scheme the filter would match
		// none of them.
		intentFilter.addDataScheme("file");
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		mediaReceiver = new MediaReceiver();
		activity.registerReceiver(mediaReceiver, intentFilter);
	}
	
	public class MediaReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			populateDevices();
			// Only an eject of the selected device forces the fallback; a mount just adds a
			// button.
			if (Intent.ACTION_MEDIA_EJECT.equals(action) && !FilesFragment.devices.contains(FilesFragment.selectedDevice)) {
				applySelection(devices.get(0), devices.get(0).getPath(), -1, null);
			}
		}
	}
}
