/*
 * Stand-in for the Adobe Creative SDK's entry point (the SDK can't be had), under the name its
 * caller uses: a(app) hands the SDK the application it works in.
 */
package com.adobe.creativesdk.foundation;

import android.app.Application;

import com.adobe.creativesdk.foundation.internal.core.SdkInstance;

public final class a_2 {

	private a_2() {
	}

	public static void a(Application application) {
		SdkInstance.getSharedInstance().setApplicationContext(application);
	}
}
