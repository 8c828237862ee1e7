/*
 * Exchanges a Google OAuth authorization code for tokens, or a refresh token for a new access
 * token, by posting a form to the token endpoint. All three public methods go through
 * requestTokens. Its Pair holds the refresh token first and the access token second. exchangeCode
 * returns the whole pair, and the other two methods return one side of it. The client credentials
 * are fixed at class load from PrintHand's campaign and debug flags.
 */
package com.torrofen.printhand.util;

import android.content.Context;
import android.util.Pair;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printservice.security.Request;

import org.json.JSONObject;

public class GoogleOAuth {

	public static final String CLIENT_ID =  PrintHand.isSecondPartnerCampaign ? "YOUR_VENDOR_CLIENT_ID" :
											PrintHand.isPartnerCampaign ? "YOUR_PARTNER_CLIENT_ID" :
											PrintHand.debugBuild ?
											"YOUR_DEBUG_CLIENT_ID" :
											"YOUR_CLIENT_ID";

	public static final String CLIENT_SECRET = PrintHand.isSecondPartnerCampaign ? "YOUR_VENDOR_CLIENT_SECRET" : PrintHand.isPartnerCampaign ? "YOUR_PARTNER_CLIENT_SECRET" : "YOUR_CLIENT_SECRET";

	public static Pair<String, String> exchangeCode(String authorizationCode) {
		return requestTokens(authorizationCode, null);
	}

	public static String getRefreshToken(String authorizationCode) {
		Pair<String, String> result = requestTokens(authorizationCode, null);
		return result != null ? result.first : null;
	}

	public static String refreshAccessToken(String refreshToken) {
		Pair<String, String> result = requestTokens(null, refreshToken);
		return result != null ? result.second : null;
	}

	/**
	 * A non-null authorization code selects the code grant; otherwise refreshToken is sent as a
	 * refresh grant. An unsuccessful response or any exception yields null.
	 */
	private static Pair<String, String> requestTokens(String authorizationCode, String refreshToken) {
		Request request = Request.create((Context) null);
		request.setTimeout(30000);
		String newAccessToken = null;
		try {
			String newRefreshToken = null;

			request.addHeader("Content-Type", "application/x-www-form-urlencoded");

			if (authorizationCode != null) {
				request.addFormParam("code", authorizationCode);
				request.addFormParam("redirect_uri", "http://localhost");
				request.addFormParam("grant_type", "authorization_code");
			} else {
				request.addFormParam("refresh_token", refreshToken);
				request.addFormParam("grant_type", "refresh_token");
			}
			request.addFormParam("client_id", CLIENT_ID);
			request.addFormParam("client_secret", CLIENT_SECRET);

			// The endpoint can be replaced through the printservice.oauth system property.
			request.post(System.getProperty("printservice.oauth", "https://accounts.google.com/o/oauth2/token"));
			request.logResponse();

			if (!request.isSuccessful()) {
				return null;
			}

			JSONObject json = new JSONObject(request.readBody());
			newAccessToken = json.getString("access_token");
			if (authorizationCode != null) {
				// A code-grant response without refresh_token throws here, so the method returns
				// null even though an access token was already read.
				newRefreshToken = json.getString("refresh_token");
			}

			if (newRefreshToken != null) {
				refreshToken = newRefreshToken;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (request != null) {
				request.disconnect();
			}
		}

		// In the refresh grant, the caller's own refresh token is returned unchanged as the first
		// element.
		if (refreshToken == null || newAccessToken == null) {
			return null;
		}

		return new Pair<String, String>(refreshToken, newAccessToken);
	}

}
