/*
 * Shows a remote printer step whose content follows network availability. onResume draws the
 * current state, then registers a connectivity broadcast receiver, and onPause unregisters it. The
 * receiver compares fresh availability with the connected flag. Going offline redraws at once.
 * Going online goes through handler, which redraws 200 ms later. When online, showConnectionState
 * puts a new PrinterDetailsFragment built with "business" into the details container.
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

public class BusinessWizardFragment extends WizardStepFragment {

	/**
	 * Views looked up in onCreateView; showConnectionState switches their text and visibility
	 * between the online and offline layouts.
	 */
	protected TextView wizardText;
	protected View dontSeePrinterButton;
	protected TextView onlineStatusText;
	
	protected View settingsButton;
	protected View listPanel;
	
	/**
	 * Last state drawn by showConnectionState or recorded by the receiver; onReceive compares
	 * against it to tell a real transition from a repeat broadcast.
	 */
	boolean connected;
	
	protected BroadcastReceiver connectivityReceiver;
	
	/**
	 * Built with the no-argument constructor, so it is bound to the Looper of the thread that
	 * creates the fragment, and the delayed redraw runs there.
	 */
	protected Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// What 0 is the only message handled; the receiver sends it on an offline-to-online
			// change, and any other what is ignored.
			case 0:
				// Going online is handled 200 ms later. By then the wizard may be finishing or isAdded()
				// may be false, so both are checked before any view is touched.
				postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if (wizard == null || wizard.isFinishing()) {
							return;
						}
						if (!isAdded()) {
							return;
						}
						// Availability is read again rather than assumed true, since the network
						// may have dropped during the 200 ms wait.
						showConnectionState(isConnected());
					}
				}, 200);
				break;
			}
		}
		
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_business);
		// creating connectivity catching broadcast receiver
		connectivityReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// For example, with connected false and the network now up, message 0 is sent and
				// the redraw follows after 200 ms; with connected true and the network down, the
				// offline layout is drawn now, which also sets connected to false.
				boolean isConnected = isConnected();
				if (isConnected && !connected) {
					handler.sendEmptyMessage(0);
				} else if (!isConnected && connected) {
					showConnectionState(isConnected);
				} else {
					// No transition, so only the flag is refreshed and nothing is redrawn.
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
				// The offline path's way out: system wireless settings open, and on return
				// onResume redraws with the new state.
				wizard.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
		});

        dontSeePrinterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only visible while online, next to the printer list.
				wizard.showStep("business_no_printer");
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
	 * connected is written first so the next broadcast is compared with what is on screen. Online
	 * shows the list panel and the "don't see my printer" button. Offline shows the status text
	 * and the settings button.
	 */
	private void showConnectionState(boolean isConnected) {
		connected = isConnected;
		// text
		stepText.setText("#2.7");
		wizardText.setText(getResources().getString(isConnected? R.string.wizard_text_remote : R.string.wizard_text_no_internet));
		// status
		showServiceOff(isConnected);
		onlineStatusText.setVisibility(isConnected? View.GONE : View.VISIBLE);
		settingsButton.setVisibility(isConnected? View.GONE : View.VISIBLE);
		dontSeePrinterButton.setVisibility(isConnected? View.VISIBLE : View.GONE);
		listPanel.setVisibility(isConnected? View.VISIBLE : View.GONE);
		// show list
		if (isConnected) {
	        // A fresh fragment replaces the container's content on every online redraw, including
	        // each onResume. commitAllowingStateLoss lets the delayed redraw commit even after
	        // state has been saved, at the cost of that transaction not being kept.
	        PrinterDetailsFragment f = (PrinterDetailsFragment) getFragmentManager().findFragmentById(R.id.details);
	        f = PrinterDetailsFragment.newInstance("business", true);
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
	 * Uses the wizard activity as the context for the network check.
	 */
	public boolean isConnected() {
		return ActivityUtil.isNetworkAvailable(wizard);
	}
	
    @Override
    public void onResume() {
    	super.onResume();
    	// Drawing before registering sets connected, so the first broadcast the receiver gets is
    	// compared with the state already shown.
    	showConnectionState(isConnected());
		wizard.registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume(). An unregister without a matching register makes
		// unregisterReceiver throw IllegalArgumentException.
		wizard.unregisterReceiver(connectivityReceiver);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Only the reference is dropped here; unregistering is left to onPause, which runs before
		// this.
		connectivityReceiver = null;
	}

}
