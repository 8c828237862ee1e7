/*
 * Base type for HTTP requests that gathers what a call needs, such as headers, form params, a body
 * from bytes or a file, the timeout and connection flags, and holds the response once a subclass
 * fills it in. The create factory picks an implementation; callers then set options, call get or
 * post, and read the outcome through getResponseCode, readBody and the related getters. Subclasses
 * override request and write responseCode, contentType, responseStream and the other response
 * fields. reset, which disconnect also runs, clears per-call body and response state but keeps
 * headers, form params and settings.
 */
package com.torrofen.printservice.security;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public abstract class Request {
	
	/**
	 * Two headers are equal when their names match, regardless of value, and addHeader relies on
	 * this to keep one entry per name.
	 */
	static class Header {
		public String name;
		public String value;

		public Header(String name, String value) {
			this.name = name;
			this.value = value;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			Header other = (Header) obj;
			if (name == null) {
				if (other.name != null) {
					return false;
				}
			} else if (!name.equals(other.name)) {
				return false;
			}
			return true;
		}
		
	}

	public static enum HttpMethod {
		POST, GET, PUT, DELETE
	}

	private final static String USER_AGENT = "Android_PrintService_"; 
	
	private final boolean finished = false;

	protected Context context;
	/**
	 * The id is taken after the counter is incremented, so instances are numbered 1, 2, 3 in
	 * creation order.
	 */
	private int requestId;
	protected String reasonPhrase;
	protected ArrayList<BasicNameValuePair> formParams;
	protected File requestFile;
	protected byte[] requestBytes;
	protected OutputStream requestStream;
	protected ArrayList<Header> headers;
	protected InputStream responseStream;
	protected String contentType;
	protected String contentEncoding;
	protected int contentLength;
	protected int responseCode;
	protected String responseBody;
	protected int timeout = 30000;
	/**
	 * null leaves the setting at the connection's own default; only a non-null value is applied.
	 */
	protected Boolean doInput = null;
	protected Boolean doOutput = null;
	protected Boolean useCache = null;
	protected boolean trustAllCertificates = false;
	protected Integer fixedLengthStreamingLength;
	protected Boolean followRedirects;
	protected String userAgent = null;
	protected int maxRetries = 0;

	protected static int instanceCount = 0;
	
	public Request(Context ctx) {
		this.context = ctx;
		Request.instanceCount++;
		requestId = Request.instanceCount;
	}

	public final int getResponseCode() {
		return responseCode;
	}

	public final String getReasonPhrase() {
		return reasonPhrase;
	}

	public final int getContentLength() {
		return contentLength;
	}

	public final InputStream getResponseStream() {
		return responseStream;
	}

	public final void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public final void setDoInput(boolean doInput) {
		this.doInput = doInput;
	}
	
	public final void setDoOutput(boolean doOutput) {
		this.doOutput = doOutput;
	}

	public final void setUseCache(Boolean useCache) {
		this.useCache = useCache;
	}

	public final void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public final void setMaxRetries(Integer maxRetries) {
		this.maxRetries = maxRetries;
	}

	public final void trustAll() {
		trustAllCertificates = true;
	}

	public OutputStream getOutputStream() {
		return null;
	}

	public void setFollowRedirects(Boolean followRedirects) {
		this.followRedirects = followRedirects;
	}

	public void setFixedLengthStreamingLength(int requestLength) {
		this.fixedLengthStreamingLength = requestLength;
	}

	public final String getContentType() {
		return contentType;
	}

	public final void setRequestFile(File file) {
		this.requestFile = file;
	}

	public final void setRequestBytes(byte[] requestBytes) {
		this.requestBytes = requestBytes;
	}

	public final String getUserAgent() {
		// An explicit userAgent wins; otherwise, with a context, package p and version 2.1 give
		// Android_PrintService_p_2.1, and without a context the result is null and no header is
		// sent.
		return userAgent != null ? userAgent : context == null ? null : USER_AGENT + context.getApplicationInfo().packageName + "_" + getAppVersion();
	}

	protected final String getAppVersion() {
		if (context == null) {
			return null;
		}
		// The version stays empty when the package lookup fails, so the agent then ends with a
		// bare underscore.
		String result = "";
		try {
			result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public final void addHeader(String name, String value) {
		if (headers == null) {
			headers = new ArrayList<Header>();
		}
		Header header = new Header(name, value);
		// Because Header equality is by name only, adding Accept=a and then Accept=b leaves only
		// Accept=a.
		if (!headers.contains(header)) {
			headers.add(header);
		}
	}
	
	public final void addFormParam(String name, String value) {
		if (formParams == null) {
			formParams = new ArrayList<BasicNameValuePair>();
		}
		// Unlike headers, form params allow duplicates and keep insertion order.
		formParams.add(new BasicNameValuePair(name, value));
	}
	
	/**
	 * The body is empty, so every log call in these classes produces no output.
	 */
	protected final void log(String message) {
	}

	protected void request(String url, HttpMethod method) {
		log(getClass().getSimpleName() + " " + method.toString() + ": " + url);
	}

	public void logResponse() {
		log("get response");
	}
	
	public void disconnect() {
		reset();
		log("connection has been closed");
	}
	
	/**
	 * headers, formParams, requestStream, timeout, userAgent and the doInput, doOutput and
	 * useCache flags are not cleared, so a reused instance sends them again.
	 */
	public void reset() {
		requestBytes = null;
		requestFile = null;
		responseCode = 0;
		contentLength = 0;
		reasonPhrase = null;
		responseStream = null;
		contentEncoding = null;
		contentType = null;
		responseBody = null;
		fixedLengthStreamingLength = null;
		followRedirects = null;
	}

	public final String readBody() {
		// The first read caches the text and closes the stream, so later calls return the cached
		// string.
		if (responseBody != null) {
			return responseBody;
		} else if (responseStream != null) {
			StringBuilder sb = new StringBuilder();
			BufferedReader bufferedReader = null;
			try {
				bufferedReader = new BufferedReader(new InputStreamReader(responseStream));
				String inputLine;
				// readLine strips line breaks, so a body of "a\nb" comes back as "ab", and bytes
				// are decoded with the platform default charset.
				while ((inputLine = bufferedReader.readLine()) != null) {
					sb.append(inputLine);
				}
			} catch (IOException e) {
				// An IOException mid-read is printed, and the text read up to that point is still
				// cached and returned.
				e.printStackTrace();
			} finally {
				if (bufferedReader != null) {
					try {
						bufferedReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			responseBody = sb.toString();
			return responseBody;
		}
		return null;
	}

	public final void get(String url) {
		request(url, HttpMethod.GET);
	}
	
	public final void post(String url) {
		request(url, HttpMethod.POST);
	}
	
	public boolean isSuccessful() {
		// responseCode is 0 before a response is stored and after reset, and 0 also counts as
		// success, whereas other 2xx codes such as 201 do not.
		return responseCode == HttpURLConnection.HTTP_OK || responseCode == 0;
	}

	public boolean isNotFound() {
		return responseCode == HttpURLConnection.HTTP_NOT_FOUND;
	}

	public static byte[] readFileBytes(File file) {
		byte[] bytes = null;
		try {
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			try {
				long longlength = raf.length();
				// A size past Integer.MAX_VALUE changes when cast, so 3000000000 becomes
				// -1294967296, the comparison fails and the IOException is thrown.
				int length = (int)longlength;
				if (length != longlength) {
					throw new IOException("File size >= 2 GB");
				}
				bytes = new byte[length];
				raf.readFully(bytes);
			} finally {
				raf.close();
			}
		} catch (IOException e) {
			// IOExceptions, including one for a missing file, leave unchecked through sneakyThrow
			// instead of being declared.
			throw sneakyThrow(e);
		}
		return bytes;
	}

	/**
	 * Factory method
	 * @param context application context
	 * @return a new instance of Request implementation depending on platform and circumstances:
	 * above API level 10 UrlConnectionRequest, otherwise SecureHttpClient; with Good Dynamics the
	 * Good Dynamics implementation, or null if it cannot be created
	 */
	public static final Request create(Context context) {
		Request request;
		// In this branch any lookup or construction failure makes the factory return null.
		if (GoodDynamicsHelper.isGoodDynamics()) {
			try {
				// load the Good Dynamics implementation by name
				request = Request.class.cast(Class.forName("com.torrofen.printservice.security.d").getDeclaredConstructor().newInstance());
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				request = null;
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				request = null;
			} catch (InstantiationException e) {
				e.printStackTrace();
				request = null;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				request = null;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				request = null;
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				request = null;
			}
		} else {
			// SDK_INT above 10 selects the HttpURLConnection implementation.
			request = Build.VERSION.SDK_INT > 10 ? new UrlConnectionRequest(context) : new SecureHttpClient(context);
		}
		return request;
		
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
		throw (T) e;
	}
	
}
