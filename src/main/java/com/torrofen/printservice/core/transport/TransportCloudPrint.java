/*
 * Streams a cloud print submission as the body of an HTTP POST to uri. open builds the request
 * with a 15-second timeout, a multipart content type and an Authorization header made from the
 * stored cloud_token, and openStream returns its output stream, opening it first only when none
 * exists. close disconnects and clears the request so the next openStream starts over; connectOnly
 * is ignored.
 */
package com.torrofen.printservice.core.transport;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.OutputStream;

import com.torrofen.printservice.security.Request;

public class TransportCloudPrint extends TransportBase {

	protected Request httpClient;
	private String userAgent;
	private SharedPreferences prefs;
	private boolean googleLogin;

	public TransportCloudPrint(String name, String uri, String userAgent, SharedPreferences prefs, boolean googleLogin) {
		super(name, uri);
		this.userAgent = userAgent;
		this.prefs = prefs;
		this.googleLogin = googleLogin;
	}
	
	@Override
	public OutputStream openStream(boolean connectOnly) {
		// An existing request is reused. After close clears it, a new one is opened.
		if (httpClient == null) {
			open();
		}
		return httpClient.getOutputStream();
	}

	@Override
	public void open() {
		httpClient = Request.create((Context) null);
		httpClient.setTimeout(15000);
		httpClient.setDoInput(true);
		httpClient.setDoOutput(true);
		httpClient.setUseCache(false);
		// The post goes to uri.
		httpClient.setUserAgent(userAgent);
		httpClient.addHeader("Connection", "close");
		httpClient.addHeader("X-CloudPrint-Proxy", "PrintService");
		// Whatever writes the body must separate its parts with this same boundary string.
		httpClient.addHeader("Content-Type", "multipart/form-data; boundary=" +
					"__PRINTSERVICE__"
				);
		httpClient.setMaxRetries(4096);
		// googleLogin picks the GoogleLogin scheme, otherwise Bearer; an unset cloud_token yields
		// the scheme with an empty value.
		if (googleLogin) {
			httpClient.addHeader("Authorization", "GoogleLogin auth=" + prefs.getString("cloud_token", ""));
		} else {
			httpClient.addHeader("Authorization", "Bearer " + prefs.getString("cloud_token", ""));
		}
		httpClient.post(this.uri);
	}

	@Override
	public void close() {
		try {
			if (httpClient != null) {
				httpClient.disconnect();
				httpClient = null;
			}
			if (stream != null) {
				stream.close();
				stream = null;
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	@Override
	public String getError() {
		return null;
	}

	
	public String getUserAgent() {
		return userAgent;
	}
	
	/**
	 * Reads the preference on each call, so it reflects a token stored after construction.
	 */
	public String getCloudToken() {
		return prefs.getString("cloud_token", "");
	}
	
	public boolean isGoogleLogin() {
		return googleLogin;
	}
	
	public Request getHttpClient() {
		return httpClient;
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
