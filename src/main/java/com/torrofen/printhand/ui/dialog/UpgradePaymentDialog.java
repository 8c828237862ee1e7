/*
 * Offers the ways a user can buy the premium upgrade, choosing the sources from PrintHand's
 * campaign id with its own vendor lists and button ids. showOfflineActivationDialog shows
 * progress, then on a background thread registers Amazon's listener and queries user data and
 * purchase updates for the amazon campaign, calls startBillingCheck and sets busy. onAllChecksDone
 * dismisses the progress and shows this fragment. handleUpgradeChoice starts Google Play billing,
 * a PayPal express-checkout request, the Nook/carrier activity, an Amazon purchase, CloudLink
 * billing or the AliPay payment activity.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;

import com.amazon.device.iap.PurchasingService;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.billing.AmazonPurchaseListener;
import com.torrofen.printhand.ui.ActivityAlipayPayment;
import com.torrofen.printhand.ui.ActivityBNPaymentActivity;
import com.torrofen.printhand.ui.ActivityPayPalPayment;
import com.torrofen.printhand.ui.HostActivity;
import com.torrofen.printservice.security.Request;
import com.torrofen.printservice.PrinterManager;
import com.dynamixsofthui.printhandhui.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class UpgradePaymentDialog extends DialogFragmentPaymentUpgrade {

    // vendors where Upgrade From Google Play is available
	private String[] googlePlayVendors = { "", "altarix", "blackberry", "lenovo",
            "toshiba_eu", "toshiba_row", "toshiba_us", "prestigio", "viewsonic", "intel", "moverio", "tcl" };

    // vendors where Upgrade From the Carrier is available
	private String[] carrierVendors = { "fortumo", "prestigio", "tcl", "barnesnoble" };
	
	// vendors where Upgrade From PayPal is available
	private String[] paypalVendors = { "", "altarix", "blackberry", "lenovo",
			"panasonic_germany", "snappcloud", "toshiba_eu", "toshiba_row",
			"toshiba_us", "prestigio", "viewsonic", "intel", "moverio", "cpwm", "denovix", "pressureprofile", "enginasion", "tcl", "china" };
	
	// vendors where Upgrade From CloudLink Marketplace is available
	private String[] cloudlinkVendors = { "cloudlink" };
	
	// vendors where Upgrade From Amazon Appstore is available
	private String[] amazonVendors = { "amazon" };
	
	// vendors where AliPay payment is available
	private String[] alipayVendors = { "china" };
	
	// vendors where nook payment is available
	private String[] barnesNobleVendors = { "barnesnoble" };

	/**
	 * Supplied by the two-argument constructor and used by onAllChecksDone to show this fragment.
	 */
	private android.support.v4.app.FragmentManager fragmentManager;

    /**
     * Created only for the amazon campaign; it receives the answers to the user-data, update and
     * purchase requests.
     */
    private AmazonPurchaseListener purchaseListener;
	
	/**
	 * Tries to take the host activity and fragment manager from the fragment itself; any exception
	 * is logged to CrashReporter and swallowed, leaving those fields as they were.
	 */
	public UpgradePaymentDialog() {
		try {
			activity = (HostActivity) getActivity();
			fragmentManager = getFragmentManager();
		} catch (Exception e) {
            CrashReporter.logException(e);
			e.printStackTrace();
		}
	}

	/**
	 * busy is not set here; showOfflineActivationDialog sets it at the end of its background work.
	 */
	public UpgradePaymentDialog(HostActivity activity, android.support.v4.app.FragmentManager fragmentManager) {
		super(activity);
		this.fragmentManager = fragmentManager;
	}

	public void showOfflineActivationDialog() {
		activity.showProgress(PrintHand.getContext().getResources().getString(R.string.label_processing));
		pendingOperations = 1;
		new Thread() {
			public void run() {
				cancelled = true;
                if (PrintHand.getCampaignId().equals("amazon")) {
                    purchaseListener = new AmazonPurchaseListener(activity);
                    PurchasingService.registerListener(activity, purchaseListener);
                    // getPurchaseUpdates(false) asks only for changes since the last query; all
                    // answers go to purchaseListener.
                    PurchasingService.getUserData();
                    PurchasingService.getPurchaseUpdates(false);
                }
				startBillingCheck();
				// Set only after startBillingCheck returns; showUpgradeOptions uses it to enable
				// the PayPal button.
				busy = true;
			}
		}.start();
	}

	@Override
	protected void showUpgradeOptions() {
		String vendor = PrintHand.getCampaignId();

        for (int i = 0; i < googlePlayVendors.length; i++) {
            if (googlePlayVendors[i].equals(vendor)) {
                RadioButton button = (RadioButton) dialogView.findViewById(R.id.upgrade_google_play);
                button.setVisibility(View.VISIBLE);
                // Google Play is shown for these vendors but can only be selected when
                // premiumInstalled is set.
                button.setEnabled(premiumInstalled);
                break;
            }
        }
        for (int i = 0; i < carrierVendors.length; i++) {
            if (carrierVendors[i].equals(vendor)) {
                RadioButton button = (RadioButton) dialogView.findViewById(R.id.upgrade_carrier);
                button.setVisibility(View.VISIBLE);
                button.setEnabled(true);
                break;
            }
        }

        for (int i = 0; i < cloudlinkVendors.length; i++) {
            if (cloudlinkVendors[i].equals(vendor)) {
                RadioButton button = (RadioButton) dialogView.findViewById(R.id.upgrade_cloudlink);
                button.setVisibility(View.VISIBLE);
                // CloudLink depends on premiumInstalledCopy, not on premiumInstalled.
                button.setEnabled(premiumInstalledCopy);
                break;
            }
        }

        for (int i = 0; i < barnesNobleVendors.length; i++) {
            if (barnesNobleVendors[i].equals(vendor)) {
                RadioButton button = (RadioButton) dialogView.findViewById(R.id.upgrade_barnesnoble);
                button.setVisibility(View.VISIBLE);
                button.setEnabled(true);
                break;
            }
        }

        for (int i = 0; i < amazonVendors.length; i++) {
            if (amazonVendors[i].equals(vendor)) {
                RadioButton button = (RadioButton) dialogView.findViewById(R.id.upgrade_amazon);
                button.setVisibility(View.VISIBLE);
                button.setEnabled(true);
                break;
            }
        }

        for (int i = 0; i < paypalVendors.length; i++) {
            if (paypalVendors[i].equals(vendor)) {
                RadioButton button = (RadioButton) dialogView.findViewById(R.id.upgrade_paypal);
                button.setVisibility(View.VISIBLE);
                button.setEnabled(busy);
                // Unlike the restore dialog, an empty campaign id without a license hides PayPal
                // entirely and disables it.
                synchronized (licenseThread) {
                    if ("".equals(vendor) && !licensed) {
                        button.setVisibility(View.GONE);
                        button.setEnabled(false);
                        button.invalidate();
                    }
                }
                break;
            }
        }

        for (int i = 0; i < alipayVendors.length; i++) {
            if (alipayVendors[i].equals(vendor)) {
                RadioButton button = (RadioButton) dialogView.findViewById(R.id.upgrade_alipay);
                button.setVisibility(View.VISIBLE);
                button.setEnabled(true);
                break;
            }
        }

		// Preselects the first visible and enabled child, in the group's order; if there is none,
		// nothing is checked.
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
		// The choice argument is not consulted; the checked radio button picks the branch.
		if (((RadioButton)dialogView.findViewById(R.id.upgrade_google_play)).isChecked()) {
			activity.runBilling();
		} else if (((RadioButton)dialogView.findViewById(R.id.upgrade_paypal)).isChecked()) {
			startPaypalPayment();
		} else if (((RadioButton)dialogView.findViewById(R.id.upgrade_barnesnoble)).isChecked() || ((RadioButton)dialogView.findViewById(R.id.upgrade_carrier)).isChecked()) {
            Activity src = getActivity();
            Intent intent = new Intent(src, ActivityBNPaymentActivity.class);
            intent.putExtra("upgrade", true);
            src.startActivity(intent);
        } else if (((RadioButton)dialogView.findViewById(R.id.upgrade_amazon)).isChecked()) {
            ((HostActivity)getActivity()).showProgress(getResources().getString(R.string.label_processing));
            // Starts an Amazon purchase for this SKU string; the outcome reaches the listener
            // registered in showOfflineActivationDialog.
            PurchasingService.purchase("YOUR_PREMIUM_SKU");
        } else if (((RadioButton)dialogView.findViewById(R.id.upgrade_cloudlink)).isChecked()) {
            connectBilling();
        }
		// AliPay is tested after the chain above, not as part of it.
		if (((RadioButton)dialogView.findViewById(R.id.upgrade_alipay)).isChecked()) {
			showPromoPasswordDialog();
		}
	}

	/**
	 * Progress is shown first, then the UI thread clears it and opens ActivityAlipayPayment with
	 * request code 98, the same code the PayPal flow uses.
	 */
	protected void showPromoPasswordDialog() {
		final HostActivity c = (HostActivity) getActivity();
		c.showProgress(getResources().getString(R.string.label_processing));
		new Thread() {
			public void run() {
				c.runOnUiThread(new Runnable() {
					public void run() {
						c.dismissDialogs();
						Intent intent = new Intent(c, ActivityAlipayPayment.class);
						c.startActivityForResult(intent, 98);
					}
				});				
			};
		}.start();
	}
	
	protected void startPaypalPayment() {
		final HostActivity c = (HostActivity) getActivity();
		c.showProgress(getResources().getString(R.string.label_processing));
		new Thread() {
			public void run() {
				// The request carries no form fields; its response body becomes the checkout
				// token.
				Request request = Request.create(getActivity());
				String response;
				try {
					request.post(System.getProperty(PrinterManager.SERVER_SETTING, "https://www.vendor.example") + "/php/ECSetExpressCheckout.php");
					request.logResponse();
					response = request.readBody();
				} catch (Exception e) {
					e.printStackTrace();
					// A failed request leaves response null, so the PayPal error is shown instead
					// of checkout.
					response = null;
				} finally {
					if (request != null) {
						request.disconnect();
					}
				}

				// no stream is ever opened here, so this read fails and the response body is kept
				InputStream inputStream = null;
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
					StringBuilder sb = new StringBuilder();
					sb.append(reader.readLine());
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
					if (inputStream != null) {
						inputStream.close();
					}
					response = sb.toString();
				} catch (Exception e) {
                    CrashReporter.logException(e);
				}

				// Copied into a final local so the UI-thread runnable can read it.
				final String token = response;

				c.runOnUiThread(new Runnable() {
					public void run() {
						c.dismissDialogs();
						if (token != null) {
							// The token reaches ActivityPayPalPayment as the checkoutToken extra,
							// started for result with request code 98.
							Intent intent = new Intent(c, ActivityPayPalPayment.class);
							intent.putExtra("checkoutToken", token);
							c.startActivityForResult(intent, 98);
						} else {
							c.showErrorById(R.string.error_paypal_payment);
						}
					}
				});
			};
		}.start();
	}

	@Override
	protected void onAllChecksDone() {
		// Clears the progress, then shows the options under the DialogFragmentPaymentUpgrade tag.
		activity.dismissDialogs();
 		show(fragmentManager, "DialogFragmentPaymentUpgrade");
	}

}
