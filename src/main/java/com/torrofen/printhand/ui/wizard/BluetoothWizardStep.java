/*
 * Wizard step for bluetooth printers that follows the adapter state and reshapes its screen to
 * match. While bluetooth is off, the user picks between enabling it and opening the system
 * settings. Once it is on, that choice and the next button are hidden, and a bluetooth
 * PrinterDetailsFragment fills the details panel. onResume reads the current state and registers a
 * receiver for state broadcasts, and onPause unregisters it. A change into the on state reaches
 * the screen only after a 200 ms delay on the handler.
 */
package com.torrofen.printhand.ui.wizard;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.PrinterDetailsFragment;

public class BluetoothWizardStep extends WizardStepFragment {
	
	protected View listPanel;
	protected View radioGroup;
	protected View dontSeeMyPrinterButton;
	protected TextView statusText;
    protected TextView wizardText;
	protected BroadcastReceiver stateReceiver;
	protected int bluetoothState;	
	/**
	 * Maps adapter states to status strings; Integer.MIN_VALUE stands for a missing adapter or a
	 * broadcast that carries no state extra.
	 */
	protected static SparseIntArray statusTextIds = new SparseIntArray(5);
	static {
		statusTextIds.put(BluetoothAdapter.STATE_ON, R.string.bluetooth_status_enabled);
		statusTextIds.put(BluetoothAdapter.STATE_OFF, R.string.bluetooth_status_disabled);
		statusTextIds.put(BluetoothAdapter.STATE_TURNING_ON, R.string.bluetooth_status_enabling);
		statusTextIds.put(BluetoothAdapter.STATE_TURNING_OFF, R.string.bluetooth_status_disabling);
		statusTextIds.put(Integer.MIN_VALUE, R.string.bluetooth_status_unknown);
	}
	
	/**
	 * Message 0 switches the screen to the on state after 200 ms. The runnable checks the wizard
	 * and isAdded() again because the fragment may have been paused or removed during the wait.
	 */
	protected Handler delayHandler = new Handler() {
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 0:
				postDelayed(new Runnable() {
					public void run() {
						if (wizard != null && !wizard.isFinishing() && isAdded()) {
							updateState(BluetoothAdapter.STATE_ON);
						}
					}
				}, 200);
				break;
			}
		}
	};
	
	BluetoothAdapter bluetoothAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_bluetooth);
        
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        dontSeeMyPrinterButton = view.findViewById(R.id.dont_see_my_printer_button);
        
        radioGroup = view.findViewById(R.id.radiogroup);
        statusText = (TextView)view.findViewById(R.id.wizard_bluetooth_status_text);
        wizardText = (TextView)view.findViewById(R.id.wizard_text);
        listPanel = view.findViewById(R.id.list_panel);
        final RadioButton switchBluetoothOn = (RadioButton) view.findViewById(R.id.switch_bluetooth_on);
        final RadioButton bluetoothSettings = (RadioButton) view.findViewById(R.id.bluetooth_settings);
        
        // For this campaign id the settings option is hidden, leaving only the enable choice.
        if(PrintHand.getCampaignId().equals("enginasion"))
        {
        	bluetoothSettings.setVisibility(View.GONE);
        }
        
        nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (switchBluetoothOn.isChecked()) {
					// Asks to enable bluetooth only when it is off. With no adapter the state is
					// Integer.MIN_VALUE, so the click does nothing.
					if(getAdapterState() == BluetoothAdapter.STATE_OFF)
					{
						wizard.startActivity(Intent.createChooser(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), getResources().getString(R.string.error_open_bluetooth_settings)));
					}
				} else if (bluetoothSettings.isChecked()) {
					wizard.startActivity(Intent.createChooser(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), getResources().getString(R.string.error_open_bluetooth_settings)));
				} else {
					Toast.makeText(wizard, R.string.toast_choose, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		dontSeeMyPrinterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				wizard.showStep("bluetooth_no_printer");
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				navigateBack();
			}
		});
		

		stateReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
					// bluetoothState holds the last state the screen was built for, so only a
					// crossing into or out of on rebuilds the screen.
					int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
					// Turning on is delayed, and bluetoothState stays unchanged until updateState
					// runs, so each further on broadcast in the meantime posts another message.
					if (state == BluetoothAdapter.STATE_ON && bluetoothState != BluetoothAdapter.STATE_ON) {
						delayHandler.sendEmptyMessage(0);
						return;
					}
					// Leaving on needs the full rebuild, which brings back the choice and hides
					// the printer list.
					if (state != BluetoothAdapter.STATE_ON && bluetoothState == BluetoothAdapter.STATE_ON) {
						updateState(state);
						return;
					}
					// Moves between non-on states, e.g. off to turning on, only update the status
					// text.
					showStatusText(state);
					bluetoothState = state;
				}
			}
		};
		
		return view;
	}
	
	private int getAdapterState()
	{
		// Returns only on, off, or Integer.MIN_VALUE for a missing adapter, never a turning state.
		if(bluetoothAdapter == null)
		{
			return Integer.MIN_VALUE;
		}
		else
		{
			return bluetoothAdapter.isEnabled() ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
		}
	}
	
	private void updateState(int state) {
		bluetoothState = state;
		boolean isOn =  (state == BluetoothAdapter.STATE_ON);
		stepText.setText("#2.2");
		wizardText.setText(getResources().getString(isOn ? R.string.wizard_text_bluetooth : R.string.wizard_text_no_bluetooth));

		showStatusText(state);
		statusText.setVisibility(isOn ? View.GONE : View.VISIBLE);
		radioGroup.setVisibility(isOn ? View.GONE : View.VISIBLE);
		nextButton.setVisibility(isOn ? View.GONE : View.VISIBLE);
		dontSeeMyPrinterButton.setVisibility(isOn ? View.VISIBLE : View.GONE);
		listPanel.setVisibility(isOn ? View.VISIBLE : View.GONE);
		
		// Replaces the details panel each time the screen enters the on state.
		// commitAllowingStateLoss lets this run from the delayed runnable or a broadcast even
		// after the activity's state was saved.
		if (isOn) {
			PrinterDetailsFragment current = (PrinterDetailsFragment) getFragmentManager().findFragmentById(R.id.details);
			PrinterDetailsFragment details = PrinterDetailsFragment.newInstance("bluetooth", true);
			android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.details, details);
			transaction.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.commitAllowingStateLoss();
		}
	}
	
	private void showStatusText(int state) {
		statusText.setText(wizard.getString(statusTextIds.get(state)));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The state may have changed while the step was paused, for example in the enable dialog
		// or the settings screen, so the screen is rebuilt before listening again.
		updateState(getAdapterState());
		wizard.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Must stay paired with the registration in onResume().
		wizard.unregisterReceiver(stateReceiver);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// onCreateView builds a new receiver, so each new view gets its own receiver.
		stateReceiver = null;
	}

}
