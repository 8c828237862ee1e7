/*
 * Stand-in for the Facebook SDK (it can't be had: its packages need repositories this build
 * can't reach), under the names its callers use. App events: nothing is sent.
 */
package com.facebook.a;

import android.app.Application;

public final class f {

	private f() {
	}

	/** Starts logging the app's activation. */
	public static void a(Application application) {
	}
}
