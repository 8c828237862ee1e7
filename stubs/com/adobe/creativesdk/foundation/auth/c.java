/* Stand-in for the Adobe Creative SDK's sign-in request (the SDK can't be had): the activity that signs in; a_2 builds it. */
package com.adobe.creativesdk.foundation.auth;

import android.app.Activity;

public final class c {

	final Activity activity;

	c(Activity activity) {
		this.activity = activity;
	}

	public static final class a_2 {

		private Activity activity;

		public a_2 a(Activity activity) {
			this.activity = activity;
			return this;
		}

		public c a() {
			return new c(activity);
		}
	}
}
