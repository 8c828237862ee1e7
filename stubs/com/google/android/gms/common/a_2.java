/*
 * Stand-in for Google Play services' availability check (Play services can't be had), under the
 * names its callers use: a plain stand-in that reports the services present, so sign-in and push
 * go through their stand-ins.
 */
package com.google.android.gms.common;

import android.app.PendingIntent;
import android.content.Context;

public final class a_2 {

	private a_2() {
	}

	/** Whether Play services can be used: a ConnectionResult code. */
	public static int a(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/** What would fix the given problem; there is none to fix. */
	public static PendingIntent a(int errorCode, Context context, int requestCode) {
		return null;
	}
}
