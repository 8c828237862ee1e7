/*
 * Lists the SugarSync places of a signed-in user and opens one either as a CloudFilterFragment in
 * a details pane or in ActivitySugarSyncDetails. The sign-in state is the "authorized" argument,
 * toggled by the logout button and by messageHandler, which receives the auth dialog's results.
 * loadPlaces runs a background thread that fetches the /user XML and keeps the child elements
 * named in placeKeys as PlaceEntry items. It then builds the buttons on the UI thread, restores
 * the selected place and reports any error that fetchDocument recorded in the shared error fields
 * through showPendingError.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.ui.dialog.SugarSyncAuthDialog;
import com.torrofen.printhand.ui.phone.ActivitySugarSyncDetails;
import com.torrofen.printhand.ui.widget.DashboardButton;
import com.torrofen.printhand.util.ListFactory;
import com.dynamixsofthui.printhandhui.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import java.net.HttpURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SugarSyncFragment extends Fragment {
	
	protected ArrayList<PlaceEntry> places;
	
	protected ArrayList<DashboardButton> placeViews; 
	
	/**
	 * The three tables are parallel: a key's position in placeKeys indexes placeTitles and
	 * placeIcons. For example, "webArchive" is at 2, giving "Web Archive" and icon_ss_web_archive,
	 * so the three tables must keep the same order and length.
	 */
	private static final ArrayList<String> placeKeys = ListFactory.listOf(new String[]{"workspaces", "magicBriefcase", "webArchive", "mobilePhotos", "receivedShares"});
	private static final String[] placeTitles = {"Devices", "My SugarSync", "Web Archive", "Mobile Photos", "Received Shares"};
	private static final int[] placeIcons = {R.drawable.icon_ss_devices, R.drawable.icon_ss_my_sugarsync, R.drawable.icon_ss_web_archive, R.drawable.icon_ss_mobile_photos, R.drawable.icon_ss_shared_folder };
	
	View rootView; 
	Button logoutButton;
	
	boolean hasDetailsPane; 
	HostActivity host;
	/**
	 * An empty string means no place is selected.
	 */
	String currentPlace = "";
	
	/**
	 * fetchDocument sets these on the background thread, and showPendingError reads and clears
	 * them on the UI thread.
	 */
	boolean hasError = false;
	int errorResId = 0;
	String errorMessage = null;

	public static SugarSyncFragment newInstance(boolean isAuthorized) {
		SugarSyncFragment fragment = new SugarSyncFragment();
		Bundle args = new Bundle();
		args.putBoolean("authorized", isAuthorized);
		fragment.setArguments(args);
		return fragment;
	}	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_details_sugarsync_dashboard, null);
        
        logoutButton = (Button)rootView.findViewById(R.id.button_sugarsync_log);
        logoutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// Signing out clears the flag, the buttons and the details, and removes the
					// three stored token preferences. places is set to null so the next loadPlaces
					// fetches again.
					if(isAuthorized()) {
						getArguments().putBoolean("authorized", false);
						logoutButton.setText(R.string.label_sign_in);
						LinearLayout frame = (LinearLayout)rootView.findViewById(R.id.places_holder);
						frame.removeAllViews();
						selectPlace("", false);
						places = null;
						placeViews = null;
						
		        		SharedPreferences prefs = host.getSharedPreferences("CLOUD", 0);
		        		SharedPreferences.Editor editor = prefs.edit();
		        		editor.remove("SugarSyncRefreshToken");
		        		editor.remove("SugarSyncAccessToken");
		        		editor.remove("SugarSyncExpiration");
		        		editor.commit();
					} else {
						// Signing in goes through the dialog, whose outcome arrives in
						// messageHandler.
						SugarSyncAuthDialog dialog = new SugarSyncAuthDialog();
						dialog.setResultHandler(messageHandler);
						dialog.show(getFragmentManager(), "DialogFragmentSugarSyncAuth");
					}
				} catch(Exception e) {
					e.printStackTrace();
					CrashReporter.logException(e);
				}
			}
		});

    	return rootView;
    }
    
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	if(rootView != null && isAuthorized())
    		populatePlaces();
    }
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		host = (HostActivity)getActivity();
		
		View detailsView = host.findViewById(R.id.details);
		// The fragment is in pane mode only when the host has a visible details view. This chooses
		// between embedding places and starting an activity.
		hasDetailsPane = detailsView != null && detailsView.getVisibility() == View.VISIBLE;
		
		if(isAuthorized()) {
			logoutButton.setText(R.string.button_logout);
			loadPlaces(savedInstanceState);
		} else {
			logoutButton.setText(R.string.label_sign_in);
			selectPlace("", false);
		}
	}
	
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("curPlace", currentPlace); 
	}
	
	private boolean isAuthorized() {
		return getArguments().getBoolean("authorized");
	}
    
    private void loadPlaces(final Bundle savedInstanceState) {
		host.showProgress(getResources().getString(R.string.label_processing));

    	(new Thread() {
   			public void run() {
   				
   				// A non-null places list means the places were already loaded, so the fetch is
   				// skipped. A failed fetch still leaves an empty list.
   				if(places == null) {
   					
   					places = ListFactory.newList();
   					placeViews = ListFactory.newList();
   					Document doc = fetchDocument(SugarSyncAuthDialog.api() + "/user");
   					if(doc != null) {
   						NodeList list = doc.getDocumentElement().getChildNodes();
   						for(int i = 0; i < list.getLength(); i++) {
   							Node childNode = list.item(i);
   							String nodeName = childNode.getNodeName();
   							// Elements whose names are not in placeKeys are skipped, and the link
   							// is the text of the element's first child.
   							int index = placeKeys.indexOf(nodeName);   
   							if(index >= 0) {
   								String nodeValue = childNode.getFirstChild().getNodeValue();
   								PlaceEntry entry = new PlaceEntry(index, placeTitles[index], nodeValue);
   								places.add(entry);
   							}
   						}
   					}
   				}
   				
   				if(rootView != null) {
   					populatePlaces();
   				}
   					
   				if(savedInstanceState != null) {
   					currentPlace = savedInstanceState.getString("curPlace");
   					// A missing saved place, or an empty place list, falls back to no selection.
   					if(currentPlace == null || places.size() == 0)
   						currentPlace = "";
   				}
   				
   				if(hasDetailsPane && rootView != null) {
   					// A place is opened only when one was restored, and only in pane mode.
   					selectPlace(currentPlace, !"".equals(currentPlace));
   				}
   				
   				// This runs on every path, so dialogs are dismissed whether or not the fetch
   				// failed.
   				showPendingError();
   			}
   		}).start();
    }
    
    private void populatePlaces() {
		// The buttons are built on the UI thread because loadPlaces calls this from its worker
		// thread.
		host.runOnUiThread(new Runnable() {
    		public void run() {
    		   	LinearLayout holder = (LinearLayout) rootView.findViewById(R.id.places_holder);
    			holder.removeAllViews();
    			
    			for(PlaceEntry entry: places) {
    				try {
    					String text = entry.label;
   						DashboardButton btn = new DashboardButton(getActivity(), placeIcons[entry.index], text, "printer_dashboard");
   						// The tag is the place's link, which lets selectPlace and
   						// placeClickListener find the button again.
   						btn.setTag(entry.value);
   						holder.addView(btn);
   						placeViews.add(btn);
   						btn.setOnClickListener(placeClickListener);
    				} catch(Exception e) {
    					CrashReporter.logException(e);
    				}
    			}

    		}
    	});
    }
    
    private View.OnClickListener placeClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			selectPlace((String)v.getTag(), true);
		}
    };

    /**
     * Records the place as current. In pane mode, it checks the matching button and shows a
     * CloudFilterFragment for the link, with openFragment as its enabled flag. Without a pane, it
     * starts the details activity only when openFragment is true.
     */
    void selectPlace(final String link, boolean openFragment) {
    	currentPlace = link;
    	
    	if(hasDetailsPane) {
    		
    		host.runOnUiThread(new Runnable() {
    			public void run() {
    			   	if(link != null && ! link.equals("")) {
    			   		DashboardButton selectedButton = (DashboardButton) rootView.findViewWithTag(link);
    			   		Iterator<DashboardButton> it = placeViews.iterator();
    			   		while(it.hasNext()) {
    			   			DashboardButton btn = it.next();
    			   			btn.setChecked(selectedButton == btn);
    			   		}
    			   	}
    		    }
    		});
    		
           	Fragment fileFragment = getFragmentManager().findFragmentById(R.id.sugarsync_details2);
        	// The fragment is replaced unless it already shows this link. For example, if "X" is
        	// shown, choosing "X" keeps it and choosing "Y" replaces it. An empty link always
        	// replaces it.
        	if(fileFragment == null || ! (fileFragment instanceof CloudFilterFragment) || ! link.equals(((CloudFilterFragment)fileFragment).getLink()) || link.equals("")) {
			fileFragment = CloudFilterFragment.newInstance(link, true, openFragment);
        		FragmentTransaction transaction = getFragmentManager().beginTransaction();
    			transaction.replace(R.id.sugarsync_details2, fileFragment);
    			transaction.setTransition(0);
    			transaction.commit();
    	   	}
    		
    	} else if(openFragment) {
    		Intent intent = new Intent();
    		intent.setClass(getActivity(), ActivitySugarSyncDetails.class);
    		intent.putExtra("link", link); 
    		DashboardButton btn = (DashboardButton) rootView.findViewWithTag(link); 
    		// The place title is added only if a button with this link exists.
    		if(btn!=null)
    			intent.putExtra("place", btn.getText());    		
    		startActivity(intent);
    	}
    	
    }
    
    private class PlaceEntry {
    	
    	public int index;
    	public String label;
    	public String value;
    	
    	public PlaceEntry(int index, String label, String value) {
    		this.index = index;
    		this.label = label;
    		this.value = value;
    	}
    	
    }
    
    /**
     * 0 only marks the fragment unauthorized. For 1, the arguments bundle is passed to loadPlaces
     * as saved state, and since it has no "curPlace", selection resets to none. For 2, arg1 0
     * means obj is the whole message; otherwise arg1 is a resource id, with obj as a detail when
     * it is non-null.
     */
    private Handler messageHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		Bundle args = getArguments();
    		switch(msg.what) {
				case 0:
					args.putBoolean("authorized", false);
					break;
	    	    case 1: // access granted
	    	    	args.putBoolean("authorized", true);
	    	        logoutButton.setText(R.string.button_logout);
	    	        host.dismissDialogs();
	    	        loadPlaces(args);
	    	        break;
	    	    case 2: //	access request failed
	    	    	args.putBoolean("authorized", false);
	    	    	host.dismissDialogs();
	    	    	if(msg.arg1 == 0)
	    	    		host.showErrorText((String)msg.obj);
	    	    	else if(msg.obj == null)
	    	    		host.showErrorById(msg.arg1);
	    	    	else
	    	    		host.showErrorWithDetail(msg.arg1, (String)msg.obj);
	    	    	break;
	    	}
    	}
    };

    /**
     * GETs the URL with the stored access token. It returns null when there is no token, for any
     * non-2xx status, or on any exception. Failures are recorded in hasError, errorResId and
     * errorMessage for showPendingError to report.
     */
    private Document fetchDocument(String url) {
    	Document doc = null;
    	HttpURLConnection conn = null;
	    try {
			URL listUrl = new URL(url);
			conn = (HttpURLConnection) listUrl.openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setDoInput(true);		
			conn.setUseCaches(false);
			conn.setAllowUserInteraction(false);
			conn.setRequestMethod("GET");
			
			// Any auth failure reported by the token store is copied into this fragment's error
			// fields, and the store's own fields are reset.
			SugarSyncAuthDialog.TokenStore store = new SugarSyncAuthDialog.TokenStore(host);
			String auth = store.getAccessToken();
			if(store.authFailed) {
				hasError = store.authFailed;
				errorResId = store.errorResId;
				errorMessage = store.errorMessage;
				
				store.authFailed = false;
				store.errorResId = 0;
				store.errorMessage = null;
			}
			
			// With no token, no request is sent and null is returned.
			if(auth != null) {
				conn.setRequestProperty("Authorization", auth);
				 
				int status = conn.getResponseCode();
				// For example, 404 records error_http with the server's reason text. Statuses
				// outside 2xx, 4xx and 5xx return null with no error recorded.
				if(status >= 200 && status <= 299) { //OK
					doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new BufferedInputStream(conn.getInputStream()));
				} else if(status >= 400 && status <= 499) { // Client error
					hasError = true;
					errorResId = R.string.error_http;
					errorMessage = conn.getResponseMessage();
				} else if(status >= 500 && status <= 599) { // Server error
					hasError = true;
					errorResId = R.string.error_sugarsync;
					errorMessage = conn.getResponseMessage();
				}
			}
			
		} catch(IOException e) {
			e.printStackTrace();
			hasError = true;
			errorResId = R.string.error_authorization_network;
			errorMessage = null;
		} catch(Exception e) {
			e.printStackTrace();
			CrashReporter.logException(e);
		} finally {
			if(conn != null)
				conn.disconnect();
		}

		return doc;
    }
    
    private void showPendingError() {
    	try {
	    	// Runs on the UI thread: it dismisses dialogs, shows any recorded error with its
	    	// detail when present, and then resets the fields so each error is shown once.
	    	host.runOnUiThread(new Runnable() {
	    		public void run() {
	    	    	try {
	    	    	host.dismissDialogs();
	    	    	if(hasError) {
	    		    	if(errorMessage == null)
	    		    		host.showErrorById(errorResId);
	    		    	else
	    		    		host.showErrorWithDetail(errorResId, errorMessage);
	    	
	    		    	hasError = false;
	    		    	errorResId = 0;
	    		    	errorMessage = null;
	    	    	}
					} catch(Exception e) {
						e.printStackTrace();
						CrashReporter.logException(e);
					}
	    		}
	    	});
    	} catch(Exception e) {
    		e.printStackTrace();
    		CrashReporter.logException(e);
    	}

    }
    
}
