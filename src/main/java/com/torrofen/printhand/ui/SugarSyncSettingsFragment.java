/*
 * Shows the SugarSync settings screen and keeps its dashboard container in step with whether a
 * SugarSync refresh token is stored. When the activity is created, it first moves any tokens from
 * the older "sugarsync" preferences into the "CLOUD" preferences. It then either shows an auth
 * dialog, which reports back through messageHandler, or places an authorized SugarSyncFragment in
 * the dashboard. onResume swaps the dashboard fragment when its "authorized" argument no longer
 * matches the stored token. activity and prefs are set in onActivityCreated, and the handler,
 * onResume and hasRefreshToken rely on them being set.
 */
package com.torrofen.printhand.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.ui.dialog.SugarSyncAuthDialog;
import com.dynamixsofthui.printhandhui.R;

public class SugarSyncSettingsFragment extends BaseFragment {

    /**
     * Stays null until onActivityCreated, so handler messages that dismiss dialogs or show errors
     * depend on that callback having run.
     */
    HostActivity activity;

    /**
     * The "CLOUD" preferences, which hold the tokens after migration.
     */
    SharedPreferences prefs;

    /**
     * Results from SugarSyncAuthDialog arrive here, and msg.what picks which dashboard variant to
     * show. A value of 0 gives an unauthorized dashboard, 1 gives an authorized one after
     * dismissing dialogs, and 2 gives an unauthorized one plus a progress or error display.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            SugarSyncFragment sugarSyncFragment = null;
            
            switch (msg.what) {
                case 0: {
                    sugarSyncFragment = SugarSyncFragment.newInstance(false);
                    break;
                }
                case 1: {
                    sugarSyncFragment = SugarSyncFragment.newInstance(true);
                    activity.dismissDialogs();
                    break;
                }
                case 2: {
                    sugarSyncFragment = SugarSyncFragment.newInstance(false);
            		activity.dismissDialogs();
                    
                    // arg1 of 0 means obj is progress text. Otherwise arg1 is an error id, and a
                    // non-null obj adds a detail string, e.g. what=2, arg1=0 with a text shows
                    // progress.
                    if (msg.arg1 == 0) {
	                	activity.showProgress((String) msg.obj);
                    } else {
                    	if (msg.obj == null) {
                    		activity.showErrorById(msg.arg1);
                    	} else {
                    		activity.showErrorWithDetail(msg.arg1, (String) msg.obj);
                    	}
                    }
                    break;
                }
            }
          
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);

            transaction.replace(R.id.sugarsync_dashboard2, sugarSyncFragment);
            // Allowing state loss lets the swap happen even if the message arrives after the host
            // saved its state, at the cost of the change possibly being lost on restore.
            transaction.commitAllowingStateLoss();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        
        View view = null;
        
        // With no container there is nothing to attach to, so a null view is returned and no UI is
        // built.
        if (container != null) {
        	view = inflater.inflate(R.layout.fragment_details_sugarsync, null);

        	// The layout is inflated without a parent, so its root gets no layout params from XML
        	// and is set to fill both dimensions here.
        	view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        }
      
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = (HostActivity)getActivity();
        
        prefs = activity.getSharedPreferences("CLOUD", Context.MODE_PRIVATE);

        // Runs before any token check so that tokens still in the old file count as signed in.
        migrateCredentials();
        
        // Looking up by tag reuses a dialog that is already showing instead of stacking a second
        // one.
        SugarSyncAuthDialog authDialog = (SugarSyncAuthDialog) getFragmentManager().findFragmentByTag("DialogFragmentSugarSyncAuth");

        // On a restore the fragment manager brings back the dialog itself, so only the handler of
        // this new instance has to be attached.
        if (savedInstanceState == null) {
            if (!hasRefreshToken()) {
                if (authDialog == null) {
                    authDialog = new SugarSyncAuthDialog();
                    authDialog.setResultHandler(messageHandler);
                    authDialog.show(getFragmentManager(), "DialogFragmentSugarSyncAuth");
                } else {
                    authDialog.setResultHandler(messageHandler);
                }
            } else {
                Fragment sugarSyncFragment = getFragmentManager().findFragmentById(R.id.sugarsync_dashboard2);
                // A replace happens only when the container lacks a SugarSyncFragment, so an
                // existing dashboard is kept.
                if (sugarSyncFragment == null || !(sugarSyncFragment instanceof SugarSyncFragment)) {
                    sugarSyncFragment = SugarSyncFragment.newInstance(true);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                    transaction.replace(R.id.sugarsync_dashboard2, sugarSyncFragment);
                    transaction.commitAllowingStateLoss();
                }
            }
        } else {
            if (authDialog != null) {
                authDialog.setResultHandler(messageHandler);
            }
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        Fragment sugarSyncFragment = getFragmentManager().findFragmentById(R.id.sugarsync_dashboard2);
        if (sugarSyncFragment == null || !(sugarSyncFragment instanceof SugarSyncFragment)) {
        	return;
        }
        
        // Relies on newInstance having stored an "authorized" argument. For example, a dashboard
        // built as authorized whose token has since been removed is replaced by an unauthorized
        // one.
        if (sugarSyncFragment.getArguments().getBoolean("authorized")) {
    		if (!hasRefreshToken()) {
    			sugarSyncFragment = SugarSyncFragment.newInstance(false);
    			FragmentTransaction transaction = getFragmentManager().beginTransaction();
    			transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
    			transaction.replace(R.id.sugarsync_dashboard2, sugarSyncFragment);
    			transaction.commitAllowingStateLoss();
    		}
    	} else {
    		if (hasRefreshToken()) {
    			sugarSyncFragment = SugarSyncFragment.newInstance(true);
    			FragmentTransaction transaction = getFragmentManager().beginTransaction();
    			transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
    			transaction.replace(R.id.sugarsync_dashboard2, sugarSyncFragment);
    			transaction.commitAllowingStateLoss();
    		}
    	}
    }

    private boolean hasRefreshToken() {
        // Only the key's presence is tested: any non-null stored value counts as signed in.
        return prefs.getString("SugarSyncRefreshToken", null) != null;
    }

    // Moves the SugarSync tokens from the legacy "sugarsync" preferences into the cloud preferences.
    private void migrateCredentials() {
    	SharedPreferences oldPrefs = activity.getSharedPreferences("sugarsync", Context.MODE_PRIVATE);
        String refreshToken = oldPrefs.getString("SugarSyncRefreshToken", null);
        String accessToken = oldPrefs.getString("SugarSyncAccessToken", null);
        long expiration = oldPrefs.getLong("SugarSyncExpiration", 0);

        // The move happens only when all three values exist and the expiration is nonzero;
        // otherwise the old file is left as it is.
        if (refreshToken != null && accessToken != null && expiration != 0) {
        	SharedPreferences.Editor editor = prefs.edit();
            editor.putString("SugarSyncRefreshToken", refreshToken);
            editor.putString("SugarSyncAccessToken", accessToken);
            editor.putLong("SugarSyncExpiration", expiration);
            // The new copy is written before the old keys are removed, so a failure between the
            // two commits leaves the tokens in both files rather than in neither.
            editor.commit();
            
            editor = oldPrefs.edit();
            editor.remove("SugarSyncRefreshToken");
	        editor.remove("SugarSyncAccessToken");
	        editor.remove("SugarSyncExpiration");
	        editor.commit();
        }
	}
    
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Two-pane mode is detected by a visible details view. Only then do the details and cloud
		// file list containers hold fragments to clear.
		boolean twoPane = false;
		View v = getActivity().findViewById(R.id.details);
		if (v != null && v.getVisibility() == View.VISIBLE) {
			twoPane = true;
		}
		
		if (twoPane) {
			Fragment fragment = getFragmentManager().findFragmentById(R.id.sugarsync_details2);
			if (fragment != null) {
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
				transaction.remove(fragment);
				// A failed commit is logged and swallowed so that teardown continues with the
				// remaining containers.
				try {
					transaction.commitAllowingStateLoss();
				} catch (Exception e) {
					CrashReporter.logException(e);
					e.printStackTrace();
				}
			}
			fragment = getFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
			if (fragment != null) {
				// The file browser's view teardown is run directly before the fragment is removed.
				if (fragment instanceof FileBrowserFragment2) {
					((FileBrowserFragment2)fragment).onDestroyView();
				}
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
				transaction.remove(fragment);
				try {
					transaction.commitAllowingStateLoss();
				} catch (Exception e) {
					CrashReporter.logException(e);
					e.printStackTrace();
				}
			}
		}
		
		// The dashboard fragment is removed in every layout, not just two-pane.
		Fragment fragment = getFragmentManager().findFragmentById(R.id.sugarsync_dashboard2);
		if (fragment != null) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
			transaction.remove(fragment);
			try {
				transaction.commitAllowingStateLoss();
			} catch (Exception e) {
				CrashReporter.logException(e);
				e.printStackTrace();
			}
		}
		
	}
    
}
