/*
 * Stand-in for the MMS app's configuration (the platform Messaging app's classes can't be had),
 * under the name its caller uses: there is nothing to load.
 */
package com.android.mms.c;

import android.content.Context;

public final class b {

	private b() {
	}

	/** Loads the MMS configuration. */
	public static void a(Context context) {
	}
}
