/*
 * Offers the ways a user can restore an earlier premium purchase, choosing which sources to show
 * from the campaign id that PrintHand reports. showOfflineActivationDialog puts up a progress
 * indicator and sets one pending operation. Then, on a background thread, it registers an Amazon
 * listener for the amazon campaign and calls startBillingCheck, while onAllChecksDone dismisses
 * the progress and shows this fragment. showUpgradeOptions reveals the matching radio buttons and
 * preselects one, and handleUpgradeChoice sends the checked button to Google Play billing, a
 * transaction-id dialog for PayPal or AliPay, the Nook/carrier activity, an Amazon
 * purchase-history query or CloudLink billing.
 */
package com.torrofen.printhand.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.amazon.device.iap.PurchasingService;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.billing.AmazonPurchaseListener;
import com.torrofen.printhand.ui.ActivityBNPaymentActivity;
import com.torrofen.printhand.ui.HostActivity;
import com.torrofen.printservice.security.Request;
import com.torrofen.printservice.PrinterManager;
import com.dynamixsofthui.printhandhui.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RestorePaymentDialog extends DialogFragmentPaymentUpgrade {
	
	private String deviceId = null;

    // vendors where Restore From Google Play is available
	private String[] googlePlayVendors = { "", "altarix", "blackberry", "lenovo",
            "toshiba_eu", "toshiba_row", "toshiba_us", "prestigio", "viewsonic", "intel", "moverio", "tcl" };

    // vendors where Restore From the Carrier is available
	private String[] carrierVendors = { "fortumo", "prestigio", "tcl", "barnesnoble" };
	
	// vendors where Restore From PayPal is available
    private String[] paypalVendors = { "", "altarix", "blackberry", "lenovo",
            "panasonic_germany", "snappcloud", "toshiba_eu", "toshiba_row",
            "toshiba_us", "prestigio", "viewsonic", "intel", "cpwm", "denovix", "gibdd", "moverio", "pressureprofile", "enginasion", "tcl", "china" };
	
	// vendors where Restore From CloudLink Marketplace is available
	private String[] cloudlinkVendors = { "cloudlink" };
	
	// vendors where Restore From Amazon Appstore is available
	private String[] amazonVendors = { "amazon" };
	
	// vendors where restore from nook is available
	private String[] barnesNobleVendors = { "barnesnoble" };

	// vendors where AliPay payment is available
	private String[] alipayVendors = { "", "china" };
	
	/**
	 * Supplied by the constructor and used by onAllChecksDone to show this fragment.
	 */
	private android.support.v4.app.FragmentManager fragmentManager;
	
	/**
	 * Created only for the amazon campaign in showOfflineActivationDialog; it receives the answers
	 * to the PurchasingService calls made in this class.
	 */
	private AmazonPurchaseListener purchaseListener;

	/**
	 * Marks the dialog busy from the start, and showUpgradeOptions uses that value to enable the
	 * PayPal button; the device identifier is read once here.
	 */
	@SuppressLint("NewApi")
	public RestorePaymentDialog(HostActivity activity, android.support.v4.app.FragmentManager fragmentManager) {
		super(activity);
		this.fragmentManager = fragmentManager;
		busy = true;
		
		deviceId = PrintHand.getDeviceIdentifier();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		getDialog().setTitle(getResources().getString(R.string.upgrade_premium));
		return view;
	}
	
	/**
	 * Nothing is shown yet apart from progress; the selection dialog itself appears through
	 * onAllChecksDone.
	 */
	public void showOfflineActivationDialog() {
		pendingOperations = 1;
		activity.showProgress(PrintHand.getContext().getResources().getString(R.string.label_processing));
		// Listener registration and the billing check run off the UI thread so the progress
		// indicator stays live.
		new Thread() {
			public void run() {
				cancelled = true;
                if (PrintHand.getCampaignId().equals("amazon")) {
                    purchaseListener = new AmazonPurchaseListener(activity);
                    // Amazon's SDK needs the listener registered before getPurchaseUpdates is
                    // called in handleUpgradeChoice, or its responses have no receiver.
                    PurchasingService.registerListener(activity, purchaseListener);
                }
				startBillingCheck();
			}
		}.start();
	}

	@Override
	protected void showUpgradeOptions() {
		// Each loop below calls equals on the array element, so a null campaign id matches nothing
		// and leaves the buttons as the layout set them. A vendor may sit in several lists:
		// prestigio is in the Google Play, carrier and PayPal lists, so all three buttons become
		// visible.
		String vendor = PrintHand.getCampaignId();

        for (int i = 0; i < googlePlayVendors.length; i++) {
            if (googlePlayVendors[i].equals(vendor)) {
                RadioButton button = (RadioButton) dialogView.findViewById(R.id.restore_google_play);
                button.setVisibility(View.VISIBLE);
                // Google Play is shown for these vendors but can only be selected when
                // premiumInstalled is set.
                button.setEnabled(premiumInstalled);
                break;
            }
        }
        for (int i = 0; i < carrierVendors.length; i++) {
            if (carrierVendors[i].equals(vendor)) {
                RadioButton button = (RadioButton) dialogView.findViewById(R.id.restore_carrier);
                button.setVisibility(View.VISIBLE);
                button.setEnabled(true);
                break;
            }
        }

        for (int i = 0; i < cloudlinkVendors.length; i++) {
            if (cloudlinkVendors[i].equals(vendor)) {
                RadioButton button = (RadioButton) dialogView.findViewById(R.id.restore_cloudlink);
                button.setVisibility(View.VISIBLE);
                // CloudLink depends on premiumInstalledCopy, not on premiumInstalled.
                button.setEnabled(premiumInstalledCopy);
                break;
            }
        }

        for (int i = 0; i < barnesNobleVendors.length; i++) {
            if (barnesNobleVendors[i].equals(vendor)) {
                RadioButton button = (RadioButton) dialogView.findViewById(R.id.restore_barnesnoble);
                button.setVisibility(View.VISIBLE);
                button.setEnabled(true);
                break;
            }
        }

        for (int i = 0; i < amazonVendors.length; i++) {
            if (amazonVendors[i].equals(vendor)) {
                RadioButton button = (RadioButton) dialogView.findViewById(R.id.restore_amazon);
                button.setVisibility(View.VISIBLE);
                button.setEnabled(true);
                break;
            }
        }

        for (int i = 0; i < paypalVendors.length; i++) {
            if (paypalVendors[i].equals(vendor)) {
                RadioButton button = (RadioButton) dialogView.findViewById(R.id.restore_paypal);
                button.setVisibility(View.VISIBLE);
                // PayPal can be selected only while busy is true, and this class sets busy in its
                // constructor.
                button.setEnabled(busy);
                // licensed is read while holding the licenseThread monitor. With an empty campaign
                // id and no license, the button is relabelled for activation-code restore but
                // still leads to restorePaypal.
                synchronized (licenseThread) {
                    if ("".equals(vendor) && !licensed) {
                        button.setText(R.string.button_restore_activation_code);
                    }
                }
                break;
            }
        }

        for (int i = 0; i < alipayVendors.length; i++) {
            if (alipayVendors[i].equals(vendor)) {
                RadioButton button = (RadioButton) dialogView.findViewById(R.id.restore_alipay);
                button.setVisibility(View.VISIBLE);
                button.setEnabled(true);
                break;
            }
        }

		// Preselects the first child, in the radio group's order, that is both visible and
		// enabled; if none qualifies, nothing is checked and handleUpgradeChoice matches no
		// branch.
		for (int i = 0; i < paymentRadioGroup.getChildCount(); i++) {
			View child = paymentRadioGroup.getChildAt(i);
			if (child.getVisibility() == View.VISIBLE && child.isEnabled()) {
				paymentRadioGroup.check(child.getId());
				break;
			}
		}		
	}

	@Override
	protected void handleUpgradeChoice(int choice) {
		// The choice argument is not consulted; the branch comes from which radio button is
		// checked, and the buttons are tested in this fixed order.
		if (((RadioButton)dialogView.findViewById(R.id.restore_google_play)).isChecked()) {
			activity.runBilling();
		} else if (((RadioButton)dialogView.findViewById(R.id.restore_paypal)).isChecked()) {
			restorePaypal();
		} else if (((RadioButton)dialogView.findViewById(R.id.restore_barnesnoble)).isChecked() || ((RadioButton)dialogView.findViewById(R.id.restore_carrier)).isChecked()) {
			// Nook and carrier share one payment activity; the extra is false here, whereas
			// UpgradePaymentDialog passes true.
			Activity src = getActivity();
            Intent intent = new Intent(src, ActivityBNPaymentActivity.class);
            intent.putExtra("upgrade", false);
            src.startActivity(intent);
		}  else if (((RadioButton)dialogView.findViewById(R.id.restore_amazon)).isChecked()) {
            ((HostActivity) getActivity()).showProgress(getResources().getString(R.string.label_processing));
            // Passing true asks Amazon for the full purchase history instead of only changes since
            // the last query. Results arrive in the listener registered in
            // showOfflineActivationDialog.
            PurchasingService.getPurchaseUpdates(true);
        } else if (((RadioButton)dialogView.findViewById(R.id.restore_cloudlink)).isChecked()) {
            connectBilling();
		} else if (((RadioButton)dialogView.findViewById(R.id.restore_alipay)).isChecked()) {
			showPromoPasswordDialog();
		}
	}

	/**
	 * Shared by the PayPal and AliPay restore flows; title and message are string resource ids.
	 * Because it is not cancelable, only OK or Cancel closes it.
	 */
	private void showTransactionDialog(int title, int message) {
		final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_transaction, null);
		((TextView)view.findViewById(R.id.password_label)).setText(message);
		new AlertDialog.Builder(activity)
				.setIcon(android.R.drawable.ic_dialog_alert).setTitle(title)
				.setView(view)
				.setCancelable(false)
				.setPositiveButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								activity.showProgress(PrintHand
										.getContext().getResources()
										.getString(R.string.label_processing));
								// The id is upper-cased before it is sent, so lower-case input
								// gives the same request.
								final String transactionId = ((EditText) view
										.findViewById(R.id.password_edit))
										.getText().toString().toUpperCase();
								// The network call runs on its own thread, and UI changes after an
								// invalid transaction are posted back with runOnUiThread.
								new Thread() {
									@Override
									public void run() {
										Request request = Request
												.create(RestorePaymentDialog.this
														.getActivity());
										// Gives up on the license request after 15000 ms.
										request.setTimeout(15000);
										request.addFormParam("id",
												transactionId);
										request.addFormParam("devId",
												PrintHand.getDeviceIdentifier());
										request.addFormParam("company",
												PrintHand.getCampaignId());
										request.addFormParam("mac",
												PrintHand.getMacAddress());
										try {
											// The server base comes from the
											// PrinterManager.SERVER_SETTING system property, with
											// a built-in default.
											request.post(System.getProperty(PrinterManager.SERVER_SETTING, "https://vendor.example") + "/php/GetLicense.php");
											request.logResponse();
											if (request.isSuccessful()) {
												String response = request.readBody();
												// The status is the first signed integer in the
												// body: "status=0" gives 0 and success, "err -3"
												// gives -3, and a body with no digits leaves -1. Any
												// value other than 0 is treated as an invalid
												// transaction.
												Pattern p = Pattern.compile("-?\\d+");
												Matcher m = p.matcher(response);
												int status = -1;
												if (m.find()) {
													String s = m.group();
													status = Integer.parseInt(s);
												}
												if (status == 0) {
													// Success and transport failures go to
													// messageHandler as codes 12 and 10; an invalid
													// transaction instead shows an error whose action
													// reopens the dialog through restorePaypal.
													messageHandler.sendEmptyMessage(12);
												} else {
													activity.runOnUiThread(new Runnable() {
														public void run() {
															activity.dismissDialogs();
															activity.showErrorWithAction(R.string.error_invalid_transaction, new DialogInterface.OnClickListener() {
																public void onClick(DialogInterface dialog, int which) {
																	restorePaypal();
																}
															});
														}
													});
												}
											} else {
												messageHandler.sendEmptyMessage(10);
											}
										} catch (Exception e) {
											// Any exception while posting or reading is reported
											// the same way as an unsuccessful response.
											messageHandler.sendEmptyMessage(10);
										} finally {
											if (request != null) {
												// Runs on every path, including after an exception,
												// so the connection is always released.
												request.disconnect();
											}
										}
									}
								}.start();
							}
						}).setNegativeButton(R.string.button_cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).create().show();
	}
	
	/**
	 * AliPay restore uses the same server check as PayPal and differs only in the dialog text.
	 */
	private void showPromoPasswordDialog() {
		showTransactionDialog(R.string.label_restore_alipay_transaction, R.string.label_restore_alipay_transaction_id);
	}

	private void restorePaypal() {
        showTransactionDialog(R.string.label_restore_paypal_transaction, R.string.label_restore_paypal_transaction_id);
	}

	@Override
	protected void onAllChecksDone() {
		// Clears the progress shown by showOfflineActivationDialog before the options appear under
		// the DialogFragmentPaymentRestore tag.
		activity.dismissDialogs();
		show(fragmentManager, "DialogFragmentPaymentRestore");
	}

}
