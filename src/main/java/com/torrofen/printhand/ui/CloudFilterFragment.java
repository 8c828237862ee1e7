/*
 * Shows a filterable file list for one link: a row of filter buttons built from the file_filters
 * string array, a search box in whichever toolbar suits the orientation, and a child
 * FileBrowserFragment2 held in files_cloud_storage_list. Every filter change goes through
 * applyFilter, which updates the static filterIndex and filterText, refreshes captions and button
 * states, cancels the old list's loading and commits a new list. Because the filter state is
 * static, all instances share it, and it is also saved to and restored from the instance state
 * bundle. onCreateView builds the views, and onActivityCreated then sets host and binds the search
 * widgets; applyFilter needs both steps done.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import com.torrofen.printhand.ui.widget.DashboardButton;
import com.torrofen.printhand.util.ListFactory;
import com.dynamixsofthui.printhandhui.R;

import java.util.ArrayList;

public class CloudFilterFragment extends Fragment {
	
    View rootView;
	HostActivity host;
	FileBrowserFragment2 listFragment;

	boolean isTablet;

	Button reloadButton;

	ArrayList<DashboardButton> filterItems;
	boolean isLandscape;
	
	View searchButton;
	EditText searchText;
	
    /**
     * Index into filterNames. Being static, it is shared by every instance and outlives any one
     * fragment; 0 counts as no filter in filterMode.
     */
    public static int filterIndex = 0;
    /**
     * Current search text. It is static like filterIndex, and an empty string means no text
     * filter.
     */
    public static String filterText = "";
    private String[] filterNames;
	
	/**
	 * The link is returned by getLink and passed to each new list. The enabled flag decides
	 * whether onActivityCreated loads a list and whether applyOrientation enables the views.
	 */
	public static CloudFilterFragment newInstance(String link, boolean isTablet, boolean isEnabled) {
		Bundle args = new Bundle();
		args.putString("link", link);
		args.putBoolean("is_tablet", isTablet);
		args.putBoolean("enabled", isEnabled);
		CloudFilterFragment fragment = new CloudFilterFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		isTablet = isTablet();
		
        rootView = inflater.inflate(R.layout.fragment_details_cloud_storage, null);
        // The view is inflated with no parent, so it has no layout params until these are set
        // here.
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		View verticalToolbar = rootView.findViewById(R.id.files_toolbar_v);
		View horizontalToolbar = rootView.findViewById(R.id.files_toolbar_h);
		
		// Both toolbars stay hidden until applyOrientation shows the one that matches the
		// orientation.
		verticalToolbar.setVisibility(View.GONE);
		horizontalToolbar.setVisibility(View.GONE);
		
		Button logout = (Button)rootView.findViewById(R.id.button_cloud_storage_logout);
		logout.setVisibility(View.GONE);

        reloadButton = (Button)rootView.findViewById(R.id.button_cloud_storage_reload);
        reloadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// listFragment is null until the first applyFilter or a restore, so before then
				// reload does nothing.
				if(listFragment != null)
					listFragment.onDirectoryChanged(true);
			}
		});
		
        final View filterButton = rootView.findViewById(R.id.files_toolbar_button_filter_cloud);
        filterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showFilterDialog();
            }
        });

		filterItems = ListFactory.newList();
		LinearLayout.LayoutParams filterLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		filterLayoutParams.setMargins(10, 4, 10, 4);
		
		View.OnClickListener filterClick = new View.OnClickListener() {
			public void onClick(View v) {
				// The tag holds the filter index, and the null text keeps the current search text.
				applyFilter(((Integer)v.getTag()).intValue(), null);
			}
		};
		
		filterNames = getResources().getStringArray(R.array.file_filters);
		LinearLayout filterHolder = (LinearLayout) rootView.findViewById(R.id.files_toolbar_filters_holder);

		for(int i = 0; i < filterNames.length; i++) {
			String text = filterNames[i];
			DashboardButton btn = new DashboardButton(inflater.getContext(), 0, text, "files_device");
			btn.setLayoutParams(filterLayoutParams);
			filterHolder.addView(btn);
			filterItems.add(btn);
			// The Integer tag lets both the click listener and findViewWithTag map a button back
			// to its filter index.
			btn.setTag(i);
			btn.setOnClickListener(filterClick);
		}
		
		// On restore, the static filter values are overwritten from the bundle, and the matching
		// button and toolbar caption are updated.
		if(savedInstanceState != null) {
			filterIndex = savedInstanceState.getInt("cur_files_filter");
			filterText = savedInstanceState.getString("cur_files_text_filter");
			
			DashboardButton btn = (DashboardButton) filterHolder.findViewWithTag(filterIndex);
			btn.setChecked(true);
			
			TextView filterCaptionV = (TextView) filterButton.findViewById(R.id.files_toolbar_button_filter_text);
			filterCaptionV.setText(filterNames[filterIndex]);
		}
		
		// Back is consumed only on key up, and only while a SugarSyncFileBrowser list is below its
		// root; the result of navigateUp is returned. Every other key, and the key-down event,
		// passes through.
		rootView.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						if(listFragment instanceof SugarSyncFileBrowser) {
							SugarSyncFileBrowser browser = (SugarSyncFileBrowser) listFragment;
							if(!browser.isAtRoot())
								return browser.navigateUp();
						}
					}
				}
				return false;
			}
		});
		
		return rootView;
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		host = (HostActivity)getActivity();
		
		if(rootView != null) {
			applyOrientation(getResources().getConfiguration().orientation);
			
			// On a fresh start, applyFilter(-1, null) builds the first list with the current
			// static filter, but only when enabled. On restore, the framework has already re-added
			// the child list, so it is only looked up.
			if(savedInstanceState == null) {
				if(isEnabled())
					applyFilter(-1, null);
			} else {
				Fragment fragment = getFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
				if(fragment != null && fragment instanceof FileBrowserFragment2)
					listFragment = (FileBrowserFragment2)fragment;
			}
		}
	}
	
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("cur_files_filter", filterIndex);
		outState.putString("cur_files_text_filter", filterText);
	}
	
    public String getLink() {
    	return getArguments().getString("link");
    }
    
    private boolean isTablet() {
    	return getArguments().getBoolean("is_tablet");
    }
    
    private boolean isEnabled() {
    	return getArguments().getBoolean("enabled");
    }
    
	/**
	 * Fills both captions from the current filter. In mode 1 both are shown; in mode 0 (index 0
	 * and empty text) both are hidden.
	 */
	private void updateCaptions(int mode) {
		TextView filterTextCaption = (TextView) rootView.findViewById(R.id.files_caption_textfilter);
		filterTextCaption.setText(filterText);
		
		TextView filterCaption = (TextView) rootView.findViewById(R.id.files_caption_filter);
		filterCaption.setText(filterNames[filterIndex]);
		
		if(mode == 1) {
			filterCaption.setVisibility(View.VISIBLE);
			filterTextCaption.setVisibility(View.VISIBLE);
		} else {
			filterCaption.setVisibility(View.GONE);
			filterTextCaption.setVisibility(View.GONE);
		}
	}
	
	// 0 when no filter is set, 1 otherwise
	private int filterMode() {
		// Examples: filterIndex 2 with text "" gives 1, and filterIndex 0 with text "a" gives 1.
		if(filterIndex != 0)
			return 1;
		if(filterText.length() > 0)
			return 1;
		return 0;
	}

    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	applyOrientation(newConfig.orientation);
    }
    
    public void setReloadEnabled(boolean isEnabled) {
    	// This guards against calls made before the view exists or after the fragment is detached.
    	if(reloadButton != null && isAdded())
    		reloadButton.setEnabled(isEnabled);
    }

    /**
     * Shows the toolbar for the orientation and rebinds searchButton and searchText to that
     * toolbar's widgets. The key listeners and applyFilter then act on the visible box, which is
     * refilled from filterText.
     */
    private void applyOrientation(int orientation) {
		View vSearchPanel = rootView.findViewById(R.id.files_toolbar_v);
		View hSearchPanel = rootView.findViewById(R.id.files_toolbar_h);
		
		isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
		
		if(isLandscape) {
			vSearchPanel.setVisibility(View.VISIBLE);
			hSearchPanel.setVisibility(View.GONE);
		} else {
			vSearchPanel.setVisibility(View.GONE);
			hSearchPanel.setVisibility(View.VISIBLE);
		}
		
		searchButton = rootView.findViewById(isLandscape ? R.id.item_search_button_v : R.id.item_search_button_h);
		searchButton.setOnClickListener(searchClickListener);

		searchText = (EditText) rootView.findViewById(isLandscape ? R.id.item_search_text_v : R.id.item_search_text_h);
		searchText.setText(filterText);
		searchText.setOnEditorActionListener(editorActionListener);
		searchText.setOnKeyListener(enterKeyListener);
		searchText.clearFocus();
		
		View tmpFocus = rootView.findViewById(R.id.tmp_focus);
		// Moving focus to tmp_focus stops the search box from keeping focus after the rebind.
		tmpFocus.requestFocus();		// to remove focus from other components
		
		// The enabled argument is applied to every view in the tree, so a disabled fragment shows
		// an inert toolbar.
		setEnabledRecursive(rootView, isEnabled());
    }
    
    /**
     * Walks the tree depth-first, setting the flag on each view and then on each child of a
     * ViewGroup.
     */
    private void setEnabledRecursive(View v, boolean isEnabled) {
    	v.setEnabled(isEnabled);
    	if(v instanceof ViewGroup) {
    		ViewGroup group = (ViewGroup)v;
    		for(int i = 0; i < group.getChildCount(); i++)
    			setEnabledRecursive(group.getChildAt(i), isEnabled);
    	}
    }
    
	public void showFilterDialog() {
		// host is the dialog's context, so this must run only after onActivityCreated.
		AlertDialog.Builder filterDialog = new AlertDialog.Builder(host);
		filterDialog.setTitle(R.string.label_choose_filter);
		filterDialog.setItems(filterNames, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				applyFilter(which, null);
			}
		}).show();
	}    
	
	public void applyFilter(int index, String text) {
		// Returns early if host is unset, host is finishing, or the fragment is not added.
		if(host==null || host.isFinishing() || !isAdded()) return;
		
		// A negative index keeps the current filter and a null text keeps the current text. For
		// example, applyFilter(-1, "doc") keeps filterIndex and sets filterText to "doc".
		if(index >= 0)
			filterIndex = index;
		if(text != null)
			filterText = text;
		
		searchText.setText(filterText);
		
		TextView filterCaption = (TextView) rootView.findViewById(R.id.files_toolbar_button_filter_cloud).findViewById(R.id.files_toolbar_button_filter_text);
		filterCaption.setText(filterNames[filterIndex]);
		
		for(DashboardButton btn: filterItems) {
			btn.setChecked(((Integer)btn.getTag()).intValue() == filterIndex);
		}
				
		int mode = filterMode();
		updateCaptions(mode);

		// The old list's loading is cancelled before the list is replaced.
		Fragment fragment = getFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
    	if(fragment != null && fragment instanceof FileBrowserFragment2)
        	((FileBrowserFragment2)fragment).cancelLoading();
    	// A new list is always created, even when the filter is unchanged. Its mode comes from
    	// filterMode, and setTargetFragment makes this fragment its target.
    	listFragment = FileBrowserFragment2.create(mode, getLink(), isTablet);
    	listFragment.setTargetFragment(this, 0);

    	FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.files_cloud_storage_list, listFragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transaction.commit();

	}
	
	/**
	 * On Enter, the search runs on key up only, but both the down and up events return true, so
	 * Enter never reaches the text field.
	 */
	private View.OnKeyListener enterKeyListener = new View.OnKeyListener() {
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean isSearch = false;
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					searchButton.performClick();
				}
				isSearch = true;
			}
			return isSearch;
		}
	};

	/**
	 * The keyboard's search action triggers the same search-button click as Enter.
	 */
	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean isSearch = false;
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				searchButton.performClick();
				isSearch = true;
			}
			return isSearch;
		}
	};
	
	/**
	 * Hides the soft keyboard from whichever view has focus. Any failure there is printed and does
	 * not stop the search, which then applies the box text and keeps the current filter index.
	 */
	private View.OnClickListener searchClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				View view  = getView().findFocus();
				if (view != null) {
					InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			applyFilter(-1, searchText.getText().toString());
		}
	};
	
	
}
