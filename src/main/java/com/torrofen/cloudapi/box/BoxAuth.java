/*
 * Builds the Box OAuth2 authorize URL from the client id and trades either an authorization code
 * or a refresh token for a fresh access and refresh token pair. exchangeCode and refreshTokens
 * both delegate to requestTokens, which posts a form to the token endpoint and parses the JSON
 * reply. Any failure comes back to the caller as null rather than as an exception.
 */
package com.torrofen.cloudapi.box;

import android.content.Context;
import android.util.Pair;

import com.torrofen.cloudapi.AppCredentials;
import com.torrofen.cloudapi.auth.AuthFlow;
import com.torrofen.cloudapi.http.HttpClient2;
import com.torrofen.cloudapi.http.IHttpTransportProvider;

import org.json.JSONObject;

public final class BoxAuth extends AuthFlow {

	private String authorizeUrl;

	public BoxAuth(Context context, IHttpTransportProvider transportProvider, AppCredentials credentials) {
		super(context, transportProvider, credentials);
		// The redirect_uri here must equal the one sent in the authorization_code grant below,
		// since OAuth2 requires the code exchange to repeat it.
		authorizeUrl = String.format("https://www.box.com/api/oauth2/authorize?response_type=code&client_id=%1$s&redirect_uri=https://localhost", credentials.getClientId());
	}

	@Override
	public Pair<String, String> exchangeCode(String code) {
		return requestTokens(code, null);
	}

	@Override
	public String getAuthUrl() {
		return authorizeUrl;
	}

	@Override
	public Pair<String, String> refreshTokens(String refreshToken) {
		return requestTokens(null, refreshToken);
	}

	/**
	 * A non-null code takes priority and selects the authorization_code grant; otherwise the
	 * refresh_token grant is used. Any exception, whether from the network or from a missing JSON
	 * key, is caught and printed, which leaves the tokens null.
	 */
	private Pair<String, String> requestTokens(String code, String refreshToken) {
		String accessToken = null;
		String responseRefreshToken = null;
		HttpClient2 http = transportProvider.createClient();
		try {
			http.setTimeout(30 * 1000);
			http.addHeader("Content-Type", "application/x-www-form-urlencoded");
			if (code != null) {
				http.addFormParam("code", code);
				http.addFormParam("redirect_uri", "https://localhost");
				http.addFormParam("grant_type", "authorization_code");

			} else {
				http.addFormParam("refresh_token", refreshToken);
				http.addFormParam("grant_type", "refresh_token");
			}
			http.addFormParam("client_id", credentials.getClientId());
			http.addFormParam("client_secret", credentials.getClientSecret());
			http.post("https://www.box.com/api/oauth2/token");
			http.execute();
			JSONObject response = new JSONObject(http.readResponseBody());
			accessToken = response.getString("access_token");
			// getString throws when the key is absent, so a reply without a new refresh token
			// yields null.
			responseRefreshToken = response.getString("refresh_token");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (http != null) {
				// This runs in finally, so the client is reset whether the request succeeded or
				// threw.
				http.reset();
			}
		}
		if (accessToken != null && responseRefreshToken != null) {
			return Pair.create(accessToken, responseRefreshToken);
		}
		return null;
	}
}
