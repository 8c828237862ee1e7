/*
 * Sends a request through HttpURLConnection, doing all setup and the body write inside request,
 * which get and post reach. The connection is opened, configured with timeouts, flags, headers,
 * method, User-Agent, redirect and streaming options, given a body from form params or bytes, and
 * then connected. logResponse then reads the status, headers and input stream into the base-class
 * fields. disconnect drops the connection so that the next request opens a new one, and checked
 * exceptions leave unchecked through sneakyThrow.
 */
package com.torrofen.printservice.security;

import android.content.Context;

import com.torrofen.printservice.PrinterManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class UrlConnectionRequest extends Request {

	/**
	 * Set by the first request and reused until disconnect.
	 */
	private HttpURLConnection connection = null;
	
	public UrlConnectionRequest(Context context) {
		super(context);
	}

	@Override
	protected void request(String url, HttpMethod method) {
		super.request(url, method);
		try {
			// An existing connection is reused, so the url of a later call is ignored until
			// disconnect clears the field.
			if (connection == null) {
				connection = (HttpURLConnection)new URL(url).openConnection();
			}
			
			// Only HTTPS connections get the custom factory; if building it fails, the error is
			// printed and the connection keeps its default factory.
			if (trustAllCertificates && connection instanceof HttpsURLConnection) {

				// validates certificates with the platform's default trust managers
				try {
					SSLContext sc = SSLContext.getInstance("TLS");
					sc.init(null, getDefaultTrustManagers(), new java.security.SecureRandom());
					((HttpsURLConnection)connection).setSSLSocketFactory(sc.getSocketFactory());
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (KeyManagementException e) {
					e.printStackTrace();
				} catch (KeyStoreException e) {
					e.printStackTrace();
				}
			}
			
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			
			if (doInput != null) {
				log("doInput: " + doInput);
				connection.setDoInput(doInput);
			}

			if (doOutput != null) {
				log("doOutput: " + doOutput);
				connection.setDoOutput(doOutput);
			}

			if (headers != null) {
				for (Header header : headers) {
					log("Header: " + header.name + " = " + header.value);
					// addRequestProperty keeps any values already set under the same name instead
					// of replacing them.
					connection.addRequestProperty(header.name, header.value);
				}
			}
			
			// The method must be set before the body write below, because opening the output
			// stream connects and the method cannot change after that.
			connection.setRequestMethod(method.name());

			// This is set after the headers with setRequestProperty, so it replaces any User-Agent
			// added through addHeader.
			if (getUserAgent() != null){
				connection.setRequestProperty(HTTP.USER_AGENT, getUserAgent());
			}

			if (followRedirects != null) {
				log("instanceFollowRedirects: " + followRedirects);
				connection.setInstanceFollowRedirects(followRedirects);
			}

			// Streaming mode is applied before the body write, since it cannot change once the
			// connection is made.
			if (fixedLengthStreamingLength != null) {
				log("fixedLengthStreamingMod: " + fixedLengthStreamingLength);
				connection.setFixedLengthStreamingMode(fixedLengthStreamingLength);
			}


			// Only POST reads the file, but requestBytes that are already set are written for any
			// method.
			if (requestFile != null && method.equals(HttpMethod.POST)) {
				requestBytes = Request.readFileBytes(requestFile);

			}
			
			
			// When form params are present, requestBytes and a file body are not sent with them.
			if (formParams != null && formParams.size()>0 ) {
				for (BasicNameValuePair p : formParams) {
					log(p.getName()+"=" + p.getValue());
				}

				connection.setDoOutput(true);
				writeFormParams();
				
			} else {
				
				if (requestBytes != null) {
					log("Write request bytes " + requestBytes.length);
					connection.setDoOutput(true);
					writeBytes(requestBytes);
				}
			
			}
			
			// connect does nothing when the body write has already connected; otherwise the
			// connection is opened here.
			connection.connect();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	private static TrustManager[] getDefaultTrustManagers() throws NoSuchAlgorithmException, KeyStoreException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		return tmf.getTrustManagers();
	}

	protected void writeBytes(byte [] bytes) throws IOException {
		connection.getOutputStream().write(bytes);
	}
	
	protected void writeFormParams()  {
		try {
			// Content-Type has to be set before writeBytes opens the output stream.
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			StringBuilder postParams = new StringBuilder();

			if (formParams != null) {
				boolean isFirst = true;
				for (Iterator<BasicNameValuePair> iterator = formParams.iterator(); iterator.hasNext();) {
					if (!isFirst) {
						postParams.append('&');
					}
					BasicNameValuePair item = iterator.next();
					// Names and values are percent-encoded as UTF-8 and joined with = and &, so
					// the name "a b" with the value "x&y" becomes a+b=x%26y.
					postParams.append(URLEncoder.encode(item.getName(), HTTP.UTF_8));
					postParams.append('=');
					postParams.append(URLEncoder.encode(item.getValue(), HTTP.UTF_8));
					isFirst = false;
				}
			}
			writeBytes(postParams.toString().getBytes());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}


	@Override
	public void logResponse() {
		super.logResponse();
		if (connection == null) {
			return;
		}
		try {
			// getInputStream throws for error statuses after the status fields are filled, so a
			// 404 leaves responseCode at 404 and responseStream null, and readBody then returns
			// null.
			responseCode = connection.getResponseCode();
			reasonPhrase = connection.getResponseMessage();
			contentLength = connection.getContentLength();
			contentEncoding = connection.getContentEncoding();
			contentType = connection.getContentType();
			responseStream = connection.getInputStream();
		} catch (Exception e) {
			// The trace is printed only when no status was read, meaning the request failed before
			// any response.
			if (responseCode == 0) {
				e.printStackTrace();
			}
		} finally {
			log("Response from server " + responseCode + " "  + reasonPhrase + "; contentEncoding: " + contentEncoding + "; contentType: " + contentType +";  contentLength: " + contentLength);
		}
	}

	@Override
	public OutputStream getOutputStream() {
		// The method is switched only when it is not already POST; the connection has to exist
		// from request, otherwise the NullPointerException is rethrown.
		try {
			// switch to POST before opening the output stream
			if (!HttpMethod.POST.name().equalsIgnoreCase(connection.getRequestMethod())) {
				connection.setRequestMethod(HttpMethod.POST.name());
			}
			return connection.getOutputStream();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	
	@Override
	public void disconnect() {

		if (connection != null) {
			// Clearing the field lets the next request open a new connection to its own url.
			connection.disconnect();
			connection = null;
		}
		
		super.disconnect();
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
		throw (T) e;
	}

}
