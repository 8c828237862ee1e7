package com.torrofen.printhand.billing;

import android.content.Intent;
import android.os.Handler;

import com.torrofen.printhand.ui.HostActivity;

/**
 * Stand-in for the client of Google Play's in-app billing service, which can't be had here. It
 * answers unpaid: the store reports no purchase, and a purchase result (request 10001) never
 * carries one, so premium is not set.
 */
public class BillingHelper {

	private final HostActivity activity;

	// the handler of the payment dialog whose check this is
	private Handler handler;

	public BillingHelper(HostActivity activity) {
		this.activity = activity;
	}

	/**
	 * The store's flow chosen in the payment dialog: it holds no purchase of the premium upgrade,
	 * so a restore finds none (message 10) and a purchase ends without one (message 8).
	 */
	public void run() {
		if (handler != null) {
			handler.sendEmptyMessage(activity.getSupportFragmentManager().findFragmentByTag("DialogFragmentPaymentRestore") != null ? 10 : 8);
		}
	}

	/**
	 * The purchase dialog's check of the store: its billing is set up and holds no purchase of the
	 * premium upgrade, which it reports to the dialog's handler as message 2.
	 */
	public void run(Handler handler) {
		this.handler = handler;
		handler.sendEmptyMessage(2);
	}

	/**
	 * The purchase flow's result; without the billing service no purchase comes back.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
