/*
 * Offers premium upgrade paths (new purchase, restore, promo code, offline activation key) and
 * sends every outcome through one Handler keyed by integer message codes. Worker threads post
 * license checks to a server, parse the XML reply and send a code to messageHandler. The handler
 * runs on the looper that created it, where it stores or removes the premium marker in default
 * preferences, sets PrintHand's premium flag, shows toasts or errors, and finishes the shared
 * billing manager. AppState.billingManager and HostActivity.billingHelper are static and reused
 * across dialogs. The awaitingPurchase flag links a started purchase to the result message that
 * must finish it.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.intentapi.ISetLicenseCallback;
import com.torrofen.intentapi.Result;
import com.torrofen.printhand.AppState;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.billing.BillingHelper;
import com.torrofen.printhand.billing.BillingManager;
import com.torrofen.printhand.ui.ActivityBNPaymentActivity;
import com.torrofen.printhand.ui.HostActivity;
import com.torrofen.printhand.ui.FragmentDashboard;
import com.torrofen.printhand.util.OLC;
import com.torrofen.printhand.util.VendorCheck;
import com.torrofen.printhandutils.XmlUtils;
import com.torrofen.printservice.security.Request;
import com.torrofen.printservice.PrinterManager;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import org.w3c.dom.NodeList;

public class DialogFragmentPaymentUpgrade extends DialogFragment {

	/**
	 * Stays null after the no-argument constructor, because getActivity() returns null before the
	 * fragment is attached; onResume fills it in later.
	 */
	protected HostActivity activity;
	
	protected RadioGroup paymentRadioGroup;
	protected View dialogView;
	
	/**
	 * Only message code 1 writes this, setting it back to false.
	 */
	protected boolean busy = false;
	/**
	 * Written only by licenseThread: true when the server's result code is non-zero, false on any
	 * error.
	 */
	protected boolean licensed = false;
	/**
	 * Set by message 2 when the package name matches, and cleared by message 3; startBillingCheck
	 * skips the billing manager while it is true.
	 */
	protected boolean premiumInstalled = false;
	protected boolean premiumInstalledCopy = false;
	/**
	 * Only when this is true do messages 2 and 3 count down pendingOperations and finish the
	 * billing manager; connectBilling resets it to false.
	 */
	protected boolean cancelled = false;
	/**
	 * Set when messages 4 or 5 start a purchase. The result codes 6–14 (except 13's sender path
	 * aside) check it, finish the manager once, and clear it.
	 */
	protected boolean awaitingPurchase = false;
	
	/**
	 * Decremented by message 1, and by messages 2 and 3 while cancelled; onAllChecksDone fires
	 * only when it reaches exactly 0.
	 */
	protected int pendingOperations = 0;
	
	/**
	 * Posts the device id and campaign id, then reads the first error or result child of a
	 * response element. For example, code=" 1 " is trimmed to 1 and gives licensed = true. A
	 * missing attribute or a non-numeric code throws and is caught as false. A reply with neither
	 * element leaves licensed unchanged.
	 */
	Thread licenseThread = new Thread() {
		@Override
		public void run() {
			synchronized (licenseThread) {
				try {
					Request r = Request.create(getActivity());
					r.setTimeout(15000);
					r.addFormParam("devId", PrintHand.getDeviceIdentifier());
                    r.addFormParam("company", PrintHand.getCampaignId());
					r.post(System.getProperty(PrinterManager.SERVER_SETTING, "https://licensing.example") + "/php/payments_api.php");
					r.logResponse();
					if (r.isSuccessful()) {
						// Line breaks and tabs are stripped before parsing, so indentation does
						// not become text nodes among the elements.
						String s = r.readBody().replace("\n", "").replace("\t", "");
						NodeList nodes = XmlUtils.parse(new ByteArrayInputStream(s.getBytes("UTF-8"))).getChildNodes();
						for (int i = 0; i < nodes.getLength(); i++) {
							if (nodes.item(i).getNodeName().equals("response")) {
								NodeList nodes_response = nodes.item(i).getChildNodes();
								for (int j = 0; j < nodes_response.getLength(); j++) {
									if (nodes_response.item(j).getNodeName().equals("error")) {
										// error
										licensed = false;
										return;
									} else if (nodes_response.item(j).getNodeName().equals("result")) {
										if (Integer.valueOf(nodes_response.item(j).getAttributes().getNamedItem("code").getNodeValue().trim()).intValue() == 0) {
											// validation failed
											licensed = false;
										} else {
											// validation succeeded
											licensed = true;
										}
										return;
									}
								}
							}
						}
					} else {
						// connection error
						licensed = false;
					}
				} catch (Exception e) {
					//error
					licensed = false;
				}
			}
		}
	};
	
	/**
	 * Created with the default constructor, so it binds to the looper of the thread that
	 * constructs the fragment. Worker threads and billing objects send codes here, and the UI work
	 * then runs on that looper.
	 */
	protected Handler messageHandler = new Handler() {
		
		public synchronized void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				busy = false;
				pendingOperations--;
				if (pendingOperations == 0) {
					onAllChecksDone();
				}
				break;
			case 2:
				// Code 2 treats premium as installed only when this app's own package name equals
				// the fixed name.
				premiumInstalled = PrintHand.getContext().getPackageName().equals("com.torrofen.printhand");
				premiumInstalledCopy = premiumInstalled;
				if (cancelled) {
					pendingOperations--;
					if (pendingOperations == 0) {
						onAllChecksDone();
					}
					if (AppState.billingManager != null) {
						AppState.billingManager.finish();	
					}
				}
				break;
			// Code 3 is sent by startBillingCheck when neither billing path could be set up.
			case 3:
				premiumInstalled = false;
				premiumInstalledCopy = premiumInstalled;
				if (cancelled) {
					if (AppState.billingManager != null) {
						AppState.billingManager.finish();	
					}
					pendingOperations--;
					if (pendingOperations == 0) {
						onAllChecksDone();
					}
				}
				break;
			case 4:
				
				// Codes 4 and 5 start a purchase only for non-premium users, setting
				// awaitingPurchase so a later result finishes the manager. Premium users get an
				// immediate finish. Code 5 also dismisses dialogs first.
				if (!PrintHand.isPremium()) {
					awaitingPurchase = true;
					if (AppState.billingManager != null) {
						AppState.billingManager.startPurchase();
					}
				} else {
					if (AppState.billingManager != null) {
						AppState.billingManager.finish();
					}
				}
				break;
			case 5:
				
				activity.dismissDialogs();
				if (!PrintHand.isPremium()) {
					awaitingPurchase = true;
					if (AppState.billingManager != null) {
						AppState.billingManager.startPurchase();
					}
				} else {
					if (AppState.billingManager != null) {
						AppState.billingManager.finish();
					}
				}
				
				break;
			// All of these codes are success results. 13 comes from a server code check, 12 from
			// the license checker callback, and 14 from the promo dialog. Each one stores the
			// marker, turns premium on, toasts and refreshes the dashboard.
			case 6:
			case 9:
			case 12:
			case 13:
			case 14:
				
				activity.dismissDialogs();
				SharedPreferences.Editor editor = android.preference.PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).edit();
				// Stores characters 4 through 18 of the package name. A package name shorter than
				// 19 characters would throw StringIndexOutOfBoundsException here.
				editor.putString("dynamixsofware", PrintHand.getContext().getPackageName().substring(4, 19));
				editor.commit();
				PrintHand.setPremium(true);
				String message2 = activity.getString(R.string.toast_purchase_ok, activity.getString(R.string.app_name));
				Toast.makeText(activity, message2, Toast.LENGTH_LONG).show();
				FragmentDashboard.updatePurchaseVisibility();
				
				// Codes 6 and 14 report "Purchase"; 9, 12 and 13 report "Restore". Each code also
				// picks its own provider string.
				String label = "Purchase";
				String provider = "Google Play";
				switch (msg.what) {
				case 6:
					label = "Purchase";
					provider = "Google Play";
					break;
				case 9:
					label = "Restore";
					provider = "Google Play";
					break;
				case 12:
					if (msg.arg1 == 20) {
					}
					label = "Restore";
					provider = "PayPal";
					break;
				case 13:
					label = "Restore";
					provider = "Promo";
					break;
				case 14:
					label = "Purchase";
					provider = "Promo";
					break;
				default:
					break;
				}
				Hashtable eventParams = new Hashtable<String, String>();
				eventParams.put("Billing", provider);
				eventParams.put("Company", VendorCheck.getVendor());
				com.c.a.a_2.a(label, eventParams);
				// Finishes the manager only when this dialog started a purchase, and clears the
				// flag so a repeated result cannot finish it twice.
				if (awaitingPurchase) {
					if (AppState.billingManager != null) {
						AppState.billingManager.finish();
					}
					awaitingPurchase = false;
				}
				break;
			case 7:
				
				// Code 7 is a generic upgrade failure.
				activity.dismissDialogs();
				activity.showErrorById(R.string.error_upgrade_failed);
				if (awaitingPurchase) {
					if (AppState.billingManager != null) {
						AppState.billingManager.finish();
					}
					awaitingPurchase = false;
				}
				break;
			case 8:
				
				// Code 8 closes the dialogs without showing any error.
				activity.dismissDialogs();
				if (awaitingPurchase) {
					if (AppState.billingManager != null) {
						AppState.billingManager.finish();
					}
					awaitingPurchase = false;
				}
				break;
			case 10:
				activity.dismissDialogs();
				// A null obj gives the generic restore error. Otherwise obj must be a numeric
				// string: "4" and "12" map to specific messages, and any other value such as "7"
				// is formatted into the internal-error text. Every code 10 sent from this class
				// carries a null obj.
				if (msg.obj == null) {
					activity.showErrorById(R.string.error_restore_failed);
				} else {
					int code = Integer.parseInt((String)msg.obj);
					if (code == 4) {
						activity.showErrorResourceTriple(R.string.error_restore_failed_code, R.string.error_paypal_transaction, R.string.email);
					} else if (code == 12) {
						activity.showErrorResourceTriple(R.string.error_restore_failed_code, R.string.error_paypal_devices, R.string.email);
					} else {
						activity.showErrorFormatted(R.string.error_restore_failed_code, R.string.error_paypal_internal, Integer.toString(code), R.string.email);
					}
				}
				if (awaitingPurchase) {
					if (AppState.billingManager != null) {
						AppState.billingManager.finish();
					}
					awaitingPurchase = false;
				}
				break;
			case 11:
				// Code 11 revokes premium. Each follow-up step is wrapped so that a failure is
				// logged rather than stopping the rest.
				SharedPreferences.Editor editor1 = android.preference.PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).edit();
				editor1.remove("dynamixsofware");
				editor1.commit();
				PrintHand.setPremium(false);
				
				try {
					FragmentDashboard.updatePurchaseVisibility();
				} catch (Exception e) {
					CrashReporter.logException(e);
					e.printStackTrace();
				}
				try {
					if (awaitingPurchase) {
						if (AppState.billingManager != null) {
							AppState.billingManager.finish();
						}
						awaitingPurchase = false;
					}
				} catch (Exception e){
					CrashReporter.logException(e);
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		};
		
	};
	
	/**
	 * The activity is not attached yet at construction, so this cast normally yields null and
	 * onResume repairs it.
	 */
	public DialogFragmentPaymentUpgrade() {
		super();
		try {
			activity = (HostActivity) getActivity();
		} catch (Exception e) {
			CrashReporter.logException(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * This form is needed when onCreateDialog runs before onResume, because onCreateDialog uses
	 * activity immediately.
	 */
	public DialogFragmentPaymentUpgrade(HostActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity thisActivity = getActivity();
		activity.showProgress(PrintHand.getContext().getResources().getString(R.string.label_processing));
		dialogView = thisActivity.getLayoutInflater().inflate(R.layout.dialog_fragment_payment, null);
		((TextView) dialogView.findViewById(R.id.label_message)).setVisibility(View.GONE);
		paymentRadioGroup =  (RadioGroup) dialogView.findViewById(R.id.radio_group);
		
		showUpgradeOptions();
		
		// For this one campaign, the options are replaced by a fixed message. The positive
		// button's null label then leaves only Cancel.
		boolean knox = PrintHand.getCampaignId().equals("knox");
		if (knox) {
			paymentRadioGroup.setVisibility(View.GONE);
			((TextView) dialogView.findViewById(R.id.label_message)).setVisibility(View.VISIBLE);
			((TextView) dialogView.findViewById(R.id.label_message)).setText(R.string.dialog_upgrade_knox);
		}
		
		AlertDialog dialog;
		activity.dismissDialogs();
		dialog = new AlertDialog.Builder(thisActivity)
			.setTitle(getResources().getString(R.string.upgrade_premium))
			.setView(dialogView)
			.setPositiveButton(knox ? null : getResources().getString(R.string.button_continue), new DialogInterface.OnClickListener() {
			
				public void onClick(DialogInterface dialog, int which) {
					// The id is passed, but handleUpgradeChoice reads the radio buttons' checked
					// states directly.
					handleUpgradeChoice(paymentRadioGroup.getCheckedRadioButtonId());
					dialog.cancel();
				}
			})
			.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			})
			.create();
		
		return dialog;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (activity == null) {
			try {
				activity = (HostActivity) getActivity();
			} catch (Exception e) {
				CrashReporter.logException(e);
				e.printStackTrace();
			}
		}
	}
	
	protected void showUpgradeOptions() {
		((RadioButton) dialogView.findViewById(R.id.new_upgrade)).setVisibility(View.VISIBLE);
		((RadioButton) dialogView.findViewById(R.id.restore_upgrade)).setVisibility(View.VISIBLE);
		((RadioButton) dialogView.findViewById(R.id.upgrade_restore_promo)).setVisibility(View.VISIBLE);
		// The offline activation option appears only when PrintHand enables it.
		if (PrintHand.offlineActivationEnabled) {
			((RadioButton) dialogView.findViewById(R.id.upgrade_restore_offline)).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Tests the buttons in a fixed order, and the first checked one wins. If none is checked, only
	 * the progress indicator appears. For one campaign, new and restore both open
	 * ActivityBNPaymentActivity, with the "upgrade" extra set to true or false.
	 */
	protected void handleUpgradeChoice(int choiceId) {
		activity.showProgress(PrintHand.getContext().getResources().getString(R.string.label_processing));
		if (((RadioButton) dialogView.findViewById(R.id.new_upgrade)).isChecked()) {
			if (PrintHand.getCampaignId().equals("barnesnoble")) {
				Intent intent = new Intent(activity, ActivityBNPaymentActivity.class);
				intent.putExtra("upgrade", true);
				activity.dismissDialogs();
				activity.startActivity(intent);
			} else {
				new UpgradePaymentDialog(activity, getFragmentManager()).showOfflineActivationDialog();
			}	
		} else if (((RadioButton) dialogView.findViewById(R.id.restore_upgrade)).isChecked()) {
			if (PrintHand.getCampaignId().equals("barnesnoble")) {
				Intent intent = new Intent(activity, ActivityBNPaymentActivity.class);
				intent.putExtra("upgrade", false);
				activity.dismissDialogs();
				activity.startActivity(intent);
			} else {
				new RestorePaymentDialog(activity, getFragmentManager()).showOfflineActivationDialog();
			}	
		} else if (((RadioButton) dialogView.findViewById(R.id.upgrade_restore_promo)).isChecked()) {
			showPromoPasswordDialog();
		} else if (((RadioButton) dialogView.findViewById(R.id.upgrade_restore_offline)).isChecked()) {
			showOfflineActivationDialog();
		}
	}
	
	/**
	 * Asks for a transaction id and an activation key. If either is invalid, an error with a retry
	 * action reopens this dialog. Valid input goes to OLC on a worker thread, which reports back
	 * through messageHandler.
	 */
	private void showOfflineActivationDialog() {
		final View transactionView = LayoutInflater.from(activity).inflate(R.layout.dialog_transaction, null);
		TextView activationLabel =((TextView) transactionView.findViewById(R.id.activation_label));
		activationLabel.setText(R.string.label_activation_key);
		activationLabel.setVisibility(View.VISIBLE);
		transactionView.findViewById(R.id.edit_activation).setVisibility(View.VISIBLE);
		activity.showProgress(PrintHand.getContext().getResources().getString(R.string.label_processing));
		new AlertDialog.Builder(activity)
	      .setIcon(R.drawable.ic_launcher2)
	      .setTitle(R.string.label_upgrade_restore_promo)
	      .setView(transactionView)
	      .setCancelable(false)
	      .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					final String password = ((EditText)transactionView.findViewById(R.id.password_edit)).getText().toString();
					final String activationCode = ((EditText)transactionView.findViewById(R.id.edit_activation)).getText().toString();
					// The id must be exactly 16 characters. For example, "ABCD" (length 4) is
					// rejected.
					if (password.isEmpty() || password.length() != 16) {
						activity.showErrorWithAction(R.string.error_transactionid_field_empty, new DialogInterface.OnClickListener() {
							
							
							public void onClick(DialogInterface dialog, int which) {
								showOfflineActivationDialog();
							}
						});
						activity.dismissDialogs();
					} else if (activationCode.isEmpty()) {
						activity.showErrorWithAction(R.string.error_activationcode_field_empty, new DialogInterface.OnClickListener() {
							
							
							public void onClick(DialogInterface dialog, int which) {
								showOfflineActivationDialog();
							}
						});
						activity.dismissDialogs();
					}
					else {
						new Thread() {
							public void run() {
								try {
									OLC olc = new OLC();
									// getBytes() uses the platform default charset. Anything
									// thrown inside is only printed.
									olc.run(password.getBytes(), activationCode, messageHandler);
								}
								catch (Throwable e) {
									e.printStackTrace();
								}
							}
						}.start();
					}
				}
	      })
	      .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
	   		
			
			public void onClick(DialogInterface dialog, int which) {
				activity.dismissDialogs();
				dialog.cancel();
			}
		})
	      .create().show();
	}
	
	/**
	 * An empty code shows an error and reopens the dialog. One fixed code opens a welcome banner
	 * whose OK sends code 14. Any other code goes to the server through checkLicenseCode.
	 */
	private void showPromoPasswordDialog() {
		activity.dismissDialogs();
		final View transactionView = LayoutInflater.from(activity).inflate(R.layout.dialog_transaction, null);
		((TextView)transactionView.findViewById(R.id.password_label)).setText(R.string.label_upgrade_restore_promo_reqired);
		new AlertDialog.Builder(activity)
	      .setIcon(R.drawable.ic_launcher2)
	      .setTitle(R.string.label_upgrade_restore_promo)
	      .setView(transactionView)
	      .setCancelable(false)
	      .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					final String password = ((EditText)transactionView.findViewById(R.id.password_edit)).getText().toString();
					if (password.equals("")) {
						activity.showErrorWithAction(R.string.error_code_field_empty, new DialogInterface.OnClickListener() {
							
							
							public void onClick(DialogInterface dialog, int which) {
								showPromoPasswordDialog();
							}
						});
					} else if (password.equals("PROMO_CODE_PLACEHOLDER")){
						BannerAdDialog bannerAdDialog = new BannerAdDialog(activity);
						bannerAdDialog.showPremiumWelcome();
						bannerAdDialog.setCancelable(false);
						bannerAdDialog.setButton(BannerAdDialog.BUTTON_POSITIVE, activity.getResources().getString(R.string.button_ok),
								new DialogInterface.OnClickListener() {
									
									public void onClick(DialogInterface dialog, int which) {
										//enable premium
										PrintHand.setCampaignId("hammermill");
										messageHandler.sendEmptyMessage(14);
									}
								});
						bannerAdDialog.show();
					}
					else {
						checkLicenseCode(password);
					}
				}
	      })
	      .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
	   		
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		})
	      .create().show();
	}
	
	/**
	 * getApplicationInfo throws when the package is missing, which skips the rest of the block and
	 * marks that path unavailable. The second block sets up the shared BillingManager only when
	 * its package is present and premium is not installed. If both paths fail, code 3 is sent,
	 * except for one campaign.
	 */
	protected void startBillingCheck() {
		boolean billsrvc = true;
		try {
			if (!PrintHand.getCampaignId().equals("blackberry")) {
				activity.getPackageManager().getApplicationInfo("com.android.vending", 0);	
			}
			// The static helper is created once and reused, re-run with this dialog's handler each
			// time.
			if (HostActivity.billingHelper == null) {
				HostActivity.billingHelper = new BillingHelper(activity);
				HostActivity.billingHelper.run(messageHandler);
			} else {
				HostActivity.billingHelper.run(messageHandler);
			}
			licenseThread.start();
			billsrvc = true;
		} catch (Throwable e) {
			billsrvc = false;
			e.printStackTrace();
			CrashReporter.logException(e);
		}
				
		boolean estsrvc = true;
		try {
			activity.getPackageManager().getApplicationInfo("com.app47.estore", 0);
			if (!premiumInstalled) {
				if (AppState.billingManager == null) {
					AppState.billingManager = new BillingManager(messageHandler, activity);
				} else {
					AppState.billingManager.attach(activity, messageHandler);
				}
			}
			
			
		} catch (Throwable e) {
			estsrvc = false;
		}
		
		if (!billsrvc && !estsrvc && !PrintHand.getCampaignId().equals("blackberry")) {
			messageHandler.sendEmptyMessage(3);
		}
	}
	
	/**
	 * Posts the code and device id. A result code of exactly "0" sends 13. Any other result, an
	 * error element or an unsuccessful response sends 10 with a null obj. An exception also sends
	 * 10 and offers a retry dialog. The finally block always disconnects a created request.
	 */
	private void checkLicenseCode(final String licenseCode) {
		activity.showProgress(PrintHand.getContext().getResources().getString(R.string.label_processing));
		Thread t = new Thread() {
			@Override
			public void run() {
				Request r = null;
				String deviceId = PrintHand.getDeviceIdentifier();
				try {
					r = Request.create(getActivity());
					r.setTimeout(15000);
					r.addFormParam("id", licenseCode);
					r.addFormParam("devId", deviceId);
					r.post(System.getProperty(PrinterManager.SERVER_SETTING, "https://licensing.example") + "/php/CheckCode.php");
					r.logResponse();
					if (r.isSuccessful()) {
						String s = r.readBody().replace("\n", "").replace("\t", "");
						NodeList nodes = XmlUtils.parse(new ByteArrayInputStream(s.getBytes("UTF-8"))).getChildNodes();
						for (int i = 0; i < nodes.getLength(); i++) {
							if (nodes.item(i).getNodeName().equals("response")) {
								NodeList nodes_response = nodes.item(i).getChildNodes();
								for (int j = 0; j < nodes_response.getLength(); j++) {
									if (nodes_response.item(j).getNodeName().equals("error")) {
										// error
										messageHandler.sendEmptyMessage(10);
										return;
									} else if (nodes_response.item(j).getNodeName().equals("result")) {
										// Compared as an exact string with no trim, so " 0" counts
										// as a failure here, unlike in licenseThread.
										if (nodes_response.item(j).getAttributes().getNamedItem("code").getNodeValue().equals("0")) {
											messageHandler.sendEmptyMessage(13);
											return;
										} else {
											// error
											Message msg = new Message();
											msg.what = 10;
											msg.obj = null;
											messageHandler.sendMessage(msg);
											return;
										}
									}
								}
							}
						}
					} else {
						// connection error
						messageHandler.sendEmptyMessage(10);
					}
				} catch (Exception e) {
					messageHandler.sendEmptyMessage(10);
					// The retry dialog must be shown on the UI thread. Its action calls
					// checkLicenseCode again with the same code.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							activity.dismissDialogs();
							activity.showErrorWithAction(R.string.error_invalid_transaction, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									checkLicenseCode(licenseCode);
								};
							});
						}
					});
				} finally {
					if (r != null) {
						r.disconnect();
					}
				}
			}
		};
		// For this campaign the worker thread is never started. The license checker callback
		// replies instead: ordinal 0 sends 12, and anything else sends 10.
		if (PrintHand.getCampaignId().equals("denovix")) {
			AppState.LicenseChecker licenseChecher = new AppState.LicenseChecker(licenseCode, new ISetLicenseCallback.Stub() {
				
				
				public void start() {
					
				}
				
				
				public void serverCheck() {
					
				}
				
				
				public void finish(Result result) {
					if (result.ordinal() == 0) {
						messageHandler.sendEmptyMessage(12);
					} else {
						messageHandler.sendEmptyMessage(10);
					}
				}
			}, null);
			licenseChecher.start();
		} else {
			t.start();
		}
	}
	
	/**
	 * Reattaches the shared manager to the current activity and handler so results reach this
	 * dialog, then either starts a purchase or restores purchases.
	 */
	protected void connectBilling() {
		cancelled = false;
		if (AppState.billingManager != null) {
			AppState.billingManager.attach(activity, messageHandler);
		}
		// getClass() is the runtime class, so a subclass whose name lacks this text takes the
		// restore branch.
		if (PrintHand.getCampaignId().equals("blackberry") && this.getClass().getName().contains("DialogFragmentPaymentUpgrade")) {
			if (AppState.billingManager != null) {
				AppState.billingManager.startPurchase();
			}
		} else {
			if (AppState.billingManager != null) {
				AppState.billingManager.restorePurchases();
			}
		}
		activity.showProgress(getResources().getString(R.string.label_processing));
	}
	
	/**
	 * Empty hook, called when pendingOperations drops to zero.
	 */
	protected void onAllChecksDone() {
		
	}

}
