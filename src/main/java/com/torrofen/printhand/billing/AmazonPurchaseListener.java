package com.torrofen.printhand.billing;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;
import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.HostActivity;

/**
 * The answers of Amazon's in-app purchasing: a successful purchase or restored purchase turns
 * premium on, any other answer is an error for the user.
 */
public class AmazonPurchaseListener implements PurchasingListener {

	private final HostActivity activity;

	public AmazonPurchaseListener(HostActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onUserDataResponse(UserDataResponse response) {
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
			setPremium();
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		activity.dismissDialogs();
		if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
			setPremium();
		} else {
			activity.showErrorById(R.string.error_upgrade_failed);
		}
	}

	private void setPremium() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).edit();
		editor.putString("dynamixsofware", PrintHand.getContext().getPackageName().substring(4, 19));
		editor.commit();
		PrintHand.setPremium(true);
	}
}
