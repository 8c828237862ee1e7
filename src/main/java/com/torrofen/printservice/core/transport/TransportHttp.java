/*
 * Posts print data over HTTP: openStream sends a whole job to uri through one request, while
 * openPageStream sends a single page to a given url with a fixed length and PA-Job, PA-Page and
 * PA-Token headers. Both share the httpClient field, so whichever ran last is the request that
 * close disconnects and openStream reuses. Requests time out after 60 seconds; acceptsReply and
 * xmlConfig are stored for callers and not read here.
 */
package com.torrofen.printservice.core.transport;

import android.content.Context;

import java.io.OutputStream;

import org.w3c.dom.Element;

import com.torrofen.printservice.security.Request;

public class TransportHttp extends TransportBase {

	private Request httpClient;
	private String authHeader;
	private String paToken;
	private Element xmlConfig;

	public boolean acceptsReply;
	
	public TransportHttp(String name, String uri, boolean acceptsReply, String authHeader, String paToken, Element xmlConfig) {
		super(name, uri);
		this.authHeader = authHeader;
		this.paToken = paToken;
		this.xmlConfig = xmlConfig;
		this.acceptsReply = acceptsReply;
	}

	@Override
	public OutputStream openStream(boolean connectOnly) {
		// An existing client is reused. After close clears it, the next call opens a new request.
		if (httpClient == null) {
			open();
		}
		
		return httpClient.getOutputStream();
	}

	@Override
	public void open() {
		
		httpClient = Request.create((Context) null);
		httpClient.setTimeout(60 * 1000);
		httpClient.setDoInput(true);
		httpClient.setDoOutput(true);
		httpClient.setUseCache(false);
		httpClient.setUserAgent(authHeader);
		httpClient.post(uri);
		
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
	
	/**
	 * Replaces httpClient, so a later openStream or close acts on this page request.
	 */
	public Request openPageStream(String job, int page, int pages, String url, int len) {
	
		httpClient = Request.create((Context) null);
		// len must match the bytes the caller writes, since fixed-length streaming sends exactly
		// that many body bytes.
		httpClient.setFixedLengthStreamingLength(len);
		httpClient.setTimeout(60 * 1000);
		httpClient.setDoInput(true);
		httpClient.setDoOutput(true);
		httpClient.setUseCache(false);
		httpClient.setUserAgent(authHeader);
		httpClient.addHeader("Content-Type", "application/octet-stream");
		httpClient.addHeader("PA-Job", job);
		// page is zero-based while the header counts from one: page 0 of 5 sends 1/5.
		httpClient.addHeader("PA-Page", String.valueOf(page + 1) + "/" + pages);
		httpClient.addHeader("PA-Token", paToken);
		
		httpClient.setMaxRetries(4096);
		httpClient.post(url);
		return httpClient;
	}

	@Override
	public String getError() {
		return null;
	}

	
	public String getPaToken() {
		return paToken;
	}
	
	public Element getXmlConfig() {
		return xmlConfig;
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
