package com.torrofen.printhand.services;

import android.os.Build;

/**
 * Defaults set at the app's start. PDFs render natively (ActivityPreviewFilesPDF, through the
 * platform's PDF renderer) where the platform has one.
 */
public class PrintServiceDefaults {

	private static boolean nativePdfRender;

	public static void applyDefaults() {
		nativePdfRender = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean isNativePdfRender() {
		return nativePdfRender;
	}
}
