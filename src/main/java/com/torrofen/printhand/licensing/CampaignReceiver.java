/*
 * Reads the install referrer from a broadcast and, when it names a particular source and campaign,
 * starts a license check and flags the install. The receiver and its handler share one boolean:
 * message 2 sets it, and a later message 0 then stores an extra preference before turning premium
 * on. Both messages are queued on one handler, so a 2 sent before the check starts is handled
 * before any reply from that check.
 */
package com.torrofen.printhand.licensing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.AppState;

import java.util.ArrayList;
import java.util.Arrays;

public class CampaignReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent inIntent) {
		String referrerString = inIntent.getStringExtra("referrer");
		if (referrerString != null) {
			// the referrer may arrive URL-encoded
			String delim = "&";
			// If the referrer is "utm_source%3DAPPTURBO%26utm_campaign%3DAPPOFTHEDAY2", splitting
			// on "%26" gives two parts. A raw string with "&" is split on "&" instead.
			if (referrerString.contains("%26")) {
				delim = "%26";
			}
			boolean appturbo = false;
			ArrayList<String> referrers = new ArrayList<String>(Arrays.asList(referrerString.split(delim)));
			// The check starts from this loop only for a campaign part that comes after the
			// matching source part, because appturbo is set only once that source part has been
			// seen.
			for (String referrer : referrers) {
				if (referrer.contains("utm_source") && referrer.contains("APPTURBO")) {
					messageHandler.sendEmptyMessage(2);
					appturbo = true;
				}
				else if (appturbo && referrer.contains("utm_campaign") && referrer.contains("APPOFTHEDAY2")) (new AppState.LicenseChecker("APPOFTHEDAY2", null, messageHandler)).start();
			}
			// No single part held both the source key and its value. The whole string is then
			// tested, so matching pieces spread over several parts still count.
			if (!appturbo) {
				if (referrerString.contains("utm_campaign") && referrerString.contains("APPOFTHEDAY2") && referrerString.contains("utm_source") && referrerString.contains("APPTURBO")) {
					messageHandler.sendEmptyMessage(2);
					(new AppState.LicenseChecker("APPOFTHEDAY2", null, messageHandler)).start();
				}
			}
		}
	}

	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * builds the receiver. turbo lives as long as this receiver instance.
	 */
	private final Handler messageHandler = new Handler() {

		boolean turbo = false;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 0:
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
				SharedPreferences.Editor ed = prefs.edit();

				prefs = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
				ed = prefs.edit();
				// substring(4, 19) needs a package name of at least 19 characters. A shorter one
				// throws StringIndexOutOfBoundsException.
				ed.putString("dynamixsofware", PrintHand.getContext().getPackageName().substring(4, 19));
				if (turbo) ed.putBoolean("appTurbo", true);
				ed.commit();

				PrintHand.setPremium(true);
				break;

			case 2:
				turbo = true;
				break;

			}
		}
	};
	
}
