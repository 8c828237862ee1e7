/*
 * Shared base for the HTTP requests: callers set options such as timeout, headers, user agent,
 * body and form params, start the exchange with get, then read the status and stream through the
 * getters. Subclasses override openRequest and readResponse to do the transport work, and create
 * picks which subclass to build. reset clears the per-request data, and close does the same after
 * any subclass cleanup. Option fields left null mean the transport's default is kept.
 */
package com.torrofen.printhandutils.network;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public abstract class HttpRequest {
    
    private final boolean verbose = false;
    /**
     * Starts from the count before this instance exists; the constructor then increments the
     * shared static counter and overwrites the value, so the first instance gets 1.
     */
    private int instanceId = instanceCount;
    protected static int instanceCount = 0;
    
    public enum HttpMethod {
        POST,
        GET,
        PUT,
        DELETE
    }
    
    static class Header {
        public String name;
        public String value;
        
        public Header(String name, String value) {
            super();
            this.name = name;
            this.value = value;
        }

        /**
         * Hash and equality use only the name, so two headers with the same name and different
         * values count as duplicates.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Header other = (Header) obj;
            if (name == null) {
                if (other.name != null)
                    return false;
            } else if (!name.equals(other.name))
                return false;
            return true;
        }
    }
    
    protected Context context;
    protected ArrayList<Header> headers;
    protected boolean trustAllCerts = false;
    protected int timeout = 30000;
    /**
     * Null means the option is not applied and the connection keeps its own default.
     */
    protected Boolean doInput = null;
    protected Boolean doOutput = null;
    protected Boolean useCaches = null;
    protected String userAgent = null;
    protected int retries = 0;
    protected Boolean instanceFollowRedirects = null;
    protected Integer fixedLengthStreamingMode = null;
    protected byte[] body = null;
    protected File bodyFile = null;
    protected int responseCode = 0;
    protected String charset = null;
    protected String contentType;
    protected String contentEncoding;
    protected ArrayList<BasicNameValuePair> params;
    protected String responseMessage = null;
    protected int contentLength = 0;
    protected InputStream inputStream = null;
    protected OutputStream outputStream = null;
    
    public HttpRequest(Context context) {
        this.context = context;
        ++instanceCount;
        instanceId = instanceCount;
    }
    
    public final String getResponseMessage() {
        return responseMessage;
    }
    
    public final int getContentLength() {
        return contentLength;
    }
    
    public final InputStream getInputStream() {
        return inputStream;
    }
    
    public final void setTimeout(int timeout) {
        this.timeout  = timeout;
    }
    
    public final void setDoInput(boolean doInput) {
        this.doInput = new Boolean(doInput);
    }
    
    public final void setDoOutput(boolean doOutput) {
        this.doOutput = new Boolean(doOutput);
    }

    public final void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
    
    public final String getUserAgent() {
        // An explicit user agent wins. Otherwise one is built from the package name and
        // versionName, as Android_PrintService_<package>_<version>, or null is returned when there
        // is no context.
        if (userAgent != null) return userAgent;
        if (context == null) return null;
        
        return "Android_PrintService_" + context.getApplicationInfo().packageName + "_" + getAppVersion();
    }
    
    protected final String getAppVersion() {
        if (context == null) return null;
        // If the lookup throws, the empty string is returned instead.
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }
    
    public final void addHeader(String name, String value) {
        if (headers == null) headers = new ArrayList<Header>(); 
        Header header = new Header(name, value);
        // Duplicates are matched by name only and case-sensitively, so addHeader("Accept","a")
        // followed by addHeader("Accept","b") keeps only "a".
        if (!headers.contains(header)) headers.add(header);
    }
    
    protected void openRequest(String url, HttpMethod method) {
        
        log(this.getClass().getSimpleName() + " " + method.toString() + ": " + url);
    }
    
    public void readResponse() {
        log("get response");
    }
    
    public void close() {
        reset();
        log("connection has been closed");
    }
    
    /**
     * Clears the body and the response data. Headers, params, outputStream, timeout, user agent
     * and the doInput, doOutput and useCaches options are kept for the next request.
     */
    public void reset() {
        body = null;
        bodyFile = null;
        responseCode = 0;
        contentLength = 0;
        responseMessage = null;
        inputStream = null;
        contentEncoding = null;
        contentType = null;
        charset = null;
        fixedLengthStreamingMode = null;
        instanceFollowRedirects = null;
    }
    
    public final void get(String url) {
        openRequest(url, HttpMethod.GET);
    }
    
    public boolean isSuccessful() {
        // Zero is the value before a response is read and after reset, so a request that was never
        // sent also counts as successful.
        return responseCode == 200 || responseCode == 0;
     }
    
    public boolean isNotFound() {
        return responseCode == 404;
     }
    
    /**
     * The body is empty, so every log call in these classes produces no output.
     */
    protected final void log(String msg) {
    }

    public static byte[] readFile(File file) throws IOException {
        // Open file
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            // Get and check length
            long longlength = f.length();
            // A 3 GB length narrows to a negative int that differs from the long, so any file of 2
            // GB or more is refused before the array is allocated.
            int length = (int) longlength;
            if (length != longlength)
                throw new IOException("File size >= 2 GB");
            // Read file and return data
            byte[] data = new byte[length];
            // Throws if the file yields fewer bytes than its reported length; the finally block
            // closes the file either way.
            f.readFully(data);
            return data;
        } finally {
            f.close();
        }
    }
    
    public static final HttpRequest create(Context context) {
        HttpRequest request = null;
        // In this mode the class is loaded by name and built through its Context constructor; any
        // reflection failure is printed and null is returned.
        if (SecurityMode.isGoodDynamics()) {
            try {
                request = (HttpRequest) Class.forName("com.torrofen.printservice.e.d").getConstructor(Context.class).newInstance(context);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } else {
            // GINGERBREAD_MR1 is API level 10, so API 11 and up use HttpURLConnection and older
            // devices use SecureHttpClient.
            request = Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 ? new HttpUrlConnectionRequest(context) : new SecureHttpClient(context);
        }
        return request;
    }
}
