package com.torrofen.printhandutils;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

/**
 * Opens the system's settings screens, for a result under the given request code.
 */
public class IntentHelper {

	public static void openSettings(Activity activity, int requestCode) {
		activity.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), requestCode);
	}

	public static void openWifiSettings(Activity activity, int requestCode) {
		activity.startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), requestCode);
	}

	public static void openNetworkSettings(Activity activity, int requestCode) {
		activity.startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), requestCode);
	}
}
