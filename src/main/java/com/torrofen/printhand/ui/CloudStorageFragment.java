/*
 * Hosts a browser for one cloud storage service, chosen by the "service" and "type" arguments,
 * with a filter list, a text search box, sign-in/logout and reload buttons. The fragment builds
 * the service client in onCreate, binds the toolbar views in onCreateView, and then in
 * onActivityCreated picks the toolbar for the current orientation before applying the first
 * filter, because applyFilter writes into the search box that applyOrientation binds. Every
 * filter, search or login change goes through applyFilter, which updates the static filter state
 * and the captions and then swaps in a new AbstractCloudFragment. Auth results come back through
 * onActivityResult and are passed on to the service client.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.CrashReporter;
import com.torrofen.cloudapi.CloudService;
import com.torrofen.printhand.services.CloudCredentials;
import com.torrofen.printhand.ui.widget.DashboardButton;
import com.torrofen.printhand.util.ListFactory;
import com.dynamixsofthui.printhandhui.R;

import java.util.ArrayList;

public class CloudStorageFragment extends BaseFragment {

	/**
	 * Static, so the selected filter position and search text are shared by all instances in the
	 * process and survive the fragment being recreated; 0 is the default filter position.
	 */
	public static int filterIndex = 0;
	public static String textFilter = "";

	private ArrayList<DashboardButton> filterViews;

	private CloudService cloudStorage;
	/**
	 * Mirrors the service client's login state; updateLoginState and onActivityResult set it, and
	 * the list fragment is created with it.
	 */
	boolean loggedIn;
	private Button logoutButton;
	private Button reloadButton;
	/**
	 * The list fragment currently placed in files_cloud_storage_list; applyFilter replaces it on
	 * every filter change.
	 */
	private AbstractCloudFragment listFragment;
	private View rootView;
	private String contentType;
	private String[] filterNames;
	private HostActivity activity;
	private String serviceName;

	private EditText searchText;
	private View searchButton;

	private boolean isTablet;

	boolean isLandscape;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (HostActivity) getActivity();
		Bundle args = getArguments();
		contentType = args.getString("type");
		serviceName = args.getString("service");
		// The client is built before any view exists, so onStart, onActivityCreated and the button
		// listeners can all rely on it being non-null.
		cloudStorage = CloudService.create(serviceName, CloudCredentials.forProvider(serviceName), activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// With no container there is nothing to attach to, so no view is created.
		if (container == null) {
			return null;
		}

		isTablet = isTablet();
		rootView = inflater.inflate(R.layout.fragment_details_cloud_storage, container, false);

		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// hide toolbars
		View toolbarV = rootView.findViewById(R.id.files_toolbar_v);
		View toolbarH = rootView.findViewById(R.id.files_toolbar_h);
		toolbarV.setVisibility(View.GONE);
		toolbarH.setVisibility(View.GONE);

		logoutButton = (Button) rootView.findViewById(R.id.button_cloud_storage_logout);
		// Toggles between logging out and starting the service's auth screen; that screen's result
		// returns through onActivityResult.
		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The service is logged out first and the UI is updated only if that succeeds; a
				// failure is reported and leaves the UI as it was.
				if (loggedIn) {
					try {
						cloudStorage.logout();
						logout();
					} catch (Exception e) {
						e.printStackTrace();
						CrashReporter.logException(e);
					}
				} else {
					cloudStorage.startAuthActivity(CloudStorageFragment.this);
				}				
			}
		});

		reloadButton = (Button) rootView.findViewById(R.id.button_cloud_storage_reload);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reload has no effect until a list fragment exists; true is passed through to
				// loadFiles.
				if (listFragment != null) {
					listFragment.loadFiles(true);					
				}
			}
		});

		// toolbar filter button
		View captionFilter = rootView.findViewById(R.id.files_toolbar_button_filter_cloud);
		captionFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFilterDialog();
			}
		});

		filterViews = ListFactory.newArrayList();
		LinearLayout.LayoutParams filterLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		filterLayoutParams.setMargins(10, 4, 10, 4);
		View.OnClickListener filterClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each filter button carries its own position as an Integer tag, set in the loop
				// below.
				int idx = ((Integer) v.getTag()).intValue();
				applyFilter(idx, null);
			}
		};

		filterNames = getResources().getStringArray(R.array.file_filters);
		LinearLayout filtersHolder = (LinearLayout) rootView.findViewById(R.id.files_toolbar_filters_holder);
		// Adds one DashboardButton per entry of R.array.file_filters; the position i is the filter
		// position used by applyFilter and saved in filterIndex.
		for (int i = 0; i < filterNames.length; i++) {
			DashboardButton button = new DashboardButton(
					inflater.getContext(), 
					0, 
					filterNames[i], 
					"files_device"
					);
			button.setLayoutParams(filterLayoutParams);
			filtersHolder.addView(button);
			filterViews.add(button);
			button.setTag(Integer.valueOf(i));
			button.setOnClickListener(filterClickListener);			
		}

		// On recreation the saved filter overrides the static values, and the matching button and
		// caption are restored at once; findViewWithTag matches the boxed filterIndex against the
		// Integer tags.
		if (savedInstanceState != null) {
			filterIndex = savedInstanceState.getInt("cur_files_filter");
			textFilter = savedInstanceState.getString("cur_files_text_filter");

			DashboardButton selFilterButton = (DashboardButton) filtersHolder.findViewWithTag(filterIndex);
			selFilterButton.setChecked(true);

			TextView filterNameText = (TextView) captionFilter.findViewById(R.id.files_toolbar_button_filter_text);
			filterNameText.setText(filterNames[filterIndex]);

		}

		rootView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back is handled only on key release and only while a CloudBrowserFragment sits
				// below its root folder; otherwise false lets the host deal with it.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						if (listFragment instanceof CloudBrowserFragment) {
							if (!((CloudBrowserFragment) listFragment).isAtRoot()) {
								return ((CloudBrowserFragment) listFragment).goBack();
							}
						}
					}
				}
				return false;
			}
		});

		return rootView;
	}

	@Override
	public void onStart() {

		// A session that has ended while the fragment was stopped switches the UI to the
		// signed-out state before it is shown again.
		if (!cloudStorage.isLoggedIn()) {
			logout();
		}

		super.onStart();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The two stored token entries are removed on every activity creation, before the login
		// state is read.
		clearCloudTokens();
		loggedIn = cloudStorage.isLoggedIn();

		// Must come before applyFilter, which writes into the searchText bound here.
		applyOrientation(getResources().getConfiguration().orientation);
		updateLoginState(loggedIn);

		// A first start builds the list fragment; after recreation the fragment manager has
		// already restored it, so it is only looked up again.
		if (savedInstanceState == null) {
			applyFilter(-1, null);
		} else {
			Fragment fragment = getFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
			if (fragment != null) {
				if (fragment instanceof AbstractCloudFragment) {
					listFragment = (AbstractCloudFragment) fragment;
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		cloudStorage.onActivityResult(requestCode, resultCode, data);

		// Only a successful login changes the UI: the whole tree is enabled again and the list is
		// rebuilt with loggedIn true.
		if (cloudStorage.isLoggedIn()) {
			loggedIn = true;
			setViewTreeEnabled(rootView, true);
			updateLoginState(true);
			applyFilter(-1, null);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("cur_files_filter", filterIndex);
		outState.putString("cur_files_text_filter", textFilter);
	}

	private void clearCloudTokens() {
		SharedPreferences settings = activity.getSharedPreferences("CLOUD", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("DropboxTokenKey");
		editor.remove("DropboxTokenSecret");
		editor.commit();
	}

	/**
	 * Mode 1 shows both the filter name and the search text in the caption; any other mode hides
	 * them.
	 */
	private void updateCaptionVisibility(int captionFilterMode) {

		TextView textFilterNameView = (TextView) rootView.findViewById(R.id.files_caption_textfilter);
		textFilterNameView.setText(textFilter);

		TextView filterNameView = (TextView) rootView.findViewById(R.id.files_caption_filter);
		filterNameView.setText(filterNames[filterIndex]);

		switch (captionFilterMode) {
		case 1:
			filterNameView.setVisibility(View.VISIBLE);
			textFilterNameView.setVisibility(View.VISIBLE);
			break;
		default:
			filterNameView.setVisibility(View.GONE);
			textFilterNameView.setVisibility(View.GONE);
		}
	}

	private int getFilterMode() {		
		// For example, filterIndex 2 with empty text gives 1, and filterIndex 0 with text "doc"
		// also gives 1; only the default filter with no text gives 0.
		return filterIndex == 0 && textFilter.length() == 0 ? 0 : 1;			
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		applyOrientation(newConfig.orientation);
	}

	public void setReloadEnabled(boolean state) {
		// Ignored before the views exist, while signed out (the signed-out tree stays disabled),
		// or when the fragment is detached.
		if (reloadButton != null && loggedIn && isAdded()) {
			reloadButton.setEnabled(state);
		}
	}

	/**
	 * Recursively sets the enabled state of the view and all of its descendants.
	 */
	private void setViewTreeEnabled(View parentView, boolean enabledState) {
		parentView.setEnabled(enabledState);
		if (parentView instanceof ViewGroup) {
			ViewGroup childFrame = (ViewGroup) parentView;
			int childCount = childFrame.getChildCount();
			for (int i = 0; i < childCount; i++) {
				setViewTreeEnabled(childFrame.getChildAt(i), enabledState);
			}
		}
	}

	private void updateLoginState(boolean loggedIn) {
		this.loggedIn = loggedIn;
		if (loggedIn) {
			logoutButton.setText(R.string.button_logout);
		} else {
			// Disables the whole tree, then re-enables the login button so that signing in is
			// still possible.
			setViewTreeEnabled(rootView, false);
			logoutButton.setEnabled(true);
			logoutButton.setText(R.string.label_sign_in);							
		}
	}

	public void logout() {
		// Rebuilds the list fragment with loggedIn now false, keeping the current filter.
		updateLoginState(false);
		applyFilter(-1, null);
	}

	private void applyOrientation(int orientation) {

		View toolbarV = rootView.findViewById(R.id.files_toolbar_v);
		View toolbarH = rootView.findViewById(R.id.files_toolbar_h);

		// Stores the orientation in isLandscape and branches on it; the vertical toolbar is used
		// in landscape and the horizontal one in portrait.
		if (isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE) {
			toolbarV.setVisibility(View.VISIBLE);
			toolbarH.setVisibility(View.GONE);
		} else {
			toolbarV.setVisibility(View.GONE);
			toolbarH.setVisibility(View.VISIBLE);
		}

		// search panel
		searchButton = rootView.findViewById(isLandscape ? R.id.item_search_button_v : R.id.item_search_button_h);
		searchButton.setOnClickListener(searchClickListener);		
		
		searchText = (EditText) rootView.findViewById(isLandscape ? R.id.item_search_text_v : R.id.item_search_text_h);
		searchText.setText(textFilter); // restore text
		searchText.setOnEditorActionListener(searchEditorListener);
		searchText.setOnKeyListener(searchKeyListener);
		
		// remove focus from search box
		searchText.clearFocus();
		rootView.findViewById(R.id.tmp_focus).requestFocus();

	}

	private View.OnKeyListener searchKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean result = false;
			switch (keyCode) {
			// Enter is consumed on both press and release, but the search runs only once, on
			// release.
			case KeyEvent.KEYCODE_ENTER:
				if (event.getAction() == KeyEvent.ACTION_UP) {
					searchButton.performClick();
				}
				result = true;
				break;
			}
			return result;
		}
	};

	private View.OnClickListener searchClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			// Hiding the keyboard is best effort; a failure is only printed and the search still
			// runs.
			try {
				// hide keyboard
				View view = getView().findFocus();
				if (view != null) {
					InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Passing -1 keeps the current filter position and applies the typed text.
			applyFilter(-1, searchText.getText().toString());
		}
	};	

	private TextView.OnEditorActionListener searchEditorListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean result = false;
			switch (actionId) {
			// The keyboard's search action runs the same path as tapping the search button.
			case EditorInfo.IME_ACTION_SEARCH:
				searchButton.performClick();
				result = true;
				break;
			}
			return result;
		}
	};

	public void showFilterDialog() {
		// The dialog item position maps straight to the filter position.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.label_choose_filter);
		builder.setItems(filterNames, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				applyFilter(which, null);
			}
		}).show();
	}

	/**
	 * A negative setIndex keeps the current filter position and a null setFilterText keeps the
	 * current text, so applyFilter(-1, null) only rebuilds the list with the present state.
	 */
	public void applyFilter(int setIndex, String setFilterText) {

		// Does nothing while the fragment has no live host, before any state is changed.
		if (activity == null || activity.isFinishing()) {
			return;
		}

		if (!isAdded()) {
			return;
		}

		// common
		if (setIndex >= 0) {
			filterIndex = setIndex;
		}
		if (setFilterText != null) {
			textFilter = setFilterText;
		}
		searchText.setText(textFilter);
		// toolbar button
		View captionFilter = rootView.findViewById(R.id.files_toolbar_button_filter_cloud);
		TextView filterNameText = (TextView) captionFilter.findViewById(R.id.files_toolbar_button_filter_text);
		filterNameText.setText(filterNames[filterIndex]);
		// filter buttons
		for (DashboardButton button : filterViews) {
			int idx = ((Integer) button.getTag()).intValue();
			button.setChecked(idx == filterIndex);
		}
		// caption
		int captionFilterMode = getFilterMode();
		updateCaptionVisibility(captionFilterMode);

		// Each call creates a new list fragment from the mode, login state, service, tablet flag
		// and content type; targeting this fragment lets it call back, for example into
		// setReloadEnabled.
		listFragment = AbstractCloudFragment.create(captionFilterMode, loggedIn, serviceName, isTablet, contentType);
		listFragment.setTargetFragment(this, 0);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.files_cloud_storage_list, listFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}

	@Override
	public void closeDetails() {
		// Removes the list fragment; commitAllowingStateLoss lets this run even after the state
		// has been saved, and any failure is only reported.
		Fragment fragment = getFragmentManager().findFragmentById(R.id.files_cloud_storage_list);	
		if (fragment != null) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
			ft.remove(fragment);
			try {
				ft.commitAllowingStateLoss();
			} catch (Exception ex) {
				CrashReporter.logException(ex);
				ex.printStackTrace();
			}
		}
	}

}
