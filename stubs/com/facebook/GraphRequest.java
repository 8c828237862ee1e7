/*
 * Stand-in for the Facebook SDK (it can't be had: its packages need repositories this build
 * can't reach), under the names its callers use. A Graph API request, sent as the SDK
 * sends it (GET path?parameters&access_token=…) to the server that the system property
 * "facebook.server" names (a loopback default).
 */
package com.facebook;

import android.net.Uri;
import android.os.Bundle;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class GraphRequest {

	private final AccessToken token;
	private final String graphPath;
	private final Bundle parameters;

	public GraphRequest(AccessToken token, String graphPath, Bundle parameters, HttpMethod method) {
		this.token = token;
		this.graphPath = graphPath;
		this.parameters = parameters;
	}

	/** Sends the request and waits for the answer. */
	public GraphResponse i() {
		Uri.Builder uri = Uri.parse(System.getProperty("facebook.server", "http://127.0.0.1:8092") + "/" + graphPath).buildUpon();
		for (String key : parameters.keySet()) {
			uri.appendQueryParameter(key, parameters.getString(key));
		}
		if (token != null) {
			uri.appendQueryParameter("access_token", token.getToken());
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
			int code = connection.getResponseCode();
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			if (code >= 400) {
				return new GraphResponse(null, new FacebookRequestError("HTTP " + code, body));
			}
			return new GraphResponse(new JSONObject(body), null);
		} catch (Exception e) {
			return new GraphResponse(null, new FacebookRequestError(String.valueOf(e.getMessage()), e.toString()));
		}
	}
}
