package com.torrofen.cloudapi.auth;

import android.content.Context;
import android.util.Pair;
import android.webkit.CookieManager;

import com.torrofen.cloudapi.AppCredentials;
import com.torrofen.cloudapi.http.IHttpTransportProvider;

/**
 * OAuth2 sign-in of one service: AuthActivity shows getAuthUrl in a WebView and hands the code of
 * the redirect to exchangeCode; providers renew with refreshTokens. Tokens come back as
 * (access token, refresh token), or null on failure.
 */
public abstract class AuthFlow {

	protected Context context;
	protected IHttpTransportProvider transportProvider;
	protected AppCredentials credentials;

	public AuthFlow(Context context, IHttpTransportProvider transportProvider, AppCredentials credentials) {
		this.context = context;
		this.transportProvider = transportProvider;
		this.credentials = credentials;
	}

	public abstract String getAuthUrl();

	public abstract Pair<String, String> exchangeCode(String code);

	public abstract Pair<String, String> refreshTokens(String refreshToken);

	/**
	 * Drops the web sign-in session, so the next sign-in asks for the account again.
	 */
	public void revoke() {
		CookieManager.getInstance().removeAllCookies(null);
	}
}
