package com.torrofen.printhand.billing;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

/**
 * Stand-in for the "cloudlink" e-store's billing (package com.app47.estore), which can't be had
 * here. Once set up on a dialog's handler it reports a store that is set up and holds no purchase
 * (message 2). It answers unpaid: a purchase fails (message 7) and a restore finds none (message
 * 10), on the handler of the dialog attached last.
 */
public class BillingManager {

	private Handler handler;

	private Activity activity;

	public BillingManager(Handler handler, Activity activity) {
		attach(activity, handler);
	}

	public void attach(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
		handler.sendEmptyMessage(2);
	}

	public void startPurchase() {
		if (handler != null) {
			handler.sendEmptyMessage(7);
		}
	}

	/**
	 * The store's flow chosen in a payment dialog (both dialogs start it): the store holds no
	 * purchase, so from the restore dialog it finds none (message 10) and from the purchase dialog
	 * the purchase fails (message 7).
	 */
	public void restorePurchases() {
		if (handler != null) {
			handler.sendEmptyMessage(((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("DialogFragmentPaymentRestore") != null ? 10 : 7);
		}
	}

	/**
	 * Ends the store session; later answers go nowhere.
	 */
	public void finish() {
		handler = null;
	}
}
