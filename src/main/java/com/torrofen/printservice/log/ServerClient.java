package com.torrofen.printservice.log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts SoapRequests to the business print server and reads its answers.
 */
public class ServerClient {

	private final String serverUrl;
	private final String userAgent;
	private final String authorization;

	public ServerClient(String serverUrl, String userAgent, String authorization) {
		this.serverUrl = serverUrl;
		this.userAgent = userAgent;
		this.authorization = authorization;
	}

	public SoapRequest send(SoapRequest request) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"" + request.getMethod() + "\"");
			connection.setRequestProperty("User-Agent", userAgent);
			if (authorization != null) {
				connection.setRequestProperty("Authorization", authorization);
			}
			byte[] body = request.toEnvelope();
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			if (connection.getResponseCode() != 200) {
				throw new IOException("HTTP error: " + connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			InputStream in = connection.getInputStream();
			try {
				return SoapRequest.fromEnvelope(in);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

}
