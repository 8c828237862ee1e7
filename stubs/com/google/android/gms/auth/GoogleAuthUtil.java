/*
 * Stand-in for Google Play services' sign-in (the sign-in service can't be had): a plain
 * stand-in that gives each account and scope a token of its own until the token is cleared.
 */
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class GoogleAuthUtil {

	private static final Map<String, String> tokens = new HashMap<String, String>();

	private GoogleAuthUtil() {
	}

	public static synchronized String getToken(Context context, String accountName, String scope) throws IOException, UserRecoverableAuthException {
		String key = accountName + " " + scope;
		String token = tokens.get(key);
		if (token == null) {
			token = "standin-" + UUID.randomUUID();
			tokens.put(key, token);
		}
		return token;
	}

	public static synchronized void invalidateToken(Context context, String token) {
		tokens.values().remove(token);
	}
}
