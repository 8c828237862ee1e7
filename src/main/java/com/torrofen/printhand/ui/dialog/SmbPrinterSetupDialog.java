/*
 * Collects an SMB printer's domain, path, login and password and passes them to the print
 * service's credential-based discovery. OK is rewired in onStart so that tapping it runs
 * submitSmbPrinter. That method shows a toast and keeps the dialog open when path or domain is
 * empty. Otherwise it shows progress, starts discovery on a background thread with the result kept
 * in PrinterHolder.networkBrowse, and cancels the dialog without waiting. The PrinterListListener
 * given to the constructor is handed to that discovery call.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.HostActivity;
import com.torrofen.printhand.ui.PrinterHolder;

public class SmbPrinterSetupDialog extends android.support.v4.app.DialogFragment {

	private HostActivity activity;
	private View rootView;
	private EditText pathField; 
	private EditText loginField;
	private EditText domainField; 
	private EditText passwordField;
	private SharedPreferences preferences;
	private int printerIncrement;
	private Button positiveButton;
	/**
	 * Set only by the one-argument constructor. The framework recreates fragments through the
	 * no-argument constructor, which leaves this field null.
	 */
	private ActivityPrinter.PrinterListListener printerSelectionListener;
	
	public SmbPrinterSetupDialog() {
	}
	
	public SmbPrinterSetupDialog(ActivityPrinter.PrinterListListener printerSelectionListener) {
		this.printerSelectionListener = printerSelectionListener;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = (HostActivity)getActivity();
		preferences = activity.getPreferences(Context.MODE_PRIVATE);
		printerIncrement = preferences.getInt("printer_increment", 0) + 1;
		
		rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_printer_manual_setup_smb, null);
		domainField = (EditText) rootView.findViewById(R.id.printer_domain);
		pathField = (EditText) rootView.findViewById(R.id.printer_path);
		loginField = (EditText) rootView.findViewById(R.id.edit_login);
		passwordField = (EditText) rootView.findViewById(R.id.edit_password);
		
		return new AlertDialog.Builder(getActivity())
			.setView(rootView)
			.setTitle(getResources().getString(R.string.app_name))
			.setIcon(getResources().getDrawable(R.drawable.ic_launcher2))
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {					
				}
				
			})
			.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}

			})
			.create();
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// make sure the dialog is not hidden on touch outside
		final AlertDialog dialog = (AlertDialog) getDialog();
		dialog.setCanceledOnTouchOutside(false);
		
		// A View listener on the button replaces AlertDialog's dismiss-on-click, so failed
		// validation keeps the form open with its input.
		positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
		if (positiveButton != null) 
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					submitSmbPrinter();
				}
			});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode){
		// Request code 1 closes the dialog and finishes the host with result 1, whatever
		// resultCode is.
		case 1:
			getDialog().cancel();
			activity.setResult(1);
			activity.finish();
			break;
		}
	}
	
	private void submitSmbPrinter() {
		
		final String domain = domainField.getText().toString();
		final String path = pathField.getText().toString();
		final String login = loginField.getText().toString();
		final String password = passwordField.getText().toString();
		
		if (path.length() == 0 || domain.length() == 0) {
            // problem: path or domain is empty
			Toast.makeText(activity, R.string.toast_incorrect_path, Toast.LENGTH_LONG).show();
		} else {
			activity.showProgress(activity.getResources().getString(R.string.label_processing));
        
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The call's return value is kept in the static PrinterHolder.networkBrowse,
					// where it stays reachable after this dialog closes.
					PrinterHolder.networkBrowse = PrintHand.printServiceManager.discoverHttpWithCredentials(printerSelectionListener, path, domain, login, password);
				}
			}).start();			
		
			// Closes the dialog right after the thread starts, without waiting for discovery; the
			// progress shown above is not dismissed here.
			getDialog().cancel();
		}
		
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}
	
}
