/*
 * Shows the settings dashboard: a row of category buttons, each added only when its
 * ServiceFeatureFlags check passes, and routes a selection to a details pane or to a separate
 * activity. onCreateView inflates the layout, records whether the device is a tablet and builds
 * the buttons; onActivityCreated then detects a visible R.id.details pane. In that two-pane case a
 * fresh start opens "printer", and a recreation restores and highlights the saved type. Selections
 * go through showType, which on single-pane layouts sends "printer" to ActivityOptions and every
 * other type to ActivitySettingsDetails.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.services.ServiceFeatureFlags;
import com.torrofen.printhand.ui.phone.ActivityOptions;
import com.torrofen.printhand.ui.phone.ActivitySettingsDetails;
import com.torrofen.printhand.ui.widget.DashboardButton;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.ListFactory;
import com.torrofen.printhand.util.MapFactory;

import java.util.ArrayList;
import java.util.Map;

public class FragmentSettingsDashboard extends Fragment {

	private ViewGroup root;
	private String curType;
	private boolean hasDetails;
	private boolean isTablet;
	private ArrayList<DashboardButton> buttons;
	private ActivitySettings activity;
	
	/**
	 * Maps each settings tag to its title string resource; the keys match the tags used by
	 * populateButtons. Filled once when the class loads.
	 */
	public static final Map<String, Integer> settingTitles = MapFactory.newMap();
	static {
		settingTitles.put("printer", R.string.settings_printer);
		settingTitles.put("menu", R.string.settings_menu);
		settingTitles.put("cloud", R.string.settings_cloud);
		settingTitles.put("libraries", R.string.settings_libraries);
		settingTitles.put("dialog", R.string.settings_dialogs);
		settingTitles.put("theme", R.string.settings_theme);
		settingTitles.put("language", R.string.settings_language);
		settingTitles.put("advanced", R.string.settings_advanced);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// With a null parent, the layout_* attributes on the layout's root are not applied.
    	root = (ViewGroup) inflater.inflate(R.layout.fragment_settings_dashboard, null);
    	activity = (ActivitySettings) getActivity();
    	// Set before populateButtons because addButton reads it for the layout params.
    	isTablet = DeviceUtils.isTablet(activity);
    	populateButtons();
    	return root;
    }
    
	/**
	 * Clears the list and holder first, so repeated calls replace the buttons; the order of the
	 * checks below is the on-screen order.
	 */
	public void populateButtons() {
		
		// configuring UI buttons
		buttons = ListFactory.newArrayList();
		ViewGroup holder = (ViewGroup)root.findViewById(R.id.btn_holder);
		holder.removeAllViews();
		
    	if (ServiceFeatureFlags.isAlwaysAllowed()) {
    		addButton("printer", holder, R.drawable.icon_settings_printer, R.string.settings_printer);
    	}
    	if (ServiceFeatureFlags.isPrinterSupported()) {
    		addButton("menu", holder, R.drawable.icon_settings_menu, R.string.settings_menu);
    	}
    	if (ServiceFeatureFlags.isIntegrationAllowed()) {
    		addButton("libraries", holder, R.drawable.icon_settings_libs, R.string.settings_libraries);
    	}
    	if (ServiceFeatureFlags.isCloudPrintSupported()) {
    		addButton("cloud", holder, R.drawable.icon_settings_cloud, R.string.settings_cloud);
    	}
    	if (ServiceFeatureFlags.isEnabledAlways()) {
    		addButton("dialog", holder, R.drawable.icon_settings_dialogs, R.string.settings_dialogs);
    	}
    	if (ServiceFeatureFlags.isStandardEdition()) {
    		addButton("theme", holder, R.drawable.icon_settings_theme, R.string.settings_theme);
    	}
    	if (ServiceFeatureFlags.isStandardCampaign()) {
    		addButton("language", holder, R.drawable.icon_settings_langs, R.string.settings_language);
    	}
    	if (ServiceFeatureFlags.isAlwaysVisible()) {
    		addButton("advanced", holder, R.drawable.icon_settings_advanced, R.string.settings_advanced);
    	}

		// set buttons listener
		for (DashboardButton button : buttons) {
			// clickListener is an instance field initialized at construction, so it is already set
			// when onCreateView first gets here.
			button.setOnClickListener(clickListener);
		}
	};

	/**
	 * On phones the buttons share the holder equally through weight 1.0; tablets keep default
	 * params.
	 */
	private void addButton(String type, ViewGroup holder, int drawableId, int nameId) {
		DashboardButton button = new DashboardButton(activity, 
				drawableId, getResources().getString(nameId), "settings");
		button.setTag(type);
		if (!isTablet) {
			button.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, 
					ViewGroup.LayoutParams.FILL_PARENT, 
					1.0f));
		}
		holder.addView(button);
		buttons.add(button);
	}
    

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	populateButtons();
    	// Rebuilt buttons start unchecked, so tablets re-check the current selection.
    	if (isTablet) {
    		highlightSelected(curType);
    	}
    }
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		View details = activity.findViewById(R.id.details);
		hasDetails = details != null && details.getVisibility() == View.VISIBLE;

		if (hasDetails) {
			// A fresh start opens "printer"; after recreation the existing details fragment is
			// left in place and only the highlight is restored.
			if (savedInstanceState == null) {
	    		showType("printer");
			} else {
				curType = savedInstanceState.getString("curType");
				highlightSelected(curType);
			}
		}
	}	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("curType", curType);
	}
	
	void showType(String type) {
		
		curType = type;
		
		if (hasDetails) {
			
			highlightSelected(curType);
	    	
			Fragment details = getFragmentManager().findFragmentById(R.id.details);
			String shownType;
			// Any other fragment type counts as "printer", so a non-settings fragment is not
			// replaced when "printer" is chosen.
			if (details instanceof SettingsDetailsFragment) {
				shownType = ((SettingsDetailsFragment)details).getType();
			} else {
				shownType = "printer";
			}
			// An empty pane always gets a new fragment; a matching shown type keeps the current
			// one.
			if (details != null && shownType.equals(curType)) {
				return;
			}

			details = SettingsDetailsFragment.newInstance(curType, isTablet);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.details, details);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			// commitAllowingStateLoss does not throw if the activity's state has already been
			// saved.
			ft.commitAllowingStateLoss();
			
		} else {
			
			Intent intent = new Intent();
			// "printer" is the only type sent to ActivityOptions, carrying the activity's context
			// type instead of a "type" extra.
			if (!"printer".equals(curType)) {
				intent.setClass(activity, ActivitySettingsDetails.class);
				intent.putExtra("type", curType);
			} else {
				intent.setClass(activity, ActivityOptions.class);
				intent.putExtra("context_type", activity.getContextType());
			}
			startActivity(intent);
			
		}
		
	}
	
	/**
	 * The parameter shadows the field; a null type leaves every button as it is.
	 */
	private void highlightSelected(String curType) {
		if (curType != null) {
    		// Every tag passed here comes from a button or "printer"; the found button is checked
    		// and all others are unchecked.
    		DashboardButton button = (DashboardButton) root.findViewWithTag(curType);
    		button.setChecked(true);
    		for (DashboardButton btn : buttons) {
    			if (button != btn) btn.setChecked(false);
    		}
		}
	}
	
	/**
	 * Shared by every button; the clicked view's tag selects the type.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showType((String)v.getTag());
		}
	};

}
