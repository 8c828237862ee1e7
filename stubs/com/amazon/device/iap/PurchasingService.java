/*
 * Stand-in for Amazon's in-app purchasing (the served SDK's classes fail the JVM's bytecode
 * verifier, and the Appstore can't be had), under the names its callers use. It answers unpaid:
 * no user data, no purchases, and every purchase fails. Answers reach the registered listener on
 * the main thread, as the SDK's do.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

public final class PurchasingService {

	private static PurchasingListener listener;

	private PurchasingService() {
	}

	public static void registerListener(Context context, PurchasingListener purchasingListener) {
		listener = purchasingListener;
	}

	public static RequestId getUserData() {
		final RequestId id = new RequestId();
		answer(new Runnable() {
			public void run() {
				listener.onUserDataResponse(new UserDataResponse(id, UserDataResponse.RequestStatus.NOT_SUPPORTED));
			}
		});
		return id;
	}

	public static RequestId getPurchaseUpdates(boolean reset) {
		final RequestId id = new RequestId();
		answer(new Runnable() {
			public void run() {
				listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED));
			}
		});
		return id;
	}

	public static RequestId purchase(String sku) {
		final RequestId id = new RequestId();
		answer(new Runnable() {
			public void run() {
				listener.onPurchaseResponse(new PurchaseResponse(id, PurchaseResponse.RequestStatus.NOT_SUPPORTED));
			}
		});
		return id;
	}

	private static void answer(Runnable answer) {
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(answer);
		}
	}
}
