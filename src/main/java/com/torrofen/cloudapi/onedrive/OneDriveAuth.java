/*
 * Runs the OneDrive OAuth 2.0 code flow against login.live.com: it builds the sign-in URL and
 * trades either an authorization code or a refresh token for new tokens. Both trades share one
 * form POST that yields an access and refresh token pair, or null on any failure.
 */
package com.torrofen.cloudapi.onedrive;

import android.content.Context;
import android.util.Pair;

import com.torrofen.cloudapi.AppCredentials;
import com.torrofen.cloudapi.auth.AuthFlow;
import com.torrofen.cloudapi.http.HttpClient2;
import com.torrofen.cloudapi.http.IHttpTransportProvider;

import org.json.JSONObject;

public final class OneDriveAuth extends AuthFlow {

	private String authorizationUrl;

	public OneDriveAuth(Context context, IHttpTransportProvider transportProvider, AppCredentials credentials) {
		super(context, transportProvider, credentials);
		// %% in the format yields a literal %, so redirect_uri arrives percent-encoded; the scope
		// is passed as an argument, so its %20 stays as written and separates two scopes.
		authorizationUrl = String.format("https://login.live.com/oauth20_authorize.srf?client_id=%1$s&scope=%2$s&response_type=code&redirect_uri=https%%3A%%2F%%2Flogin.live.com%%2Foauth20_desktop.srf", credentials.getClientId(), "wl.offline_access%20onedrive.readonly");
	}

	@Override
	public final String getAuthUrl() {
		return authorizationUrl;
	}

	@Override
	public final Pair<String, String> exchangeCode(String code) {
		return requestToken(code, null);
	}

	@Override
	public final Pair<String, String> refreshTokens(String refreshToken) {
		return requestToken(null, refreshToken);
	}

	// Uses the authorization code if given, otherwise the refresh token; returns (access token, refresh token) or null.
	private Pair<String, String> requestToken(String code, String refreshToken) {
		Pair<String, String> tokens = null;
		HttpClient2 client = transportProvider.createClient();
		String accessToken = null;
		String newRefreshToken = null;
		try {
			client.setTimeout(30000);
			client.addHeader("Content-Type", "application/x-www-form-urlencoded");
			client.addFormParam("client_id", credentials.getClientId());
			// Must equal the redirect_uri in the authorization URL, as OAuth 2.0 requires for the
			// code exchange.
			client.addFormParam("redirect_uri", "https://login.live.com/oauth20_desktop.srf");
			client.addFormParam("client_secret", credentials.getClientSecret());
			if (code != null) {
				client.addFormParam("code", code);
				client.addFormParam("grant_type", "authorization_code");
			} else {
				client.addFormParam("refresh_token", refreshToken);
				client.addFormParam("grant_type", "refresh_token");
			}
			client.post("https://login.live.com/oauth20_token.srf");
			client.execute();
			String response = client.readResponseBody();
			// A null body or a reply missing either token throws here and lands in the catch,
			// leaving the result null.
			JSONObject json = new JSONObject(response);
			accessToken = json.getString("access_token");
			newRefreshToken = json.getString("refresh_token");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (client != null) {
				// Clears the client's queued params and headers even when the request failed.
				client.reset();
			}
		}
		if (accessToken != null && newRefreshToken != null) {
			tokens = Pair.create(accessToken, newRefreshToken);
		}
		return tokens;
	}

}
