/* Stand-in for the Adobe Creative SDK's instance holder (the SDK can't be had): the app it works in. */
package com.adobe.creativesdk.foundation.internal.core;

import android.content.Context;

public final class SdkInstance {

	private static final SdkInstance INSTANCE = new SdkInstance();
	private Context applicationContext;

	public static SdkInstance getSharedInstance() {
		return INSTANCE;
	}

	public Context getApplicationContext() {
		return applicationContext;
	}

	public void setApplicationContext(Context context) {
		applicationContext = context;
	}
}
