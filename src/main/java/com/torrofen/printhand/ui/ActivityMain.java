/*
 * Main dashboard activity. It also handles ACTION_SEND intents of type "text/license": it runs a
 * background license check and turns the outcome into licenseHandler messages. On success that
 * handler saves a preference, marks the app premium, and can return a result code to the caller.
 * onActivityResult handles purchase results and the return from request 89, where a background
 * thread may wait on the activity's monitor until onResume flags and notifies it. onNewIntent
 * shows a sale dialog at most once per process and handles a "recreate" action.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.intentapi.ISetLicenseCallback;
import com.torrofen.intentapi.Result;
import com.torrofen.printhand.AppState;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.dialog.SaleUpgradeDialog;
import com.torrofen.printhand.ui.dialog.WelcomeDialog;
import com.torrofen.printhand.ui.dialog.WelcomeDialogFragment;
import com.torrofen.printhand.services.ScanAvailability;
import com.torrofen.printhand.util.VendorCheck;
import com.torrofen.printservice.PrintResult;
import com.tracking.analytics.Analytics;

import java.util.Hashtable;

public class ActivityMain extends HostActivity {
	
	/**
	 * Set from the "return" extra. When true, the activity finishes with a result code after the
	 * license check.
	 */
	private boolean returnResult = false;
	/**
	 * Set from the "showErrorMessage" extra. When true, a failed check shows an error dialog
	 * before any finishing.
	 */
	private boolean showErrorMessage = false;
	/**
	 * paused and resumed are read by the waiting thread started in onActivityResult. onResume
	 * writes them under the activity's lock.
	 */
	private boolean paused;
	private boolean resumed;
	
	/**
	 * Static, so it is shared by all instances for the life of the process. It starts true and is
	 * cleared by the first sale intent.
	 */
	private static boolean saleShown = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		helpPage = "main";
		printerBarEnabled = true;
		useHomeButton = false;
		getMenuHelper().setupActionBar(null);
		// The activity counts as paused until onResume runs.
		paused = true;
		resumed = false;

		Intent intent = getIntent();
		
		if (Intent.ACTION_SEND.equals(intent.getAction()) && "text/license".equals(intent.getType())) {
			Bundle b = intent.getExtras();
			returnResult = b != null && b.getBoolean("return", false);
			showErrorMessage = b != null && b.getBoolean("showErrorMessage", false);
			// EXTRA_TEXT may be any object, so toString is used. With no extras or no text, the
			// checker receives null.
			Object o = null;
			if (b != null) {
				o = b.get(Intent.EXTRA_TEXT);
			}
			String s = null;
			if (o != null) {
				s = o.toString();
			}
			// The processing dialog stays up until licenseHandler calls dismissDialogs.
			showProcessing();
			new AppState.LicenseChecker(s, new ISetLicenseCallback.Stub() {
				@Override
				public void start() {
				
				}
				
				@Override
				public void serverCheck() {

				}
				
				@Override
				public void finish(Result result) {
					// Result.OK becomes message 0 and every other Result becomes message 10, so
					// the UI work runs in licenseHandler.
					if (result.equals(Result.OK)) {
						licenseHandler.sendEmptyMessage(0);
					} else {
						licenseHandler.sendEmptyMessage(10);
					}
				}
			}, null).start();
		}
	}
	
	/**
	 * Runs on the main thread it was created on. what 0 means the license check succeeded and what
	 * 10 means it failed.
	 */
	private Handler licenseHandler = new Handler() {
		synchronized public void handleMessage(android.os.Message msg) {
			dismissDialogs();
			switch (msg.what) {
			case 0:
				SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
				SharedPreferences.Editor ed = s.edit();
				// Stores a fixed slice of the package name, so the package name must be at least
				// 19 characters long.
				ed.putString("dynamixsofware", PrintHand.getContext().getPackageName().substring(4, 19));
				ed.commit();
				PrintHand.setPremium(true);
				String text = getString(R.string.toast_purchase_ok, getString(R.string.app_name));
				Toast.makeText(ActivityMain.this, text, Toast.LENGTH_LONG).show();
				getMenuHelper().refreshActionBar();
				if (returnResult) {
					// Same result code that onActivityResult treats as a completed purchase for
					// request 98.
					setResult(2766);
					finish();
				}
				break;
			case 10:
				// With the error dialog, finishing waits until the user taps its button; without
				// it, the activity finishes at once.
				if (showErrorMessage) {
					showErrorWithAction(R.string.error_license_activation, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (returnResult) {
								setResult(2989);
								finish();
							}
						}
					});
				} else {
					if (returnResult) {
						setResult(2989);
						finish();
					}
				}
				break;
			}
		};
	};
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getMenuHelper().onActionBarReady();
	}
	
	protected void showSetupPrinterDialog (boolean showLooking, String printerName) {
		// Returns without showing anything if the user opted out through "DontAskSetupPrinter" or
		// either vendor check says so.
		boolean dontAsk = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("DontAskSetupPrinter", false);
		if (dontAsk || VendorCheck.skipsPrinterSetupPrompt() || VendorCheck.hidesPrinterSetupPrompt()) {
			return;
		}

		try {
			WelcomeDialogFragment dialog = WelcomeDialogFragment.newInstance(showLooking, printerName);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(dialog, "dialog");
			ft.commit();
		} catch (Exception e) {
			e.printStackTrace();
			CrashReporter.logException(e);
		}
	}
		
	protected void resetPromoFlag() {
		SharedPreferences appSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Writes only when the flag is set, to clear it. This runs on every resume in partner
		// mode.
		if(appSettings.getBoolean("dont_show_promo", false)) {
			SharedPreferences.Editor appSettingsEditor = appSettings.edit();
			appSettingsEditor.putBoolean("dont_show_promo", false);
			appSettingsEditor.commit();
		}
	}
	protected void showScanDialog() {
		try {
			DialogFragment fragment = WelcomeDialog.newInstance(this);
			fragment.show(getSupportFragmentManager(), "dialogScan");
		} catch (Exception e) {
			e.printStackTrace();
			CrashReporter.logException(e);
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Purchase return: marks premium through a preference whose key and value are the same
		// package-name slice, refreshes the action bar, and tracks a "Purchase" event.
		if (resultCode == 2766 && requestCode == 98) {
			SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
			SharedPreferences.Editor ed = s.edit();
			ed.putString(PrintHand.getContext().getPackageName().substring(4, 19), PrintHand.getContext().getPackageName().substring(4, 19));
			ed.commit();
			PrintHand.setPremium(true);

			getMenuHelper().refreshActionBar();

			Hashtable<String, String> pars = new Hashtable<String, String>();
			pars.put("Billing", "PayPal");
			pars.put("Company", VendorCheck.getVendor());

			Analytics.trackEvent("Purchase");
		}
		if (requestCode == 89) {
			SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
			// One-time premium notice. The "appTurbo" flag is removed before the dialog is built,
			// so the notice is not repeated.
			if (PrintHand.isPremium() && s.getBoolean("appTurbo", false)) {
				SharedPreferences.Editor ed = s.edit();
				ed.remove("appTurbo");
				ed.commit();

				new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_logo)
					.setTitle(R.string.app_name_premium)
					.setMessage(R.string.label_premium_appturbo)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener () {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					})
					.show();
			}
			// Result 96 does nothing, 97 shows the setup dialog with quick-discover details, and
			// any other code shows it with no details.
			switch (resultCode) {
			case 96:
				
				break;
			case 97:
				// For 97, data must be non-null, because its extras are read directly.
				final boolean quickDiscover = data.getBooleanExtra("QuickDiscover", false);
				final String printerName  = data.getStringExtra("QuickDiscoverPrinterName");
				// This result arrives before onResume, so the thread waits on the activity's
				// monitor for up to 15 seconds. wait releases the lock, so onResume can enter its
				// synchronized block, set the flags and call notifyAll.
				Thread t = new Thread() {
					
					@Override
					public void run() {
						synchronized(ActivityMain.this) {
							try {
								// wait up to 15 seconds for the activity to come back to the foreground
								if (paused == true) {
									ActivityMain.this.wait(15*1000);
									// wait returns on notify or on timeout. resumed tells the two
									// apart, so no dialog is shown if the activity did not come
									// back in time.
									if (resumed) {
										showSetupPrinterDialog(quickDiscover, printerName);
									}
								} else {
									showSetupPrinterDialog(quickDiscover, printerName);
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				};
				t.start();
				break;
			default:
				showSetupPrinterDialog(false, null);
				break;
			}
			if (data != null) {
				// A "result" extra other than PrintResult.OK is reported through showServiceError;
				// a missing one is ignored.
				PrintResult result = (PrintResult)data.getExtras().get("result");
				if (result != null) {
					if (result != PrintResult.OK) {
						showServiceError(result);
					}
				}
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Boolean isSale = intent.getBooleanExtra("sale", false);
		if (isSale) {
			// Only the first sale intent in the process can open the dialog, because saleShown is
			// cleared right after.
			if (saleShown) {
				showSaleDialog(isSale,intent.getStringExtra("saleHeader"), intent.getStringExtra("saleMessage"),  intent.getIntExtra("saleValue", 0));
			}

			saleShown = false;
		}
		// The "recreate" action finishes this instance and restarts it with its original intent
		// and no animation.
		if("recreate".equals(intent.getAction())) {
			// restart the activity with its original intent
			Intent newIntent = getIntent();
			newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			finish();
			startActivity(newIntent);
		}
	}
	
	/**
	 * Works as a toggle. If a sale dialog with this tag exists, it is removed and no new one is
	 * added. Values go in an arguments Bundle so the fragment can be rebuilt with them.
	 */
	private void showSaleDialog(final boolean sale, final String header, final String msg, final int value) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Fragment prev = getSupportFragmentManager().findFragmentByTag("DialogFragmentSaleUpgrade");
				if (prev == null) {
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					SaleUpgradeDialog dialog = new SaleUpgradeDialog();
					Bundle arguments = new Bundle();
		            arguments.putBoolean("sale", sale);
		            arguments.putString("header", header);
		            arguments.putString("message", msg);
		            arguments.putInt("saleValue", value);
		            dialog.setArguments(arguments);
					ft.add(dialog, "DialogFragmentSaleUpgrade");
					ft.commit();
				} else {
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.remove(prev);
					ft.commit();
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The flags are updated under the same monitor the waiting thread holds, and notifyAll
		// wakes it early.
		synchronized (this) {
			paused = false;
			resumed = true;
			this.notifyAll();
		}
		Fragment dashboard = getSupportFragmentManager().findFragmentById(R.id.dashboard);
		if (dashboard != null) {
			dashboard.onResume();
		}
		// The scan dialog is offered on every resume while scanning is allowed.
		if (ScanAvailability.isScanAllowed(this)) {
			showScanDialog();
		}
		if (PrintHand.isPartnerCampaign) {
			resetPromoFlag();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Marked paused again so a later request-89 result waits for the next resume.
		paused = true;
		resumed = false;
	}
}
