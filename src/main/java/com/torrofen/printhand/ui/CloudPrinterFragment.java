/*
 * Signs the user in to a business cloud print account, shows the printers that account can reach,
 * and loads driver options for the printer the user taps. Credentials live in the default shared
 * preferences. When username, password and server are all saved, onActivityCreated signs in at
 * once; otherwise it offers sign-in and sign-up buttons. Sign-in and sign-up go to
 * PrintHand.printServiceManager with the static sharedCallback, which turns each service event
 * into a numbered message for messageHandler. The handler refreshes the printer list, saves or
 * clears credentials, rewires the buttons and fills the groups spinner, all working on the
 * username, password, server and useSsl fields.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintEventHandler;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.dialog.ConfirmDialog;
import com.torrofen.printhand.ui.widget.PrinterListAdapter;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.ListFactory;
import com.torrofen.printservice.ConnectionSpec;
import com.torrofen.printservice.BusinessListener;
import com.torrofen.printservice.DriverHandleInfo;
import com.torrofen.printservice.ListListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.Printer2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CloudPrinterFragment extends PrinterDetailsFragment {
	
	/**
	 * Replaced on every onCreateView with a callback bound to this instance's messageHandler; the
	 * logout click also empties its printer list.
	 */
	public static CloudCallback sharedCallback;
	
	/**
	 * Loaded from preferences in onActivityCreated, overwritten by signIn and signUp, written back
	 * to preferences on message 2 and cleared on logout or message 3.
	 */
	private String username;
	private String password;
	private String server;
	private boolean useSsl;
	
	private SharedPreferences preferences;
	
	private View rootView;
	private Button refreshButton;
	private Button accountButton;
	
	/**
	 * Set by signUp so that message 2 after registration starts a follow-up sign-in instead of the
	 * empty-list check; reset on messages 2 and 3.
	 */
	private boolean signingUp = false;
	
	/**
	 * serverInput and groupsSpinner are assigned only when the sign-up dialog is built; message 11
	 * writes into groupsSpinner, so it relies on that dialog having been shown.
	 */
	private EditText serverInput;
	private Spinner groupsSpinner;
	/**
	 * Group key to display name map from the server; after the two flag keys are removed, it turns
	 * the selected spinner name back into its key.
	 */
	private Map groupsMap;
	
	/**
	 * Forwards a row tap to onPrinterItemClick, casting the adapter view to the ListView it is
	 * attached to.
	 */
	protected final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> listView, View item, int position, long id) {
			onPrinterItemClick((ListView) listView, item, position, id);
		}
	};
	
	protected ListView printerList;	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Without a container no view is inflated, and rootView, printerList and sharedCallback
		// stay as they were.
		if (container == null) {
			return null;
		}
		
		// Preferences must be ready here because the wizard branch below reads the saved username
		// before onActivityCreated runs.
		if (preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		}

		rootView = inflater.inflate(R.layout.fragment_printer_details_cloud, container, false);
		
		printerList = (ListView) rootView.findViewById(android.R.id.list);
		
		printerList.setOnItemClickListener(itemClickListener);
		printerList.setOnItemLongClickListener(itemLongClickListener);
		
		// Wizard mode uses the bottom panel's button and hides the top panel; otherwise the top
		// panel's button is used. Both go into refreshButton, which the setup methods relabel as
		// refresh or sign up.
		wizardMode = isWizard();

		if (wizardMode) {
			refreshButton = (Button) rootView.findViewById(R.id.button_refresh_bottom);

			rootView.findViewById(R.id.text_account_panel).setVisibility(View.VISIBLE);
			((TextView) rootView.findViewById(R.id.text_account)).setText(getSavedUsername());
			rootView.findViewById(R.id.top_panel).setVisibility(View.GONE);
			rootView.findViewById(R.id.bottom_panel).setVisibility(View.VISIBLE);
		} else {
			refreshButton = (Button) rootView.findViewById(R.id.button_refresh);
		}
		
		// Rebuilt after the views exist so discovery results reach the handler of the fragment
		// currently on screen.
		sharedCallback = new CloudCallback(messageHandler);
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		activity = (HostActivity) getActivity();
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		accountButton = (Button) rootView.findViewById(R.id.button_accounts);
		printCallback = new PrintEventHandler(printHandler);
		
		// The list and adapter are created only on a fresh start, not when state is restored.
		if (savedInstanceState == null) {
			printers = ListFactory.newList();
			printerAdapter = new PrinterListAdapter(activity, printers);
			printerList.setAdapter(printerAdapter);
		}

		username = getSavedUsername();
		password = getSavedPassword();
		server = getSavedServer();
		useSsl = getSavedUseSsl();
		
		// Auto sign-in needs all three strings; useSsl falls back to false when absent.
		if (username != null && password != null && server != null) {			
			setupLogoutButton();
			signIn(username, password, server, useSsl);
		} else {
			setupSignInButton();
			setupSignUpButton();
		}
	}
	
	/**
	 * Refresh repeats the full sign-in with the stored fields, which reruns discovery and replaces
	 * the printer list.
	 */
	private void setupRefreshButton() {
		refreshButton.setEnabled(true);
		refreshButton.setText(R.string.label_refresh);
		refreshButton.setOnClickListener(new View.OnClickListener() {				
			public void onClick(View v) {
				signIn(username, password, server, useSsl);
			}
		});
	}
	
	private void setupSignUpButton() {
		refreshButton.setEnabled(true);
		refreshButton.setText(R.string.label_sign_up);
		refreshButton.setOnClickListener(new View.OnClickListener() {				
			public void onClick(View v) {
				showSignUpDialog();
			}
		});
	}
	
	/**
	 * Signed-out state: the refresh button offers sign-up and the account button opens the sign-in
	 * dialog.
	 */
	private void setupSignInButton() {
		setupSignUpButton();
		
		accountButton.setText(R.string.label_sign_in);
		accountButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSignInDialog();
			}
		});
	}
	
	/**
	 * Signed-in state: the refresh button refreshes and the account button logs out.
	 */
	private void setupLogoutButton() {
		setupRefreshButton();
		
		accountButton.setText(R.string.button_logout);
		accountButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Logout resets the buttons, empties both the fragment's list and the callback's
				// list, removes the four preference keys and clears the fields, so in wizard mode
				// the next onResume asks for sign-in again.
				setupSignInButton();
				clearPrinters();
				sharedCallback.printers.clear();
				printerAdapter.notifyDataSetChanged();
				SharedPreferences.Editor preferencesEditor = preferences.edit();
				preferencesEditor.remove("BusinessUsername");
				preferencesEditor.remove("BusinessPassword");
				preferencesEditor.remove("BusinessServer");
				preferencesEditor.remove("BusinessUseSSL");
				preferencesEditor.commit();

				username = null;
				password = null;
				server = null;
				useSsl = false;
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (wizardMode) {
			// Any null or empty credential brings up the sign-in dialog each time the wizard
			// resumes.
			if (username == null || username.equals("") || password == null || password.equals("") || server == null || server.equals("")) {
				showSignInDialog();
			}
		}
	}
	
	/**
	 * These keys must match the ones written on message 2 and removed on logout and message 3.
	 */
	private String getSavedUsername() {
		return preferences.getString("BusinessUsername", null);
	}
	
	private String getSavedPassword() {
		return preferences.getString("BusinessPassword", null);
	}
	
	private String getSavedServer() {
		return preferences.getString("BusinessServer", null);
	}
	
	private boolean getSavedUseSsl() {
		return preferences.getBoolean("BusinessUseSSL", false);
	}
 	
	private void signIn(String username, String password, String server, boolean useSsl) {		
		if (username == null || password == null) {
			showSignInDialog();
			return;
		}
		
		this.username = username;
		this.password = password;
		this.server = server;
		this.useSsl = useSsl || server.toLowerCase().startsWith("https://");
		
		activity.showProgress(getResources().getString(R.string.label_processing));
		PrintHand.printServiceManager.discoverBusiness(username, password, server, this.useSsl, sharedCallback);
	}
	
	/**
	 * The whole string must match Patterns.WEB_URL, not just part of it.
	 */
	public static boolean isValidUrl(String url) {
	    return Patterns.WEB_URL.matcher(url).matches();
	  }
	
	/**
	 * Stores the email, not the login name, as username, so the sign-in that follows registration
	 * and the saved credentials use the email. useSsl is left as it was.
	 */
	private void signUp(String username, String password, String server, boolean customServer, String email, String group, String nick, String phone, String country, String zip, String address, String state, String city, boolean isHttp) {		
		if (username == null || password == null) {
			showSignUpDialog();
			return;
		}
		
		this.signingUp = true;
		this.activity.showProgress(getResources().getString(R.string.label_processing));
		this.username = email;
		this.password = password;
		this.server = server;
		PrintHand.printServiceManager.discoverBusinessFull(username, password, server, customServer, email, group, nick, phone, country, zip, address, state, city, sharedCallback, isHttp);
	}
	
	private void showSignUpDialog() {
		// This local rootView shadows the field; the dialog gets its own inflated view.
		View rootView = getLayoutInflater(getArguments()).inflate(R.layout.dialog_fragment_business_signup, null);
		
		final EditText loginInput = (EditText) rootView.findViewById(R.id.auth_name);
		final EditText passwordInput = (EditText) rootView.findViewById(R.id.auth_password);
		final CheckBox sslCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox_ssl);
		// Kept in fields so message 11 can fill the spinner after the server replies.
		groupsSpinner = (Spinner) rootView.findViewById(R.id.auth_groups);
		groupsSpinner.setEnabled(true);
		serverInput = (EditText) rootView.findViewById(R.id.auth_server);
		serverInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) { }

			// On every keystroke hides the SSL box for https addresses and asks the service about
			// the typed server with the box's current state; the groups map comes back as message
			// 11.
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String newText = s.toString();
				if (newText.toLowerCase().startsWith("https://")) {
					sslCheckBox.setVisibility(View.GONE);
				} else {
					sslCheckBox.setVisibility(View.VISIBLE);
				}
				PrintHand.printServiceManager.createBusinessDiscover(String.valueOf(s), sslCheckBox.isChecked(), sharedCallback);
			}			
		});
		final EditText emailInput = (EditText) rootView.findViewById(R.id.auth_email);
		final EditText nickInput = (EditText) rootView.findViewById(R.id.auth_nick);
		final EditText phoneInput = (EditText) rootView.findViewById(R.id.auth_phone);
		final EditText countryInput = (EditText) rootView.findViewById(R.id.auth_country);
		final EditText zipInput = (EditText) rootView.findViewById(R.id.auth_zip);
		final EditText addressInput = (EditText) rootView.findViewById(R.id.auth_address);
		final EditText stateInput = (EditText) rootView.findViewById(R.id.auth_state);
		final EditText cityInput = (EditText) rootView.findViewById(R.id.auth_city);

		AlertDialog authDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name).setIcon(R.drawable.ic_logo)
				.setView(rootView)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String username = loginInput.getText().toString();
						String password = passwordInput.getText().toString();
						String server = serverInput.getText().toString();
						String nick = nickInput.getText().toString();
						String email = emailInput.getText().toString();
						String phone = phoneInput.getText().toString();
						String country = countryInput.getText().toString();
						String zip = zipInput.getText().toString();
						String address = addressInput.getText().toString();
						String state = stateInput.getText().toString();
						String city = cityInput.getText().toString();
						boolean ssl = sslCheckBox.isChecked();
						
						// An invalid server address falls back to the default server
						boolean customServer = false;
						if (server == null || server.equals("")) {
							server = "http://server.cloudprint.example/paService.asmx";
						} else if(!isValidUrl(server)) {
							server = "http://server.cloudprint.example/paService.asmx";
						} else {
							customServer = true;
							server = server.toLowerCase();
							if (!server.startsWith("http://") && !server.startsWith("https://")) {
								server = "http://" + server;
							}

							if (!server.endsWith("/paservice.asmx")) {
								server = server + "/paservice.asmx";
							}
						}
						
						boolean isHttp = false;
						if (!ssl && !server.startsWith("https://")) {
							isHttp = true;
						}
						
						if (ssl) {
							server = server.replace("http://", "https://");
						}
						
						// group stays empty unless the spinner has items; the loop maps the
						// selected name back to its key, and if names repeat, the last match in
						// the map's iteration order wins.
						String group = "";
						if (groupsSpinner != null && groupsSpinner.getAdapter() != null && groupsSpinner.getAdapter().getCount() > 0) {
							for (Object o : groupsMap.entrySet()) {
								if (groupsSpinner.getSelectedItem().equals(((Map.Entry)o).getValue())) {
									group = String.valueOf(((Map.Entry)o).getKey());
								}
							}
						}
						
						// Text fields are passed as typed, including empty strings.
						signUp(username, password, server, customServer, email, group, nick, phone, country, zip, address, state, city, isHttp);						
					}
				}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).create();
		authDialog.show();
	}
	
	private void showSignInDialog() {
		View rootView = getLayoutInflater(getArguments()).inflate(R.layout.dialog_fragment_auth_business, null);
		
		final EditText loginInput = (EditText) rootView.findViewById(R.id.auth_login);
		final EditText passwordInput = (EditText) rootView.findViewById(R.id.auth_password);
		// This local serverInput shadows the field, so the sign-up dialog's field is untouched;
		// typing here does not contact the server.
		final EditText serverInput = (EditText) rootView.findViewById(R.id.auth_server);
		final CheckBox sslCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox_ssl);
		
		serverInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String newText = s.toString();
				if (newText.toLowerCase().startsWith("https://")) {
					sslCheckBox.setVisibility(View.GONE);
				} else {
					sslCheckBox.setVisibility(View.VISIBLE);
				}
			}			
		});
		
		AlertDialog authDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name).setIcon(R.drawable.ic_logo)
				.setView(rootView)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String username = loginInput.getText().toString();
						String password = passwordInput.getText().toString();
						String server = serverInput.getText().toString();
						boolean ssl = sslCheckBox.isChecked();
						// The server text is used as typed, without sign-up's scheme and path
						// rules. The logout button is set up before the result arrives; message 3
						// restores the sign-in buttons on failure.
						signIn(username, password, server, ssl);
						setupLogoutButton();
					}
				}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).create();
		authDialog.show();
	}
	
	private void showNoPrintersDialog() {
		// Shown only outside wizard mode and while the fragment is visible.
		if (!isWizard() && isVisible()) {
			new ConfirmDialog(
					activity, 
					getResources().getString(R.string.label_no_printers_found), 
					R.string.button_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					},
					0).show();
		}
	}
	
	/**
	 * Built with the no-argument constructor, so messages are handled on the looper of the thread
	 * that created the fragment; CloudCallback routes every service event through here before any
	 * view is touched.
	 */
	private Handler messageHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case 0:   // Printer list received
				try {					
					// Replaces the list contents with the received list instead of appending to
					// it.
					clearPrinters();
					printers.addAll((List<Printer2>) msg.obj);
					printerAdapter.notifyDataSetChanged();
					if (wizardMode) {
						// In wizard mode the list view is resized to fit its rows 100 ms after the
						// adapter is notified.
						postDelayed(new Runnable() {
							public void run() {
								DeviceUtils.setListViewHeightToContent((ListView) rootView.findViewById(android.R.id.list));
							}						
						}, 100);
					}
				} catch (Exception e) { CrashReporter.logException(e); }
				break;

			case 1:   // Error received
				try {
					// onStart also sends 1, so each discovery begins by emptying the list, just as
					// an error does.
					clearPrinters();
					printerAdapter.notifyDataSetChanged();
					if (wizardMode) {
						postDelayed(new Runnable() {
							public void run() {
								DeviceUtils.setListViewHeightToContent((ListView) rootView.findViewById(android.R.id.list));
							}						
						}, 100);
					}
				} catch (Exception e) { CrashReporter.logException(e); }
				break;

			case 2:  // Authentication OK
				try {
					// Saves the credentials of the successful attempt under the four keys read at
					// start-up.
					SharedPreferences.Editor preferencesEditor = preferences.edit();
					preferencesEditor.putString("BusinessUsername", username);
					preferencesEditor.putString("BusinessPassword", password);
					preferencesEditor.putString("BusinessServer", server);
					preferencesEditor.putBoolean("BusinessUseSSL", useSsl);
					preferencesEditor.commit();
				
					activity.dismissDialogs();
					setupLogoutButton();
					// After sign-up, signs in again with the stored fields to fetch printers;
					// after a normal sign-in, an empty list brings up the no-printers dialog.
					if (signingUp) {
						signingUp = false;
						signIn(username, password, server, useSsl);
					} else {
						signingUp = false;
						if (printers.size() == 0) {
							showNoPrintersDialog();						
						}
					}
				} catch (Exception e) { CrashReporter.logException(e); }
				// Reset again outside the try so an exception above cannot leave signingUp set.
				signingUp = false;
				break;
				
			case 3:  // Authentication failure
				signingUp = false;
				// Drops username and password from the fields and all four keys from preferences,
				// returns to the signed-out buttons and shows the PrintResult carried in msg.obj.
				try {
					username = null;
					password = null;
					SharedPreferences.Editor preferencesEditor = preferences.edit();
					preferencesEditor.remove("BusinessUsername");
					preferencesEditor.remove("BusinessPassword");
					preferencesEditor.remove("BusinessServer");
					preferencesEditor.remove("BusinessUseSSL");
					preferencesEditor.commit();
					setupSignInButton();
					activity.showServiceError((PrintResult) msg.obj);
				} catch (Exception e) { CrashReporter.logException(e); }
				break;
				
			// Sent by onPrinterItemClick once driver options load; starts driver setup with the
			// ActivityPrinter selections and reports through printCallback.
			case 6:
				try {
					activity.showProgress(getResources().getString(R.string.label_processing));
					PrintHand.printServiceManager.setupDriver(ActivityPrinter.selectedPrinter, ActivityPrinter.printOptions, ActivityPrinter.printerSettings, false, printCallback);
				} catch (Exception e) { CrashReporter.logException(e); }
				break;
			case 10:
				activity.showProgress(getResources().getString(R.string.label_processing));
				break;
			case 11:
				groupsMap = (Map) msg.obj;
				// String.valueOf turns a missing key into "null", which Boolean.valueOf reads as
				// false. When registration is allowed, the flag keys are dropped and the remaining
				// values fill the spinner in key order; in every case the progress dialog is
				// dismissed.
				boolean allowRegistration = Boolean.valueOf(String.valueOf(groupsMap.get("allow-registration")));
				if (allowRegistration) {
					groupsSpinner.setEnabled(true);
					
					groupsMap.remove("allow-registration");
					groupsMap.remove("allow-ssl");
					
					String[] groups = new String[groupsMap.keySet().size()];
					int i = 0;
					for (Object o : groupsMap.keySet()) {
						groups[i] = String.valueOf(groupsMap.get(o));
						i++;
					}
					
					ArrayAdapter<String> groupsAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, groups);
					
					groupsSpinner.setAdapter(groupsAdapter);
				}
				activity.dismissDialogs();
				break;
			}
		}
	};
	
	/**
	 * Static, so it holds only the handler. Events map to messages: onStart 1, onPrintersUpdated
	 * 0, onFinished 2 on OK or 3 otherwise, onResults 11; onMessage is ignored.
	 */
	static public class CloudCallback implements BusinessListener {
		private Handler handler;
		/**
		 * Holds the latest list received; logout clears it.
		 */
		private List<Printer2> printers = ListFactory.newList();
		
		public CloudCallback(Handler handler) {
			this.handler = handler;
		}
		
		@Override
		public void onStart() {
			handler.sendEmptyMessage(1);
		}

		@Override
		public void onPrintersUpdated(List<Printer2> updatedPrinters) {
			printers = updatedPrinters;
			Message msg = new Message();
			msg.what = 0;
			msg.obj = updatedPrinters;
			handler.sendMessage(msg);
		}

		@Override
		public void onFinished(PrintResult result) {
			if (result == PrintResult.OK) {
				handler.sendEmptyMessage(2);
			} else {
				Message msg = new Message();
				msg.what = 3;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}

		@Override
		public void onMessage(String message) {
		}

		@Override
		public void onResults(Map groups) {
			Message msg = new Message();
			msg.what = 11;
			msg.obj = groups;
			handler.sendMessage(msg);
		}
		
	}

	@Override
	public void onPrinterItemClick(ListView l, View v, int position, long id) {
		// The tapped printer is stored in ActivityPrinter before options load; the listener then
		// picks defaults and sends message 6 to begin driver setup.
		Printer2 printer = printers.get(position);
		ActivityPrinter.selectedPrinter = printers.get(position);
		
		PrintHand.printServiceManager.loadDriverOptions(printer, new ListListener() {
			
			@Override
			public void onStart() { }
			
			@Override
			public void onResults(LinkedHashMap<ConnectionSpec, List<DriverHandleInfo>> map) {
				// Index 0 of the transports and of that transport's driver list become the
				// defaults.
				ActivityPrinter.printerSettings = ActivityPrinter.selectedPrinter.getTransports().get(0);
				ActivityPrinter.printOptions = map.get(ActivityPrinter.printerSettings).get(0);

				messageHandler.sendEmptyMessage(6);
			}
		});
		
		printerAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Left empty; selection here happens in onPrinterItemClick.
	 */
	@Override
	protected void selectPrinter(int position) {
		
	}
}
