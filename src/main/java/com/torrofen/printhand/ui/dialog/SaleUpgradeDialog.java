/*
 * Offers a premium upgrade through in-app billing. The dialog shows a header and message from its
 * arguments, and the Upgrade button creates an IabHelper, starts its setup and, once setup
 * succeeds, launches the purchase flow for the SKU picked by getSkuName. The purchase result
 * reaches purchaseListener, which on success records the upgrade in default preferences, marks the
 * app premium, shows a toast and refreshes the action bar. The dialog is cancelled right after
 * setup starts, so both callbacks work through the saved activity rather than the dialog.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.HostActivity;
import com.torrofen.printhand.util.billing.IabHelper;
import com.torrofen.printhand.util.billing.IabResult;
import com.torrofen.printhand.util.billing.Purchase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SaleUpgradeDialog extends android.support.v4.app.DialogFragment {
	
	protected View contentView;
	HostActivity activity;
	/**
	 * Created only when Upgrade is pressed. The purchase callback returns early while it is null.
	 */
	IabHelper billingHelper;

	IabHelper.OnIabPurchaseFinishedListener purchaseListener
			= new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			activity.dismissDialogs();

			Log.d("DialogFragmentSaleUpgrade", "Purchase finished: " + result + ", purchase: " + purchase);

			// if we were disposed of in the meantime, quit.
			if (billingHelper == null) return;
			
			// Failure shows an error; progress was already dismissed above in both cases.
			if (result.isFailure()) {
				activity.showErrorById(R.string.error_upgrade_failed);
			} else {
				Log.d("DialogFragmentSaleUpgrade", "Purchase successful.");

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
				SharedPreferences.Editor editor = prefs.edit();
				// Stores characters 4 to 18 of the package name under this key. substring throws
				// if the package name is shorter than 19 characters.
				editor.putString("dynamixsofware", PrintHand.getContext().getPackageName().substring(4, 19));
				editor.commit();

				PrintHand.setPremium(true);
				String message = activity.getString(R.string.toast_purchase_ok, activity.getString(R.string.app_name));
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
				activity.getMenuHelper().refreshActionBar();
				
			}
		}
	};
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = (HostActivity)getActivity();
		// Arguments must supply "message", shown in label_message, and "header", used as the
		// title.
		contentView = activity.getLayoutInflater().inflate(R.layout.dialog_fragment_payment_sale, null);
		((TextView)contentView.findViewById(R.id.label_message)).setVisibility(View.VISIBLE);
		((TextView)contentView.findViewById(R.id.label_message)).setText(getArguments().getString("message"));
		
		final Bundle bundle = this.getArguments();
		
		return new AlertDialog.Builder(activity)
			.setTitle(bundle.getString("header"))
			.setView(contentView)
			.setPositiveButton(getResources().getString(R.string.button_upgrade), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// create IabHelper
			        billingHelper = new IabHelper(activity, "YOUR_BASE64_ENCODED_PUBLIC_KEY");

					activity.showProgress(getResources().getString(R.string.label_processing));

			        try {
					billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
						
						public void onIabSetupFinished(IabResult result) {
							activity.dismissDialogs();

							Log.d("DialogFragmentSaleUpgrade", "Setup finished.");

							if (!result.isSuccess()) {
								// Oh noes, there was a problem.
								activity.dismissDialogs();
								return;
							}

							// have we been disposed of in the meantime? If so, quit.
							if (billingHelper == null) return;
							
							// setup is done, start the purchase flow
							Log.d("DialogFragmentSaleUpgrade", "Setup successful. Querying inventory.");
							try {
								// Request code 10001 tags this purchase flow's result. The empty
								// string is passed as IabHelper's extra data.
								billingHelper.launchPurchaseFlow(activity, getSkuName(), 10001, purchaseListener, "");

							} catch (Exception e) {
								e.printStackTrace();
								CrashReporter.logException(e);
							}
						}
					});
			        } catch (Exception e) {
			        	e.printStackTrace();
			        	CrashReporter.logException(e);
			        }
					// Cancels the dialog at once; setup and purchase continue and report through
					// the activity.
					dialog.cancel();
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

	/**
	 * Builds the product id from the campaign suffix and any active sale. With campaign spring and
	 * an unexpired sale of 30 it returns printhand.premium.spring.30; with sale 0,
	 * printhand.premium.spring.0; with no sale data, printhand.premium.spring.
	 */
	private String getSkuName() {
		String searchName = "printhand.premium";
		
		String skuSuffix = getSkuSuffix();
		// Any suffix containing blackberry maps to one fixed SKU, ignoring sales.
		if(skuSuffix.contains("blackberry")){
			return "printhand_premium_blackberry";
		}
		
		SharedPreferences preferences = PrintHand.getContext().getSharedPreferences("GMC", Context.MODE_PRIVATE);
		if(preferences.contains("expirationDate")){
			Date todayDate = new Date();
			Date expirationDate = new Date();
			SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
			
			try {
				expirationDate = formater.parse(preferences.getString("expirationDate", ""));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// An expired sale is removed from the GMC preferences, so later calls fall back to the
			// plain SKU. A date that fails to parse is only printed.
			if(expirationDate.after(todayDate)){
				int salePercent = preferences.getInt("saleValue", 0);
				
				searchName += skuSuffix + "." + (salePercent == 0 ? "0" : String.valueOf(salePercent));
			} else {
				SharedPreferences.Editor editor = preferences.edit();
				editor.remove("expirationDate");
				editor.remove("saleValue");
				editor.commit();
				searchName += skuSuffix;
			}
		} else {
			searchName += skuSuffix;
		}
		
		return searchName;
	}
	
	private String getSkuSuffix() {
		String campaign = PrintHand.getCampaignId();
		// An empty campaign gives no suffix; otherwise the suffix is a dot plus the campaign, so
		// spring gives .spring.
		return !campaign.equals("") ? "." + campaign : "";
	}



}
