package com.torrofen.printhand.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for Alipay's payment, a payment service that can't be had here. It answers unpaid: it closes at
 * once with RESULT_CANCELED, never with the paid result (2766).
 */
public class ActivityAlipayPayment extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
