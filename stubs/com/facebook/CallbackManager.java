/*
 * Stand-in for the Facebook SDK (it can't be had: its packages need repositories this build
 * can't reach), under the names its callers use. Hands a sign-in's activity result to the
 * callback registered for it (see LoginManager).
 */
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

public class CallbackManager {

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return LoginManager.getInstance().onActivityResult(this, requestCode, resultCode);
	}
}
