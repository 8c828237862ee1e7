/*
 * Shows the cloud printers found for a Google account chosen on the device, or for a stored OAuth
 * refresh token, and lets the user pick one to set up for printing. Discovery runs through the
 * static CloudPrintListener, which turns each callback into a numbered message for messageHandler,
 * so list updates, progress, errors and authorization intents are applied on that handler's
 * thread. The listener outlives the fragment and keeps the last printer list, so a new fragment
 * can show it at once and only rediscovers when a reload is asked for. Tapping a printer loads its
 * driver options, stores its first transport and first driver in ActivityPrinter's static fields,
 * and then message 6 sets up the driver.
 */
package com.torrofen.printhand.ui;

import com.torrofen.printservice.Result;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintEventHandler;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.dialog.ConfirmDialog;
import com.torrofen.printhand.ui.dialog.OAuthDialog;
import com.torrofen.printhand.ui.widget.PrinterListAdapter;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.GoogleOAuth;
import com.torrofen.printhand.util.ListFactory;
import com.torrofen.printservice.ConnectionSpec;
import com.torrofen.printservice.DriverHandleInfo;
import com.torrofen.printservice.ListListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.CloudListener;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Cloud Print stuff
 *
 */
public class CloudPrinterFragment2 extends PrinterDetailsFragment {

	/**
	 * Shared by every instance of this fragment and rebound to the newest one's handler. While it
	 * is null no discovery has run, so the next refreshPrinters call creates it and discovers even
	 * without a reload. onResume sets it back to null.
	 */
	public static CloudPrinterFragment2.CloudPrintListener listener;
	
	private Button refreshButton;	
	private Button accountButton;
	private View rootView2;
	private String accountName;
	private SharedPreferences preferences;
	private String refreshToken;
	/**
	 * Result of the Google Play Services check. When true, discovery goes by the chosen account.
	 * When false, it goes by the stored refresh token and the account button becomes a
	 * sign-in/logout toggle.
	 */
	private boolean cloudEnabled;
	private boolean authFailed = false;
	
	/**
	 * Message codes are 0 new printer list, 1 discovery started, 2 finished OK, 3 finished with an
	 * error, 4 authorization intent, 5 new token stored, 6 driver options loaded. The no-argument
	 * Handler binds to the looper of the thread that creates the fragment.
	 */
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			
			case 0:
				try {
					CloudPrinterFragment2.this.clearPrinters();
					// msg.obj is the list passed to onPrintersUpdated. It is copied into this
					// fragment's own list, not kept.
					printers.addAll((List<Printer2>) msg.obj);
					printerAdapter.notifyDataSetChanged();
					if (wizardMode) {
						// Runs after 100 ms, so the wizard's list is resized after the adapter
						// change has been laid out.
						postDelayed(new Runnable() {						
							@Override
							public void run() {
								DeviceUtils.setListViewHeightToContent((ListView)rootView2.findViewById(android.R.id.list));
							}
						}, 100);
					}
				} catch (Exception e) {
					CrashReporter.logException(e);
				}
				break;

			case 1:
				try {
					// A new discovery empties the shown list, so old results are not mixed with
					// the new ones.
					CloudPrinterFragment2.this.clearPrinters();
					printerAdapter.notifyDataSetChanged();
					if (wizardMode) {
						postDelayed(new Runnable() {						
							@Override
							public void run() {
								DeviceUtils.setListViewHeightToContent((ListView)rootView2.findViewById(android.R.id.list));
							}
						}, 100);
					}
				} catch (Exception e) {
					CrashReporter.logException(e);
				}
				break;

			case 2:
				try {
					activity.dismissDialogs();
					// The dialog appears only when discovery ends without a single printer.
					if (printers.size() == 0) {
						showNoPrintersDialog();
					}
				} catch (Exception e) {
					CrashReporter.logException(e);
				}
				break;
			
			case 3:
				try {
					activity.showServiceError((PrintResult) msg.obj);
				} catch (Exception e) {
					CrashReporter.logException(e);
				}
				break;
			
			case 4:
				try {
					// authFailed alternates. The first authorization request launches the intent,
					// and the next one reports a cloud authorization error. Then the cycle starts
					// over. While it is true, onResume() retries discovery.
					if (!authFailed) {
						CloudPrinterFragment2.this.startActivity((Intent) msg.obj);
						activity.dismissDialogs();
					} else {
						PrintResult result = PrintResult.DISCOVER_ERROR;
						result.setDetail(Result.ERROR_CLOUD_AUTHORIZATION_FAILED);
						activity.showServiceError(result);
					}
					authFailed = !authFailed;
				} catch (Exception e) {
					CrashReporter.logException(e);
				}
				break;
				
				
			case 5:
				// Sent by the sign-in thread once the new token is saved, so discovery starts on
				// the handler's thread with a forced reload.
				refreshPrinters(true, refreshToken);
				break;

			case 6:
				try {
					activity.showProgress(getResources().getString(R.string.label_processing));
					// Uses the printer, transport and driver stored by onPrinterItemClick. Its
					// outcome comes back through printCallback.
					PrintHand.printServiceManager.setupDriver(ActivityPrinter.selectedPrinter, ActivityPrinter.printOptions, ActivityPrinter.printerSettings, false, printCallback);
				} catch (Exception e) {
					CrashReporter.logException(e);
				}
				break;
			
			}
			
		}
		
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		

		if (container == null)
			return null;
		
		// onCreateView runs before onActivityCreated, so the preferences may not be loaded yet.
		if (preferences == null)
			preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		accountName = preferences.getString(
				"GoogleCloudAccount", null);
		
		rootView2 = inflater.inflate(
				R.layout.fragment_printer_details_cloud, container, false);
		
		listView = (ListView)rootView2.findViewById(android.R.id.list);
		
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);

		wizardMode = isWizard();

		// The wizard layout uses the bottom refresh button, shows the account name as text and
		// hides the top panel.
		if (wizardMode) {
			refreshButton = (Button)rootView2.findViewById(R.id.button_refresh_bottom);
			
			rootView2.findViewById(R.id.text_account_panel).setVisibility(View.VISIBLE);
			((TextView)rootView2.findViewById(R.id.text_account)).setText(accountName);
			
			rootView2.findViewById(R.id.top_panel).setVisibility(View.GONE);
			rootView2.findViewById(R.id.bottom_panel).setVisibility(View.VISIBLE);
						
		} else {
			refreshButton = (Button)rootView2.findViewById(R.id.button_refresh);
		}
				
		return rootView2;
	}
	
	/**
     * {@inheritDoc}
     */
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		
        super.onActivityCreated(savedInstanceState);

        // This method also runs again from onResume with a null bundle. That rewires the buttons
        // and rebuilds the list.
        activity = (HostActivity) getActivity();
                
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        accountName = preferences.getString(
				"GoogleCloudAccount", null);
        refreshToken = preferences.getString(
				"cloudprint_refresh_token", null);
                
        cloudEnabled = DeviceUtils.checkGooglePlayServices(activity, "cloud", true);

		// With Play Services, the refresh button rediscovers by account and passes no token.
		// Without them, it rediscovers only if a token is stored.
		refreshButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if (cloudEnabled) {
					refreshPrinters(true, null);
				} else {
					if (hasRefreshToken()) {
						refreshPrinters(true, refreshToken);
					}
				}
			}
		});
		
		accountButton = (Button)rootView2.findViewById(R.id.button_accounts);
		if (cloudEnabled) {
			refreshButton.setEnabled(true);
			accountButton.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					chooseAccount();
				}
			});
		} else {
			if (hasRefreshToken()) {
				showLogout();
			} else {
				showSignIn();
			}
		}
        
        
        printCallback = new PrintEventHandler(printHandler);
	
        // Runs on a fresh start or on the rebuild from onResume. The listener's cached printers
        // fill the list before discovery answers.
        if (savedInstanceState == null) {        
			this.printers = ListFactory.newList();
			if (listener != null) {
				printers.addAll(listener.getPrinters());
			}
        	
			printerAdapter = new PrinterListAdapter(activity, printers);
        
			// get printers
			refreshPrinters(wizardMode, refreshToken);
			            
			listView.setAdapter(printerAdapter);
			
        }
    	
	}
	
	/**
	 * Refresh stays disabled until a token exists. showLogout runs at once, so the button flips
	 * before the code is exchanged off the main thread. The exchanged token is saved, and message
	 * 5 starts discovery.
	 */
	private void showSignIn() {
		refreshButton.setEnabled(false);
		accountButton.setText(R.string.label_sign_in);
		accountButton.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				new OAuthDialog(activity, "https://www.googleapis.com/auth/cloudprint", new OAuthDialog.CodeCallback() {
					
					@Override
					public void onCodeReceived(final String code) {
						showLogout();
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								refreshToken = GoogleOAuth.getRefreshToken(code);
								SharedPreferences.Editor editor = preferences.edit();
								editor.putString("cloudprint_refresh_token", refreshToken);
								editor.commit();
								messageHandler.sendEmptyMessage(5);
							}
						}).start();
					}
				}, OAuthDialog.OAuthProvider.GOOGLE).show();
			}
		});
	}

	/**
	 * Logging out empties the shown list and the listener's cached list and removes the stored
	 * token.
	 */
	private void showLogout() {
		refreshButton.setEnabled(true);
		accountButton.setText(R.string.button_logout);
		accountButton.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				showSignIn();
				clearPrinters();
				if (listener != null) {
					listener.printers.clear();
				}
				printerAdapter.notifyDataSetChanged();
				SharedPreferences.Editor editor = preferences.edit();
				editor.remove("cloudprint_refresh_token");
				editor.commit();
			}
		});		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Play Services availability changed since the last check. The shared listener is dropped
		// and setup runs again, so the buttons and discovery match the new mode.
		if (cloudEnabled != DeviceUtils.checkGooglePlayServices(activity, "cloud", false)) {
			if (listener != null) {
				listener.printers.clear();
				listener = null;
			}
			onActivityCreated(null);
		} else {
			// authFailed is true right after an authorization intent was launched, so coming back
			// retries discovery by account.
			if (authFailed) {
				refreshPrinters(true, null);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The static listener outlives this fragment, so it is unbound from this handler.
		if (listener != null && listener.handler == messageHandler) {
			// A plain Handler ignores every message, so later discovery callbacks have a target
			// but change nothing.
			listener.setHandler(new Handler());
		}
		// Queued list updates or dialogs must not run on a destroyed fragment.
		messageHandler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * The token is read from the preferences only while the field is null. Once found, it stays
	 * cached.
	 */
	private boolean hasRefreshToken() {
		if (refreshToken == null) {
			refreshToken = preferences.getString("cloudprint_refresh_token", null);
		};
		return refreshToken != null;
	}
	
	/**
	 * Only picking a different account is saved and starts a forced rediscovery. Picking the same
	 * one does nothing.
	 */
	private void chooseAccount() {
    	pickAccount(new BaseFragment.AccountPickListener() {
			
			@Override
			public void onAccountPicked(String accountName) {
				if (!accountName.equals(CloudPrinterFragment2.this.accountName)) {
					CloudPrinterFragment2.this.accountName = accountName;
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("GoogleCloudAccount", CloudPrinterFragment2.this.accountName);
					editor.commit();
					refreshPrinters(true, null);
				}
			}
		});
    }
	
	/**
	 * Needs an account or a token. If the listener is missing, discovery always runs. If not, it
	 * runs only when reload is true, after rebinding the listener's handler here. So a non-wizard
	 * start with a cached listener (reload false) keeps the cached list. With neither an account
	 * nor a token and Play Services present, the user is asked for an account, and picking one
	 * calls back here. The refreshToken parameter hides the field of the same name.
	 */
	private void refreshPrinters(boolean reload, String refreshToken) {
		if (isAdded()) {

			if (accountName != null || refreshToken != null) {						
				if (listener == null) {										
					initListener(messageHandler);
					activity.showProgress(getResources().getString(R.string.label_processing));
					PrintHand.printServiceManager.discoverCloud(accountName, refreshToken, listener);
				} else if (reload) {
					listener.setHandler(messageHandler);
					activity.showProgress(getResources().getString(R.string.label_processing));
					PrintHand.printServiceManager.discoverCloud(accountName, refreshToken, listener);
				}
				
				if (cloudEnabled && accountName != null) {
					accountButton.setText(accountName);
				}
			} else {
				if (cloudEnabled) {
					chooseAccount();
				}
			}
		}
	}

	/**
	 * An existing listener is left as it is, still bound to its old handler.
	 */
	public static void initListener(Handler messageHandler) {
		if (listener == null) {
			listener = new CloudPrinterFragment2.CloudPrintListener(messageHandler);
		}
    }

	/**
	 * displays dialog when no printers was found
	 *
	 */
    private void showNoPrintersDialog() {
    	// Not shown in wizard mode or while the fragment is hidden.
    	if (!isWizard() && isVisible()) {
    		new ConfirmDialog(activity, getResources().getString(R.string.label_no_printers_found) + "\n\n" + getResources().getString(R.string.dialog_no_cloud_printers_text), R.string.button_ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			}, 0).show();
    	}
    }
    
    @Override
	public void onPrinterItemClick(ListView l, View v, int position, long index) {
    	Printer2 printer = printers.get(position);
		ActivityPrinter.selectedPrinter = printers.get(position);
		// Driver options load asynchronously. The result goes through message 6, so setup and
		// progress happen on the handler's thread.
		PrintHand.printServiceManager.loadDriverOptions(printer, new ListListener(){

			@Override
			public void onResults(LinkedHashMap<ConnectionSpec, List<DriverHandleInfo>> drivers) {
				// Reads selectedPrinter when the callback fires. It expects at least one transport
				// and a driver list for it, and uses the first of each.
				ActivityPrinter.printerSettings = ActivityPrinter.selectedPrinter.getTransports().get(0);
				ActivityPrinter.printOptions = drivers.get(ActivityPrinter.printerSettings).get(0);
				messageHandler.sendEmptyMessage(6);
			}

			@Override
			public void onStart() {
			}
			
		});

		printerAdapter.notifyDataSetChanged();
	}

    /**
     * Left empty, so a call to selectPrinter has no effect for cloud printers.
     */
    @Override
	protected void selectPrinter(int position) {
	}

    /**
     * Relays discovery callbacks as messages to whichever handler is bound at that moment, and
     * keeps the latest printer list for later fragments.
     */
    public static class CloudPrintListener implements CloudListener {
		
		private Handler handler;
		private List<Printer2> printers = ListFactory.newList();
		
		public CloudPrintListener(Handler handler) {
			this.handler = handler;
		}


		public void setHandler(Handler handler) {
			this.handler = handler;
		}
		
		public List<Printer2> getPrinters() {
			return printers;
		}
		
		@Override
		public void onStart() {
			handler.sendEmptyMessage(1);
		}

		@Override
		public void onPrintersUpdated(List<Printer2> printersList) {
			// The same list object is kept here and sent in the message.
			this.printers = printersList;
			Message message = new Message();
			message.what = 0;
			message.obj = printersList;
			handler.sendMessage(message);
		}

		@Override
		public void onFinished(PrintResult result) {
			// Success only closes the progress (message 2). Any other result goes to message 3
			// with the result attached for the error display.
			if (result == PrintResult.OK) {
				handler.sendEmptyMessage(2);
			} else {
				Message message = new Message();
				message.what = 3;
				message.obj = result;
				handler.sendMessage(message);
			}
		}

		@Override
		public void onIntent(Intent intent) {
			Message message = new Message();
			message.what = 4;
			message.obj = intent;
			handler.sendMessage(message);
		}

		@Override
		public String getAccessToken(String refreshToken) {
			// Discovery asks for an access token made from the stored refresh token.
			return GoogleOAuth.refreshAccessToken(refreshToken);
		}
    }
    
    
}
