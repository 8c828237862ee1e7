/*
 * Decides whether the app is licensed and reports the outcome to the caller's handler as message
 * 12, 20 or 21. If the campaign id matches an excluded-store entry, the check is skipped, a
 * preference is written and premium is turned on at once. Otherwise a background thread either
 * compares the device model with a fixed list or binds to the Play licensing service. The
 * connection callback sends a random nonce and the package name, and the result listener maps
 * response codes to 20 or 21 and then unbinds. startCheck can start the thread once per instance,
 * since a Thread cannot be started twice.
 */
package com.torrofen.printhand.licensing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.util.VendorCheck;

import java.security.SecureRandom;
import java.util.List;

public class LicenseChecker implements ServiceConnection {

	private Context context;
	private Handler handler;

	/**
	 * Each entry is compared exactly, case-sensitively, with PrintHand.getCampaignId(). A match
	 * bypasses the licensing check entirely.
	 */
	private String[] excludedStores = {
			"amazon",
			"snappcloud",
			"cloudlink",
			"barnesnoble",
			"blackberry",
			"knox",
			"samsungapps",
			"hammermill",
			"happy2print",
			"gd",
			"yandex"
	};

	/**
	 * These are compared, ignoring case, with Build.MODEL only when VendorCheck.isBenq() is true.
	 * A match counts as licensed (20), and no match as not licensed (21).
	 */
	private String[] deviceModels = {
			"RP553K",
			"RP650K",
			"RP653K",
			"RP654K",
			"RP704K",
			"RP750K",
			"RP860K"
	};

	public LicenseChecker(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public void startCheck() {
		if (!isExcludedStore()) {
			checkThread.start();
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
			SharedPreferences.Editor ed = prefs.edit();
			ed.putString("dynamixsofware", "dynamixsofware");
			ed.commit();
			PrintHand.setPremium(true);
			// 12 tells the handler that premium was granted without any check.
			handler.sendEmptyMessage(12);
		}
	}

	private boolean isExcludedStore() {
		for (int i = 0; i < excludedStores.length; i++) {
			// getCampaignId() must not return null, or this equals call throws.
			if (PrintHand.getCampaignId().equals(excludedStores[i])) return true;
		}
		return false;
	}

	private Thread checkThread = new Thread(){
		@Override
		public void run() {
			try {
				if (VendorCheck.isBenq()) {
					for (String model : deviceModels) {
						if (model.equalsIgnoreCase(Build.MODEL)) {
							handler.sendEmptyMessage(20);
							return;
						}

					}
					handler.sendEmptyMessage(21);
				} else {
					// A false return from bindService, or any exception thrown while resolving or
					// binding, is reported as 21.
					if (!context.bindService(createServiceIntent(context, new Intent("com.android.vending.licensing.ILicensingService")), LicenseChecker.this, Context.BIND_AUTO_CREATE)) {
						handler.sendEmptyMessage(21);
					}
				}
			} catch (Exception e) {
				handler.sendEmptyMessage(21);
			}
		}
	};

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// asInterface returns the object itself for an in-process binder and a proxy otherwise.
		LicensingService licensingService = LicensingService.LicensingServiceStub.asInterface(binder);
		try {
			// The int nonce widens to the long parameter. The reply comes back later through
			// ResultListener on a binder thread.
			licensingService.checkLicense( new SecureRandom().nextInt(), context.getPackageName(), new ResultListener());
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(21);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

	private class ResultListener extends LicenseResultListener.LicenseResultListenerStub {

		public void onLicenseResult(int response, String signedData, String signature) {

			// Codes 0 and 2 report 20, and codes 1 and 3 report 21. Any other code sends no
			// message, but the service is still unbound below.
			if ((response == 0) || (response == 2)) {
				handler.sendEmptyMessage(20);
			} else if ((response == 1) || (response == 3)) {
				handler.sendEmptyMessage(21);
			}

			try {
				// The service is unbound after the first result. A failure here is only logged.
				context.unbindService(LicenseChecker.this);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return;
		}

	}

	// resolves the implicit intent to an explicit one when exactly one service matches
	public static Intent createServiceIntent(Context context, Intent serviceIntent) {

		// Stays null when no service or several services match, for example two installed apps
		// that both export the action.
		Intent service = null;

		List<ResolveInfo> result = context.getPackageManager().queryIntentServices(serviceIntent, 0);
		if ((result != null) && (result.size() == 1)) {
			ResolveInfo r = (ResolveInfo)result.get(0);
			String p = r.serviceInfo.packageName;
			String c = r.serviceInfo.name;
			ComponentName componentName = new ComponentName(p, c);
			// Copies the original intent, then pins it to the single resolved component.
			service = new Intent(serviceIntent);
			service.setComponent(componentName);
		}

		return service;

	}

}
