/*
 * Sends one HTTP request at a time over HttpURLConnection and holds its response for later reads.
 * Callers queue headers and form params or a raw body, call get or post to open the connection and
 * write the payload, then execute to fetch status, message, length and stream, then read the body.
 * All of this lives in fields shared across calls, so reset must run between requests.
 */
package com.torrofen.cloudapi.http;

import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;

import lombok.SneakyThrows;

public final class HttpUrlClient implements HttpClient2 {

	/**
	 * Opened lazily by send and kept until reset, so a second get or post without reset reuses
	 * this connection and ignores the new URL.
	 */
	private HttpURLConnection connection = null;
	private int timeout = 30000;
	private Collection<Pair<String, String>> requestHeaders;
	protected ArrayList<Pair<String, String>> formParams;
	private byte[] body = null;

	private int responseCode = 0;
	private String responseBody = null;
	private String responseMessage = null;
	private InputStream responseStream = null;
	private int contentLength = 0;

	private static enum HttpMethod {
		POST,
		GET,
		PUT,
		DELETE
	}

	@Override
	public final void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public final void post(String url) throws IOException {
		send(url, HttpMethod.POST);
	}

	@Override
	public final void addFormParam(String name, String value) {
		if (formParams == null) {
			formParams = new ArrayList<Pair<String, String>>();
		}
		formParams.add(Pair.create(name, value));
	}

	@Override
	public final void setBody(byte[] bytes) {
		body = bytes;
	}

	private void send(String url, HttpMethod method) throws IOException {
		if (connection == null) {
			connection = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
		}
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		if (requestHeaders != null) {
			for (Pair<String, String> h : requestHeaders) {
				connection.addRequestProperty(h.first, h.second);
			}
		}
		connection.setRequestMethod(method.name());
		// Form params take precedence: when both form params and a body are set, only the form is
		// written.
		if (formParams != null && formParams.size() > 0) {
			connection.setDoOutput(true);
			writeFormBody();
		} else if (body != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(body);
		}
		connection.connect();
	}

	/**
	 * With the system property "cloudapi.server" set (e.g. "http://127.0.0.1:8080"), requests go to
	 * that server instead of the service's host; path and query stay as they are.
	 */
	private static String serverUrl(String url) {
		String server = System.getProperty("cloudapi.server");
		return server == null ? url : url.replaceFirst("^https?://[^/]+", server);
	}

	private void writeFormBody() throws IOException {
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		StringBuilder form = new StringBuilder();
		if (formParams != null) {
			boolean first = true;
			for (Pair<String, String> p : formParams) {
				if (!first) {
					form.append('&');
				}
				// Names and values are UTF-8 percent-encoded with spaces as '+', so the pair a b
				// and x&y becomes a+b=x%26y, and pairs are joined by '&' in insertion order.
				form.append(URLEncoder.encode(p.first, "UTF-8")).append('=').append(URLEncoder.encode(p.second, "UTF-8"));
				first = false;
			}
		}
		connection.getOutputStream().write(form.toString().getBytes());
	}

	// Interruptions are passed on to the caller; other failures are only logged.
	@SneakyThrows
	@Override
	public final void execute() {
		if (connection != null) {
			try {
				responseCode = connection.getResponseCode();
				responseMessage = connection.getResponseMessage();
				// HttpURLConnection reports -1 here when the server sends no length.
				contentLength = connection.getContentLength();
				// Read last so that if this throws, as HttpURLConnection does for error statuses,
				// code, message and length are already stored and the stack trace below is
				// skipped.
				responseStream = connection.getInputStream();
			} catch (InterruptedIOException e) {
				throw e;
			} catch (Exception e) {
				if (responseCode == 0) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public final int getResponseCode() {
		return responseCode;
	}

	@Override
	public final String readResponseBody() {
		// The body is read once and cached, because reading consumes and closes responseStream.
		if (responseBody != null) {
			return responseBody;
		} else if (responseStream != null) {
			StringBuilder out = new StringBuilder();
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(responseStream));
				// Lines are appended without separators, so lines a and b come back as ab; after a
				// read error the partial text is cached and returned.
				for (String line = ""; (line = reader.readLine()) != null;) {
					out.append(line);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						// Closing the reader also closes responseStream, so getResponseStream
						// yields a closed stream after this.
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			responseBody = out.toString();
			return responseBody;
		} else {
			return null;
		}
	}

	@Override
	public final void get(String url) throws IOException {
		send(url, HttpMethod.GET);
	}

	@Override
	public final void addHeader(String name, String value) {
		if (requestHeaders == null) {
			requestHeaders = new ArrayList<Pair<String, String>>();
		}
		Pair<String, String> header = Pair.create(name, value);
		// Android Pair compares both parts, so only an exact name and value repeat is dropped; the
		// same name with another value is sent as a second header.
		if (!requestHeaders.contains(header)) {
			requestHeaders.add(header);
		}
	}

	@Override
	public final String getResponseMessage() {
		return responseMessage;
	}

	@Override
	public final int getContentLength() {
		return contentLength;
	}

	@Override
	public final InputStream getResponseStream() {
		return responseStream;
	}

	@Override
	public final void reset() {
		// Dropping the reference makes the next send open a new connection; timeout is
		// deliberately left as set.
		connection = null;
		requestHeaders = null;
		formParams = null;
		body = null;
		responseCode = 0;
		contentLength = 0;
		responseMessage = null;
		responseStream = null;
		responseBody = null;
	}

}
