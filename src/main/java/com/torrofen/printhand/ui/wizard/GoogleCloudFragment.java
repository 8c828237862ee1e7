/*
 * Shows the cloud printer step, whose content follows network availability. onResume draws the
 * state and registers a connectivity receiver, and onPause unregisters it. The receiver compares
 * fresh availability with the connected flag. Going offline redraws immediately, while going
 * online is posted to handler and redrawn after 200 ms. While online, a PrinterDetailsFragment
 * built with "cloud" fills the details container.
 */
package com.torrofen.printhand.ui.wizard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.ui.PrinterDetailsFragment;
import com.torrofen.printhand.util.ActivityUtil;

/**
 * Google Cloud wizard step: shows the printer list while online and a connectivity prompt otherwise.
 *
 */
public class GoogleCloudFragment extends WizardStepFragment {

	/**
	 * Found once per onCreateView; showConnectionState swaps them between the online list layout
	 * and the offline prompt.
	 */
	protected TextView wizardText;
	protected View dontSeePrinterButton;
	protected TextView onlineStatusText;
	
	protected View settingsButton;
	protected View listPanel;
	
	/**
	 * Holds the state last shown or recorded; onReceive compares against it, so repeated
	 * broadcasts with the same state cause no redraw.
	 */
	boolean connected;
	
	protected BroadcastReceiver connectivityReceiver;
	
	/**
	 * The no-argument constructor binds it to the Looper of the thread creating the fragment,
	 * which is where the delayed redraw runs.
	 */
	protected Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Only what 0 is handled; it marks an offline-to-online change reported by the
			// receiver.
			case 0:
				// The online redraw waits 200 ms. Because the step may be gone by then, the wizard
				// and isAdded() are checked again first.
				postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if (wizard == null || wizard.isFinishing()) {
							return;
						}
						if (!isAdded()) {
							return;
						}
						// Network state is checked again rather than taken as online, since it may
						// have changed during the wait.
						showConnectionState(isConnected());
					}
				}, 200);
				break;
			}
		}
		
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_google_cloud);
		// creating connectivity catching broadcast receiver
		connectivityReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// For example, if connected is true and the network is now down, the offline
				// prompt is drawn at once and connected becomes false. If connected is false and
				// the network is up, message 0 is sent.
				boolean isConnected = isConnected();
				if (isConnected && !connected) {
					handler.sendEmptyMessage(0);
				} else if (!isConnected && connected) {
					showConnectionState(isConnected);
				} else {
					// Same state as before: the flag is updated and the screen left as it is.
					connected = isConnected;
				}
			}
		};		
		
        settingsButton = view.findViewById(R.id.settings_button);
        dontSeePrinterButton = view.findViewById(R.id.dont_see_my_printer_button);
        onlineStatusText = (TextView) view.findViewById(R.id.wizard_online_status_text);
		wizardText = (TextView) view.findViewById(R.id.wizard_text);
        
        listPanel = view.findViewById(R.id.list_panel);

        settingsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Offline users reach system wireless settings here; coming back runs onResume,
				// which redraws.
				wizard.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
		});

        dontSeePrinterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Visible only while online, alongside the cloud printer list.
				wizard.showStep("google_cloud_no_printer");
			}
		});

        backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				navigateBack();
			}
		});	
        
        return view;
	}
	
	/**
	 * Writing connected before any view change keeps the receiver's comparison in step with the
	 * screen. Online shows the list panel and the "don't see my printer" button; offline shows the
	 * status text and the settings button.
	 */
	private void showConnectionState(boolean isConnected) {
		connected = isConnected;
		// text
		stepText.setText("#2.5.2");
		wizardText.setText(getResources().getString(isConnected? R.string.wizard_text_google_cloud : R.string.wizard_text_no_internet));
		// status
		showServiceOff(isConnected);
		onlineStatusText.setVisibility(isConnected? View.GONE : View.VISIBLE);
		settingsButton.setVisibility(isConnected? View.GONE : View.VISIBLE);
		dontSeePrinterButton.setVisibility(isConnected? View.VISIBLE : View.GONE);
		listPanel.setVisibility(isConnected? View.VISIBLE : View.GONE);
		// show list
		if (isConnected) {
	        // Every online redraw, including each onResume, replaces the container with a new
	        // fragment. commitAllowingStateLoss avoids failing when the delayed redraw lands after
	        // state was saved; such a transaction is not kept.
	        PrinterDetailsFragment f = (PrinterDetailsFragment) getFragmentManager().findFragmentById(R.id.details);
	        f = PrinterDetailsFragment.newInstance("cloud", true);
	        FragmentTransaction ft = getFragmentManager().beginTransaction();
	        ft.replace(R.id.details, f);
	        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	        ft.commitAllowingStateLoss();
		}

	}
	
	private void showServiceOff(boolean isConnected) {
		onlineStatusText.setText(getResources().getString(R.string.label_connectivity_service_off));
	}

	/**
	 * The wizard activity is the context passed to the network check.
	 */
	public boolean isConnected() {
		return ActivityUtil.isNetworkAvailable(wizard);
	}
	
    @Override
    public void onResume() {
    	super.onResume();
    	// Drawing first sets connected before registration, so the receiver's first comparison
    	// matches the screen.
    	showConnectionState(isConnected());
		wizard.registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }
	
	@Override
	public void onPause() {
		super.onPause();
		// Unregisters what onResume() registered. Unregistering a receiver that was never registered
		// throws IllegalArgumentException, so the two calls must stay paired.
		wizard.unregisterReceiver(connectivityReceiver);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// onCreateView builds a new receiver each time, so this one is only dropped after onPause() has
		// unregistered it.
		connectivityReceiver = null;
	}

}
