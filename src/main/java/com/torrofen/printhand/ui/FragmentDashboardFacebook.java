/*
 * Builds a Facebook dashboard with a single button tagged "fb_albums" and routes a tap either to a
 * details pane in the same activity or to a separate details activity. onCreateView inflates the
 * layout and fills the buttons. onActivityCreated then decides whether a visible details pane
 * exists and restores the last selection, which onSaveInstanceState stores under "curType".
 * showType checks the Facebook access token first and, without a valid token, clicks the login
 * button instead of navigating.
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
import com.torrofen.CrashReporter;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.ui.widget.DashboardButton;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.ListFactory;
import com.facebook.AccessToken;
import com.facebook.login.widget.LoginButton;

import java.util.ArrayList;

public class FragmentDashboardFacebook extends Fragment {

	/**
	 * Cast to ActivityFacebook because showType writes the chosen type into its currentType field.
	 */
	private ActivityFacebook activity;
    private ViewGroup root;
	/**
	 * True only when R.id.details exists and is VISIBLE; set in onActivityCreated, and it decides
	 * between pane and activity in showType.
	 */
	boolean hasDetails;
	/**
	 * Set in onCreateView before populateButtons, since addButton and the phone-only cleanup both
	 * read it.
	 */
	boolean isTablet;
	/**
	 * "splash" means no real selection, so highlighting is skipped for it.
	 */
	String curType;
	ArrayList<DashboardButton> buttons;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// With a null parent, the layout_* attributes on the layout's root are not applied.
    	root = (ViewGroup) inflater.inflate(R.layout.fragment_facebook_dashboard, null);
    	activity = (ActivityFacebook) getActivity();
    	isTablet = DeviceUtils.isTablet(activity);
    	// Must run after root and isTablet are assigned, because populateButtons reads both.
    	populateButtons();
    	return root;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	if (activity == null) {
        	activity = (ActivityFacebook) getActivity();
    	}
    }
    
	/**
	 * Clears the list and the holder before adding, so a second call after a configuration change
	 * replaces the buttons rather than duplicating them. Each button's tag is the type string that
	 * the click listener passes to showType.
	 */
	public void populateButtons() {
		
		// configuring UI buttons
		buttons = ListFactory.newArrayList();
		ViewGroup holder = (ViewGroup)root.findViewById(R.id.btn_holder);
		holder.removeAllViews();
		addButton("fb_albums", holder, R.drawable.icon_facebook_gallery, R.string.btn_fb_albums);
		
		// set buttons listener
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showType((String)v.getTag());
			}
		};
		for (DashboardButton button : buttons) {
			button.setOnClickListener(clickListener);
		}
		
		// remove details on phones if necessary
		if (!isTablet) {
			// On phones a details fragment left in R.id.details is cleaned up and removed; any
			// exception is logged and swallowed so the dashboard still builds.
			BaseFragment details = (BaseFragment) getFragmentManager().findFragmentById(R.id.details);
			if (details != null) {
				try {
					details.cleanup();
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.remove(details);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					// commitAllowingStateLoss does not throw if the activity's state has already
					// been saved.
					ft.commitAllowingStateLoss();
				} catch (Exception e) {
					e.printStackTrace();
					CrashReporter.logException(e);
				}
			}
		}
	};

	/**
	 * Appends to buttons, so the listener loop in populateButtons covers every button added here.
	 */
	private void addButton(String type, ViewGroup holder, int drawableId, int nameId) {
		DashboardButton button = new DashboardButton(getActivity(),
				drawableId, getResources().getString(nameId), null);
		button.setTag(type);
		// On phones, FILL_PARENT with weight 1.0 makes the buttons share the holder equally;
		// tablets keep the holder's default params.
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
    	
    	// The rebuilt buttons start unchecked, so the one tagged curType is checked again and
    	// every other one is unchecked, e.g. curType "fb_albums" re-checks the albums button.
    	if (isTablet && curType != null && !"splash".equals(curType)) {
    		DashboardButton button = (DashboardButton) root.findViewWithTag(curType);
    		button.setChecked(true);
    		for (DashboardButton btn : buttons) {
    			if (button != btn) btn.setChecked(false);
    		}
    	}
    }
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		View details = getActivity().findViewById(R.id.details);
		hasDetails = details != null && details.getVisibility() == View.VISIBLE;

		if (savedInstanceState != null) {
			curType = savedInstanceState.getString("curType");
		}
		// Defaults to "splash" only when a pane is visible and nothing was restored.
		if (hasDetails && curType == null) {
			// only in tablet mode without any previous selection
			curType = "splash"; 
		}
	}	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("curType", curType);
	}
	
	void showType(String type) {
		
		// Without a valid token, curType and the pane stay unchanged and only the login flow
		// starts.
		if (!isLoggedIn()) {
			triggerLogin();
			return;
		}
		
		curType = type;
		
		if (hasDetails) {
			
			activity.currentType = type;
			
			if (curType != null && !"splash".equals(curType)) {
	    		DashboardButton button = (DashboardButton) root.findViewWithTag(curType);
	    		button.setChecked(true);
	    		for (DashboardButton btn : buttons) {
	    			if (button != btn) btn.setChecked(false);
	    		}
			}
			
			BaseFragment details = (BaseFragment) getFragmentManager().findFragmentById(R.id.details);
			// When the pane already shows this type, the fragment is kept; highlighting above has
			// still been updated.
			if (details != null && type.equals(details.getType())) {
				return;
			}

			if (details != null) {
				// The outgoing fragment gets cleanup() before it is replaced.
				details.cleanup();
			}
			
			details = BaseFragment.newInstance(type, isTablet);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.details, details);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.commitAllowingStateLoss();
		} else {
			// Single-pane layouts open ActivityDetails, passing the type in the "type" extra.
			Intent intent = new Intent();
			intent.setClass(getActivity(), ActivityDetails.class);
			intent.putExtra("type", type);
			startActivity(intent);
		}
	}
	
	private boolean isLoggedIn() {
		AccessToken token = AccessToken.getCurrentAccessToken();
		// Valid means a current token exists and has not expired.
		return (token != null && !token.isExpired());
	}
	
	private void triggerLogin() {
		// Relies on the inflated layout containing R.id.fb_login_button.
		LoginButton loginButton = (LoginButton) root.findViewById(R.id.fb_login_button);
		loginButton.performClick();
	}
	
}
