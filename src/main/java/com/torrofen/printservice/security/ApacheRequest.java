/*
 * Builds and sends a request through an Apache HttpClient, using state collected on the Request
 * base class. Calling get or post only records the URL and method here, and nothing is sent until
 * executeRequest runs with a client. That method picks POST or GET, applies the timeout,
 * User-Agent and headers, and attaches a body for POST. It then executes the request and copies
 * status, length, encoding, type and the content stream into the base-class fields that
 * getResponseCode, readBody and the other getters read.
 */
package com.torrofen.printservice.security;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;

public abstract class ApacheRequest extends Request {

	/**
	 * Held from request() until executeRequest runs; any method other than POST, including PUT and
	 * DELETE, is sent as a GET.
	 */
	protected HttpMethod method;
	protected String url;
	protected HttpRequestBase httpRequest;
	
	public ApacheRequest(Context context) {
		super(context);
	}

	@Override
	protected void request(String url, HttpMethod method) {
		super.request(url, method);
		this.url = url;
		this.method = method;
	}

	@Override
	public OutputStream getOutputStream() {
		// The buffer is created lazily, and executeRequest sends its contents as the POST body in
		// preference to requestBytes.
		if (requestStream == null) {
			requestStream = new ByteArrayOutputStream();
		}
		// Each call writes requestBytes into the buffer again, so 10 bytes set and two calls
		// before sending give a 20-byte body.
		if (requestBytes!=null) {
			log("set requestBytes (" + requestBytes.length + ") in getOutputStream");
			try {
				requestStream.write(requestBytes);
			} catch (IOException e) {
				throw sneakyThrow(e);
			}
		}
		return requestStream;
	}

	public void executeRequest(HttpClient httpClient) throws IOException {
		// timeout is in milliseconds, 30000 unless setTimeout changed it, and it bounds both
		// connecting and each socket read.
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeout);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, timeout);
		if (method.equals(HttpMethod.POST)) {
			httpRequest = new HttpPost(url);
		} else {
			httpRequest = new HttpGet(url);
		}
		if (getUserAgent() != null){
			httpRequest.setHeader(HTTP.USER_AGENT, getUserAgent()); 
		}
		if (headers != null) {
			for (Header header : headers) {
				log("Header: " + header.name + " = " + header.value);
				httpRequest.setHeader(header.name, header.value);
			}
		}

		// A file body is loaded whole into requestBytes, but the branch order below sends it only
		// when neither form params nor the output-stream buffer is present.
		if (requestFile != null &&  httpRequest instanceof HttpPost) {
			requestBytes = Request.readFileBytes(requestFile);
		}
		
		
		// A POST with both form params and bytes sends only the URL-encoded form.
		if (formParams != null && httpRequest instanceof HttpPost) {
			((HttpPost)httpRequest).setEntity(new UrlEncodedFormEntity(formParams));
			for (BasicNameValuePair p : formParams) {
				log(p.getName()+"=" + p.getValue());
			}
		} else if (httpRequest instanceof HttpPost) {
			if (requestStream !=null) {
				log("Add outputstream");
				((HttpPost)httpRequest).setEntity(new ByteArrayEntity(((ByteArrayOutputStream)requestStream).toByteArray()));
			} else if (requestBytes!=null) {
				log("Add bytes");
				((HttpPost)httpRequest).setEntity(new ByteArrayEntity(requestBytes));
			}
		}
		
		if (httpRequest instanceof HttpPost && ((HttpPost)httpRequest).getEntity() != null) {
			log("Content-length: " + ((HttpPost)httpRequest).getEntity().getContentLength());
		}

		HttpResponse response = httpClient.execute(httpRequest);
		StatusLine statusLine = response.getStatusLine();
		HttpEntity entity  = response.getEntity();
		
		responseCode = statusLine.getStatusCode();
		reasonPhrase = statusLine.getReasonPhrase();
		if (entity != null) {
			// HttpEntity reports -1 when the length is unknown, as for chunked responses, and that
			// value is stored unchanged.
			contentLength = (int) entity.getContentLength();
			contentEncoding = entity.getContentEncoding()!=null ? entity.getContentEncoding().getValue() : null;
			contentType = entity.getContentType()!=null ? entity.getContentType().getValue() : null;
		}
		log("Response from server " + responseCode+ " " + reasonPhrase + "; contentEncoding: " + contentEncoding + ", contentType: " + contentType + ", contentLength: " + contentLength);
		
		// With no entity an empty stream is stored, so readBody yields an empty string rather than
		// null.
		responseStream = entity != null ? entity.getContent() : new ByteArrayInputStream(new byte[0]);
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
		// Generics are erased, so this cast does nothing at runtime and the original checked
		// exception propagates; callers write throw sneakyThrow(e) so the compiler treats the call
		// as ending the method.
		throw (T) e;
	}
}
