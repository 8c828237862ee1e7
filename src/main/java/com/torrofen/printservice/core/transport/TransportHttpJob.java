/*
 * Talks to a printer over HTTP in two steps: openNewJobPrinter posts to uri's /newjob endpoint,
 * and openPageStream posts each page's bytes to /post with job and page headers. Both store their
 * request in printer, which openStream reuses when set and close disconnects and clears; open does
 * nothing. Each URL is built by dropping uri's first three characters and prefixing http.
 */
package com.torrofen.printservice.core.transport;

import android.content.Context;

import java.io.OutputStream;

import org.w3c.dom.Element;

import com.torrofen.printservice.security.Request;

public class TransportHttpJob extends TransportBase {

	private Element xmlConfig;

	private String authToken;
	private Request printer;
	
	
	public TransportHttpJob(String name, String uri, String authToken, Element xmlConfig) {
		super(name, uri);
		this.authToken = authToken;
		this.xmlConfig = xmlConfig;
	}


	public Element getXmlConfig() {
		return xmlConfig;
	}
	
	@Override
	public OutputStream openStream(boolean connectOnly) {
		// Reuses the last request, so after openPageStream this returns that page's body stream
		// rather than a new job's.
		if (printer != null) {
			stream = printer.getOutputStream();
		} else {
			stream = openNewJobPrinter().getOutputStream();
		}
		
		return stream;
	}

	@Override
	public void open() {
	}

	@Override
	public String getError() {
		return null;
	}

	@Override
	public void close() {
		try {
			if (printer != null) {
				printer.disconnect();
				printer = null;
			}
			if (stream != null) {
				stream.close();
				stream = null;
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	
	public Request openNewJobPrinter() {
		String url = "http" + uri.substring(3) + "/newjob"; 
		
		printer = Request.create((Context) null);
		printer.setTimeout(15000);
		printer.setDoInput(true);
		printer.setDoOutput(true);
		printer.setUseCache(false);
		printer.setUserAgent(authToken);
		printer.addHeader("Connection", "close");
		printer.addHeader("Content-Type", "text/xml; charset=utf-8");
		printer.post(url);
		
		return printer;
	}
	
	public Request openPageStream(String job, int page, int pages, int len) {
		
		String url = "http" + uri.substring(3) + "/post"; 
		
		// Replaces printer, so close disconnects only the most recent request.
		printer = Request.create((Context) null);
		// len must equal the exact number of body bytes written
		printer.setFixedLengthStreamingLength(len);
		printer.setTimeout(15000);
		printer.setDoInput(true);
		printer.setDoOutput(true);
		printer.setUseCache(false);
		printer.setUserAgent(authToken);
		printer.addHeader("Connection", "close");
		printer.addHeader("Content-Type", "application/octet-stream");
		printer.addHeader("PA-Job", job);
		printer.addHeader("PA-Page", String.valueOf(page + 1) + "/" + pages);
		printer.post(url);
		
		return printer;
		
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
