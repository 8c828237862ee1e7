/*
 * Stand-in for the Facebook SDK (it can't be had: its packages need repositories this build
 * can't reach), under the names its callers use. The signed-in user's token, made by the
 * sign-in stand-in (LoginManager).
 */
package com.facebook;

public class AccessToken {

	private static AccessToken current;

	private final String token;
	private final long expires;

	public AccessToken(String token, long expires) {
		this.token = token;
		this.expires = expires;
	}

	public static synchronized AccessToken getCurrentAccessToken() {
		return current;
	}

	public static synchronized void setCurrentAccessToken(AccessToken token) {
		current = token;
	}

	public String getToken() {
		return token;
	}

	public boolean isExpired() {
		return System.currentTimeMillis() >= expires;
	}
}
