/*
 * Declares a stateful HTTP client used in sequence: set timeout, headers and form params or a
 * body, call get or post, then execute, read the response, and reset before the next request.
 */
package com.torrofen.cloudapi.http;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.InputStream;

public interface HttpClient2 {

	void setTimeout(int timeout);
	void post(String url) throws IOException;
	void addFormParam(String name, String value);
	void setBody(byte[] body);
	void execute() throws InterruptedIOException;
	int getResponseCode();
	String readResponseBody();
	String getResponseMessage();
	int getContentLength();
	InputStream getResponseStream();
	void get(String url) throws IOException;
	void addHeader(String name, String value);
	void reset();

}
