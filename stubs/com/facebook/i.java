/*
 * Stand-in for the Facebook SDK (it can't be had: its packages need repositories this build
 * can't reach), under the names its callers use. Set-up: nothing to set up.
 */
package com.facebook;

import android.content.Context;

public final class i {

	private i() {
	}

	/** Initialises the SDK. */
	public static void a(Context context) {
	}
}
