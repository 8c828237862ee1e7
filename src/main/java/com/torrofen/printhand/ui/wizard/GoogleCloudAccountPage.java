/*
 * A wizard step that leads to the "google_cloud" step once cloud printing has an identity. That
 * identity is either a device account chosen from a list or a refresh token obtained through an
 * OAuth dialog. onCreateView binds the views. onActivityCreated then fetches preferences, caches
 * the Play Services check and wires the buttons. onResume re-runs that setup when the check's
 * result has changed, then rebuilds the account rows. Tapping a row stores its text under
 * "GoogleCloudAccount". The OAuth path stores its token under "cloudprint_refresh_token".
 */
package com.torrofen.printhand.ui.wizard;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.dialog.OAuthDialog;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.GoogleOAuth;
import com.dynamixsofthui.printhandhui.R;

import java.util.Iterator;
import java.util.List;

public class GoogleCloudAccountPage extends WizardStepFragment {

	/**
	 * Holds one inflated row per account, and is emptied and refilled by refreshAccountList().
	 */
	private ViewGroup accountsPanel;
	private View addAccountButton; 
	
	private SharedPreferences prefs;
	private boolean accountsEnabled;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_google_cloud_acc);
		
		stepText.setText("#2.5.1");
		
		accountsPanel = (ViewGroup) view.findViewById(R.id.accounts_panel);
		addAccountButton = view.findViewById(R.id.add_account_button);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		wizard = (ActivityWizard) getActivity();
		prefs = PreferenceManager.getDefaultSharedPreferences(wizard);
		// Cached so that onResume() can compare it with a fresh check and rebuild the page when
		// availability has changed.
		accountsEnabled = DeviceUtils.checkGooglePlayServices(wizard, "cloud", true);
		// Only the list is hidden when the check fails. The add button stays visible and switches
		// to the OAuth branch below.
		accountsPanel.setVisibility(accountsEnabled ? View.VISIBLE : View.GONE);
		
		addAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// When the check passed, the button opens the system add-account screen
					// through a chooser. Otherwise it asks for an authorization code for the cloud
					// print scope.
					if (accountsEnabled) {
						Intent addAccount = new Intent("android.settings.ADD_ACCOUNT_SETTINGS");
						wizard.startActivity(Intent.createChooser(addAccount, getResources().getString(R.string.error_open_add_account)));
					} else {
						new OAuthDialog(wizard, "https://www.googleapis.com/auth/cloudprint", new OAuthDialog.CodeCallback() { 
							@Override
							public void onCodeReceived(final String code) {
								wizard.showProgress(getResources().getString(R.string.label_processing));
								// The token exchange runs off the UI thread; the progress is
								// dismissed and showStep called through runOnUiThread.
								new Thread(new Runnable() {
									@Override
									public void run() {
										// This runs on the worker thread. commit() blocks until
										// the token is written, so the preference is saved before
										// the UI moves to the next step.
										String refreshToken = GoogleOAuth.getRefreshToken(code);
										SharedPreferences.Editor editor = prefs.edit();
										editor.putString("cloudprint_refresh_token", refreshToken);
										editor.commit();
										
										wizard.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												wizard.dismissDialogs();
												wizard.showStep("google_cloud");
											}
										});
									}
								}).start();
							} 
						}, OAuthDialog.OAuthProvider.GOOGLE).show();
					}
				} catch (Exception e) {
					// A failure to start the chooser or the dialog is logged instead of
					// propagating out of the click handler.
					e.printStackTrace();
					CrashReporter.logException(e);
				}
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				navigateBack();
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Views and listeners are rebound only when availability differs from the value cached in
		// onActivityCreated().
		if (accountsEnabled != DeviceUtils.checkGooglePlayServices(wizard, "cloud", false)) {
			// Passing null re-runs the whole setup: it fetches the wizard and prefs again,
			// refreshes the cached flag and the panel visibility, and replaces both click
			// listeners.
			onActivityCreated(null);
		}
		// Rebuilt on every onResume(), so accounts added while the user was away show up on return.
		refreshAccountList();
	}
	
	/**
	 * One listener is shared by every row. It reads the account back from the row's item_text
	 * view, so each row must be a ViewGroup containing that view.
	 */
	private View.OnClickListener accountClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ViewGroup group = (ViewGroup) v;
			TextView txt = (TextView) group.findViewById(R.id.item_text);
			String account = txt.getText().toString();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("GoogleCloudAccount", account);
			editor.commit();
			wizard.showStep("google_cloud");
		}
	};
	
	/**
	 * Builds one row_account row per entry from PrintHand.getGoogleAccounts(), with a background
	 * chosen by the black-theme flag and the shared listener. An empty list leaves the panel
	 * empty.
	 */
	private void refreshAccountList() {

		List<String> accounts = PrintHand.getGoogleAccounts();
		
		// The panel is cleared first so that repeated calls from onResume() do not stack duplicate
		// rows.
		accountsPanel.removeAllViews();
		LayoutInflater inflater = wizard.getLayoutInflater();
		for (Iterator<String> i = accounts.iterator(); i.hasNext(); ) {
			String account = i.next();
			// attachToRoot is false so the row gets the panel's layout params but is added only by
			// the addView call below.
			LinearLayout button = (LinearLayout)inflater.inflate(R.layout.row_account, accountsPanel, false);
			button.setBackgroundResource(PrintHand.isBlackTheme? R.drawable.dashboard_button_bg_dark:R.drawable.dashboard_button_bg);
			TextView txt = (TextView)button.findViewById(R.id.item_text);
			txt.setText(account);
			button.setOnClickListener(accountClickListener);
			accountsPanel.addView(button);
		}
	}
}
