/*
 * Shows an "upgrade required" dialog that asks the user to connect to the internet, and re-runs a
 * license check for the current transaction id when "try again" is pressed. On success it stores
 * premium status in default preferences and in PrintHand, refreshes the action bar, closes the
 * host's dialogs and updates the dashboard's purchase controls. On any other result it closes the
 * dialogs and shows an activation error. The host must be a HostActivity, because the activity is
 * cast to that type.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.intentapi.ISetLicenseCallback;
import com.torrofen.intentapi.Result;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.AppState;
import com.torrofen.printhand.ui.HostActivity;
import com.torrofen.printhand.ui.FragmentDashboard;

public class TryAgainDialog extends DialogFragment {

	public static String TAG = "DialogFragmentTryAgain";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final HostActivity activity = (HostActivity) getActivity();
		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_fragment_print_test, null);
        TextView message = (TextView) layout.findViewById(R.id.label_message);
        message.setText(R.string.label_connect_internet);

        // The id is read once, when the dialog is built, so every retry from this dialog checks
        // the same id.
        final String transactionId = PrintHand.getTransactionId();
		
		return new AlertDialog.Builder(activity)
				.setTitle(getResources().getString(R.string.dialog_upgrade_required))
				.setView(layout)
                .setPositiveButton(getResources().getString(R.string.button_try_again), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	activity.showProgress(getResources().getString(R.string.label_processing));
                    	// Only finish acts on the result, since start and serverCheck are empty.
                    	// The success path goes through runOnUiThread, so its view work runs on
                    	// the UI thread whichever thread calls finish.
                    	new AppState.LicenseChecker(transactionId, new ISetLicenseCallback.Stub() {
							@Override
							public void start() {}
							@Override
							public void serverCheck() {}
							@Override
							public void finish(Result result) {
								if (result.equals(Result.OK)) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
							        		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
					                		SharedPreferences.Editor editor = preferences.edit();
					                		// commit writes synchronously, so the preference is
					                		// stored before the action bar and dashboard are
					                		// refreshed.
					                		editor.putString("dynamixsofware", "dynamixsofware");
					                		editor.commit();
					                		PrintHand.setPremium(true);
					                		activity.getMenuHelper().refreshActionBar();
					                		activity.dismissDialogs();
					                		FragmentDashboard.updatePurchaseVisibility();
										}
									});
								} else {
									activity.dismissDialogs();
									activity.showErrorById(R.string.error_license_activation);
								}
							}
                    	}, null).start();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancelling only closes the dialog, and no license check runs.
                        dialog.cancel();
                    }
                })
				.create();
	}
	
}
