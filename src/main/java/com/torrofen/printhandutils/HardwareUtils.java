package com.torrofen.printhandutils;

import android.os.Build;

/**
 * What the platform can do, whatever the device has.
 */
public class HardwareUtils {

	/**
	 * Wi-Fi Direct came with Android 4.0.
	 */
	public static boolean supportsWifiDirect() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
}
