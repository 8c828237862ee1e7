/*
 * Stand-in for Google Play services' "the user must act" sign-in failure (see GoogleAuthUtil).
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends Exception {

	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent;
	}
}
