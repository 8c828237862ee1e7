package com.torrofen.printhand.billing;

import android.app.Activity;
import android.os.Handler;

/**
 * Stand-in for the "cloudlink" e-store's billing (package com.app47.estore), which can't be had
 * here. It answers unpaid: a purchase fails (message 7) and a restore finds none (message 10), on
 * the handler of the dialog attached last.
 */
public class BillingManager {

	private Handler handler;

	public BillingManager(Handler handler, Activity activity) {
		this.handler = handler;
	}

	public void attach(Activity activity, Handler handler) {
		this.handler = handler;
	}

	public void startPurchase() {
		if (handler != null) {
			handler.sendEmptyMessage(7);
		}
	}

	public void restorePurchases() {
		if (handler != null) {
			handler.sendEmptyMessage(10);
		}
	}

	/**
	 * Ends the store session; later answers go nowhere.
	 */
	public void finish() {
		handler = null;
	}
}
