package com.torrofen.printhand.ui.wizard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.ui.PrinterDetailsFragment;
import com.torrofen.printhand.util.ActivityUtil;
import com.torrofen.printhandutils.IntentHelper;
import com.dynamixsofthui.printhandhui.R;

public class WifiSmbFragment extends WizardStepFragment {

	/**
	 * Visible only in the connected layout, where it opens the no-printer step for the current
	 * mode.
	 */
	protected View noPrinterButton;
	protected View radioGroup;
	protected TextView wifiStatusText;
	protected TextView wizardText;
	protected View listPanel;
	protected BroadcastReceiver wifiStateReceiver;
	/**
	 * Last Wi-Fi state seen, as a WifiManager WIFI_STATE_* value; the receiver compares new states
	 * against it to detect moves into and out of the enabled state.
	 */
	protected int currentState;
	/**
	 * Indexed directly by the WifiManager state value, so it needs an entry for each state from
	 * WIFI_STATE_DISABLING (0) to WIFI_STATE_UNKNOWN (4).
	 */
	protected String[] statusTexts;
	protected boolean smbMode;
	/**
	 * Set by tapping the link in the prompt. Once true, updateState() shows the connected layout
	 * whatever the radio reports, and nothing in this class resets it.
	 */
	protected boolean retryRequested;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_wifi_smb);

		statusTexts = getResources().getStringArray(R.array.wifi_statuses);

		smbMode = "smb".equals(getType());

		noPrinterButton = view.findViewById(R.id.dont_see_my_printer_button);
		radioGroup = view.findViewById(R.id.radiogroup);
		wifiStatusText = (TextView) view.findViewById(R.id.wizard_wifi_status_text);

		TextView wizardTitle = (TextView) view.findViewById(R.id.wizard_step_title);
		wizardTitle.setText(smbMode ? R.string.wizard_title_smb : R.string.wizard_title_wifi);

		wizardText = (TextView) view.findViewById(R.id.wizard_text);
		listPanel = view.findViewById(R.id.list_panel);

		final RadioButton switchWifiOn = ((RadioButton) view.findViewById(R.id.switch_wifi_on));
		final RadioButton wifiSettingsButton = ((RadioButton) view.findViewById(R.id.wifi_settings));

		nextButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (switchWifiOn.isChecked()) {
					// The radio is switched on only from the fully disabled state; in any other
					// state, such as enabling or already enabled, the tap does nothing and the
					// receiver reacts when the radio reports its next state.
					if (getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
						try {
							((WifiManager) wizard.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
						} catch (SecurityException e) {
							// When the app may not toggle Wi-Fi, the settings screen opens instead
							// so the user can switch it on, and the exception is logged and
							// reported.
							IntentHelper.openSettings(wizard, 0);
							e.printStackTrace();
							CrashReporter.logException(e);
						}
					}
				} else if (wifiSettingsButton.isChecked()) {
					IntentHelper.openSettings(wizard, 0);
				} else {
					Toast.makeText(wizard, R.string.toast_choose, Toast.LENGTH_SHORT).show();
				}
			}
		});
		noPrinterButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				wizard.showStep(smbMode ? "smb_no_printer" : "wifi_no_printer");
			}
		});
		backButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				navigateBack();
			}
		});

		wifiStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// There are three cases. A new move into enabled starts the connection poll
				// instead of redrawing at once, since an enabled radio has not yet joined a
				// network. Leaving enabled redraws the disconnected layout. Anything else,
				// including a repeated enabled broadcast, only relabels the status line. Example:
				// DISABLED (1) to ENABLING (2) only relabels, then ENABLED (3) starts the poll.
				int wifiState = getWifiState();
				if (wifiState == WifiManager.WIFI_STATE_ENABLED && currentState != wifiState) {
					currentState = wifiState;
					messageHandler.sendEmptyMessage(0);
				} else if (wifiState != WifiManager.WIFI_STATE_ENABLED && currentState == WifiManager.WIFI_STATE_ENABLED) {
					updateState(wifiState);
				} else {
					showStatusText(wifiState);
					currentState = wifiState;
				}
			}
		};
		return view;
	}

	private int getWifiState() {
		return ((WifiManager) wizard.getSystemService(Context.WIFI_SERVICE)).getWifiState();
	}

	private void updateState(int state) {
		currentState = state;
		// The connected layout appears when the radio is enabled or after the link was tapped, so
		// the printer list can be reached even while Wi-Fi reports off.
		boolean connected =
			retryRequested || state == WifiManager.WIFI_STATE_ENABLED;

		stepText.setText(smbMode ? "#2.4" : "#2.1");

		CharSequence wizardTextContent = getResources().getString(smbMode ? (connected ? R.string.wizard_text_smb : R.string.wizard_text_no_smb) : (connected ? R.string.wizard_text_wifi : R.string.wizard_text_no_wifi));
		if (!connected) {
			MovementMethod m = wizardText.getMovementMethod();
			// A ClickableSpan only receives taps when the TextView uses LinkMovementMethod; it is
			// installed once and kept across redraws.
			if ((m == null) || !(m instanceof LinkMovementMethod)) {
				wizardText.setMovementMethod(LinkMovementMethod.getInstance());
			}
			// the text marked with *** becomes a link that shows the connected state anyway
			wizardTextContent = ActivityUtil.setSpanBetweenTokens(wizardTextContent, "***", new ForegroundColorSpan(0xFF4444FF), new UnderlineSpan(), new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					retryRequested = true;
					// Redraws with the last known state; because retryRequested is now true, the
					// connected layout is chosen.
					updateState(currentState);
				}
			});
		}
		wizardText.setText(wizardTextContent, TextView.BufferType.SPANNABLE);
		showStatusText(state);

		// The two layouts exclude each other: the status line, radio choices and Next show only
		// while disconnected, and the no-printer button and list show only while connected.
		wifiStatusText.setVisibility(connected ? View.GONE : View.VISIBLE);
		radioGroup.setVisibility(connected ? View.GONE : View.VISIBLE);
		nextButton.setVisibility(connected ? View.GONE : View.VISIBLE);
		noPrinterButton.setVisibility(connected ? View.VISIBLE : View.GONE);
		listPanel.setVisibility(connected ? View.VISIBLE : View.GONE);

		// Each connected redraw puts a fresh "smb" or "wifi" details fragment in place. Unlike
		// commitAllowingStateLoss, commit() throws IllegalStateException if it runs after the
		// host's state has been saved.
		if (connected) {
			PrinterDetailsFragment details = (PrinterDetailsFragment) getFragmentManager().findFragmentById(R.id.details);
			PrinterDetailsFragment printerDetailsFragment = PrinterDetailsFragment.newInstance(smbMode ? "smb" : "wifi", true);
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.details, printerDetailsFragment);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.commit();
		}
	}

	private void showStatusText(int state) {
		// The state value is the array index; for example, WIFI_STATE_ENABLED (3) shows
		// statusTexts[3].
		wifiStatusText.setText(statusTexts[state]);
	}

	/**
	 * Created without a Looper argument, so it runs on the looper of the thread that constructs
	 * the fragment, and its callbacks touch views on that thread.
	 */
	protected Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// An enabled radio does not mean a network has been joined, so the check repeats
				// every 200 ms until it is connected. It stops when the activity is gone or
				// finishing, when isAdded() is false, or when the step pauses (onResume() redraws).
				postDelayed(new Runnable() {
					@Override
					public void run() {
						if (wizard != null && !wizard.isFinishing() && isAdded()) {
							if (ActivityUtil.isWifiConnected(wizard)) {
								updateState(WifiManager.WIFI_STATE_ENABLED);
							} else {
								messageHandler.sendEmptyMessage(0);
							}
						}
					}
				}, 200);
				break;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();

		// Broadcasts sent while paused were missed, so each resume redraws from the current state.
		// Registering for this sticky broadcast delivers the current state at once; since
		// updateState() has just set currentState, that first delivery only refreshes the status
		// line.
		updateState(getWifiState());
		wizard.registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Must stay paired with the registration in onResume(). Unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		wizard.unregisterReceiver(wifiStateReceiver);
		// Removes every queued message and posted Runnable of this handler, which ends a poll loop
		// in progress.
		messageHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A new receiver is built in the next onCreateView(), before onResume() registers it
		// again.
		wifiStateReceiver = null;
	}
}
