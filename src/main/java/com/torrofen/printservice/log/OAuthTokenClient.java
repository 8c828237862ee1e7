/*
 * Gets an OAuth access token by posting a form to a token endpoint and reading the JSON reply.
 * requestTokens serves two grants, an authorization code or a refresh token, and gives back a pair
 * of refresh token and access token, or null when anything fails. getAccessToken uses only the
 * refresh grant. Errors are printed and swallowed rather than thrown.
 */
package com.torrofen.printservice.log;

import android.content.Context;
import android.util.Pair;

import com.torrofen.printservice.security.Request;

import org.json.JSONObject;

/**
 * Client to access Google OAuth service with existing authentication token
 *
 */
public class OAuthTokenClient {

	/**
	 * Returns null if the request fails, the reply is not JSON, or it has no access_token.
	 */
	public static String getAccessToken(String refreshToken) {
		
		// A null code selects the refresh_token grant in requestTokens.
		Pair<String, String> tokens = requestTokens(null, refreshToken);
		return tokens != null ? tokens.second : null;
		
	}

	private static Pair<String, String> requestTokens(String code, String refreshToken) {
		String accessToken = null;
		String newRefreshToken = null;
		Request request = null;
		try {
			request = Request.create((Context) null);
			request.setTimeout(30000);
			request.addHeader("Content-Type", "application/x-www-form-urlencoded");
			// When a code is given it wins and refreshToken is ignored.
			if (code != null) {
				request.addFormParam("code", code);
				request.addFormParam("redirect_uri", "http://localhost");
				request.addFormParam("grant_type", "authorization_code");
			} else {
				request.addFormParam("refresh_token", refreshToken);
				request.addFormParam("grant_type", "refresh_token");
			}
			request.addFormParam("client_id", "YOUR_CLIENT_ID.apps.googleusercontent.com");
			request.addFormParam("client_secret", "YOUR_CLIENT_SECRET");
			// the system property printservice.oauth points the token endpoint elsewhere
			request.post(System.getProperty("printservice.oauth", "https://accounts.google.com/o/oauth2/token"));
			request.logResponse();
			JSONObject json = new JSONObject(request.readBody());
			request.disconnect();
			// getString throws JSONException for a missing field; the catch below then leaves the
			// result null.
			accessToken = json.getString("access_token");
			if (code != null) {
				newRefreshToken = json.getString("refresh_token");
			} else {
				// the refresh flow keeps using the token it was given
				newRefreshToken = refreshToken;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// This also releases the connection when an exception happens before the reply is
			// read.
			if (request != null) {
				request.disconnect();
			}
		}
		// first is the refresh token and second the access token, which is why getAccessToken
		// reads second; both must be set.
		return newRefreshToken != null && accessToken != null ? Pair.create(newRefreshToken, accessToken) : null;
	}
	
}
