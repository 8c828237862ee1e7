/*
 * Stand-in for the Adobe Creative SDK's sign-in session helper (the SDK can't be had): it tells
 * its callback the sign-in state when a() is called (the activity's onResume) and when a sign-in
 * started through e ends.
 */
package com.adobe.creativesdk.foundation.auth;

public final class b {

	public enum a_2 {
		AdobeAuthLoggedIn, AdobeAuthLoggedOut, AdobeAuthLoginAttemptFailed
	}

	public interface b_2 {
		void a(a_2 status, AdobeAuthException exception);
	}

	private final b_2 callback;

	public b(b_2 callback) {
		this.callback = callback;
		e.a().session = this;
	}

	public void a() {
		e manager = e.a();
		if (manager.d()) {
			callback.a(a_2.AdobeAuthLoggedIn, null);
		} else if (manager.failure != null) {
			AdobeAuthException failure = manager.failure;
			manager.failure = null;
			callback.a(a_2.AdobeAuthLoginAttemptFailed, failure);
		}
	}
}
