/*
 * Options screen for the v2 preview. A Controller arrives as a parcelable extra, is attached to
 * this activity with a message handler, and is initialized. finish returns it in the result intent
 * together with two flags. The handler sets those flags when the controller reports image or
 * options updates, drives the progress dialog, and re-initializes the controller after a library
 * install. Both flags are kept across recreation through the saved state, so the caller still
 * learns of updates made before a configuration change.
 */
package com.torrofen.printhand.ui.phone;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.preview.v2.Controller;
import com.torrofen.printhand.ui.HostActivity;
import com.torrofen.printhand.ui.OptionsFragment2;

import java.lang.ref.WeakReference;

public class ActivityOptionsV2 extends HostActivity {

	private OptionsFragment2 optionsFragment;
	private Controller controller;	
	private Handler handler;
	
	private boolean imageUpdated;
	private boolean optionsUpdated;

	public void onCreate(Bundle savedInstanceState) {
		System.out.println("!! options onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_options);
		helpPage = "options";

		menuDisabled = true;

		handler = new MessageHandler(this);
		
		// The intent must carry a "controller" extra, because it is used right away.
		controller = getIntent().getParcelableExtra("controller");
		controller.attach(this);
		controller.setHandler(handler);
		// The controller is attached and initialized on every creation, including after
		// recreation.
		controller.initialize(true);
		
		// A new fragment is made each time, and replace swaps out any restored fragment in the
		// holder.
		optionsFragment = OptionsFragment2.newInstance();

		if (savedInstanceState == null) {
			imageUpdated = false;
			// On first creation both flags start false. After recreation they are restored from
			// the state saved below.
			optionsUpdated = false;
		} else {
			imageUpdated = savedInstanceState.getBoolean("imageUpdated");
			optionsUpdated = savedInstanceState.getBoolean("optionsUpdated");
		}

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.options_holder, optionsFragment);
		transaction.commit();
		getMenuHelper().setupActionBar(getResources().getString(R.string.label_print_options));
	}

	@Override
	public void onPause() {
		System.out.println("!! options onPause");
		super.onPause();
	}
	
	public void onResume() {
		System.out.println("!! options onResume");
		// The controller is refreshed on every resume, including the first one right after
		// onCreate.
		controller.refresh();
		super.onResume();
	}
	
    @Override
    protected void onSaveInstanceState(Bundle state) {
    	super.onSaveInstanceState(state);
    	state.putBoolean("imageUpdated", imageUpdated);
    	state.putBoolean("optionsUpdated", optionsUpdated);
    }
    
	@Override
	public void finish() {
		Intent data = new Intent();
		data.putExtra("controller", controller);
		data.putExtra("image_updated", imageUpdated);
		data.putExtra("options_updated", optionsUpdated);
		// The result is always RESULT_OK, even when the user leaves with back. The two flags tell
		// the caller what changed.
		setResult(RESULT_OK, data);
		super.finish();
	}

	public void refreshPreview() {
		controller.refresh();
		// The options list is refreshed only when the fragment's isVisible() check passes.
		if (optionsFragment.isVisible()) optionsFragment.refreshOptions();
	}
	
	/**
	 * Lets other code reach the same controller instance that this activity hands back in finish.
	 */
	public Controller getController() {
		return controller;
	}

	// Holds the activity weakly so pending messages do not leak it
    private static class MessageHandler extends Handler {

		private WeakReference<ActivityOptionsV2> activity;
		
		private MessageHandler(ActivityOptionsV2 activity) {
			this.activity = new WeakReference<ActivityOptionsV2>(activity);
		}
    	
        @Override
        public void handleMessage(Message msg) {
        	ActivityOptionsV2 activity = this.activity.get();
        	// Messages that arrive after the activity has been collected are dropped.
        	if (activity == null) return;
            // Codes 1 and 2 set the result flags. Codes 11 to 13 show, update and hide progress.
            // Code 14 re-runs initialize. Every other listed code only logs.
            switch (msg.what) {
                case 1:
                	System.out.println("!! MESSAGE_IMAGE_UPDATED");
                	activity.imageUpdated = true;
                    break;
                case 2:
                	System.out.println("!! MESSAGE_OPTIONS_UPDATED");
                	activity.optionsUpdated = true;
                    break;
                case 3:
                	System.out.println("!! MESSAGE_READY");
                    break;
                case 4:
                	System.out.println("!! MESSAGE_ERROR");
                	break;
                case 5:
                	System.out.println("!! MESSAGE_PERMISSION_REQUIRED");
                	break;
                case 6:
                	System.out.println("!! MESSAGE_LIBRARY_REQUIRED_INSTALL");
                	break;
                case 7:
                	System.out.println("!! MESSAGE_LIBRARY_REQUIRED_REINSTALL");
                	break;
                case 8:
                	System.out.println("!! MESSAGE_LIBRARY_REQUIRED_ALTERNATIVE");
                	break;
                case 9:
                	System.out.println("!! MESSAGE_LIBRARY_REQUIRED_ALTERNATIVE_REINSTALL");
                	break;
                case 10:
                	System.out.println("!! MESSAGE_PASSWORD_REQUIRED");
                	break;
                case 11:
                	System.out.println("!! MESSAGE_SHOW_PROGRESS");
                	activity.showProcessing();
                	break;
                case 12:
                	System.out.println("!! MESSAGE_UPDATE_PROGRESS");
                	// arg1 carries the progress percent.
                	activity.showProgressPercent(msg.arg1);
                	break;
                case 13:
                	System.out.println("!! MESSAGE_HIDE_PROGRESS");
                	activity.dismissDialogs();
                	break;
                case 14:
                	System.out.println("!! MESSAGE_LIBRARY_INSTALLED");
                	// After a library install, initialization runs again with the same argument
                	// used in onCreate.
                	activity.controller.initialize(true);
                	break;
                case 15:
                	System.out.println("!! MESSAGE_ERROR_LIBRARY_INSTALL");
                	break;
                default:
                	System.out.println("!! unknown message");
            }
        }
    }	
	
}
