/*
 * Sends a request with HttpURLConnection. openRequest opens or reuses the connection, applies the
 * shared HttpRequest options, writes any form or byte body and connects; readResponse then copies
 * the status, length, encoding, type and stream into the base fields. Call reset or close between
 * requests, because a connection left in the field is reused rather than reopened. Checked
 * exceptions from both steps reach the caller unwrapped through sneakyThrow, even though neither
 * method declares them.
 */
package com.torrofen.printhandutils.network;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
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

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.message.BasicNameValuePair;

public class HttpUrlConnectionRequest extends HttpRequest {

    private HttpURLConnection connection = null;
    
    public HttpUrlConnectionRequest(Context context) {
        super(context);
    }

    @Override
    protected void openRequest(String url, HttpMethod method) {
        super.openRequest(url, method);
        try {
            // The field is null only after construction, reset or close; otherwise the earlier
            // connection is configured again.
            if (connection == null) connection = (HttpURLConnection) new URL(url).openConnection();

            // The socket factory is replaced only for HTTPS connections and only when
            // trustAllCerts is set; plain HTTP skips this block.
            if (trustAllCerts && connection instanceof HttpsURLConnection) {

                try {
                    // server certificates are checked against the system trust store
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init((KeyStore) null);
                    // Takes the first trust manager from the default factory; a factory
                    // initialised with a null KeyStore uses the platform's installed certificates.
                    final X509TrustManager defaultTm = (X509TrustManager) tmf.getTrustManagers()[0];

                    TrustManager[] trustAllCerts = new TrustManager[] {
                            new X509TrustManager() { 
                                // Advertises no accepted issuers for client certificates.
                                @Override
                                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }

                                @Override
                                public void checkClientTrusted(X509Certificate[] certs, String authType)
                                        throws CertificateException {
                                    if (certs != null && Build.VERSION.SDK_INT <= 2) {
                                        throw new CertificateException("Not Trusted");
                                    }
                                }

                                @Override
                                public void checkServerTrusted(X509Certificate[] certs, String authType)
                                        throws CertificateException {
                                    defaultTm.checkServerTrusted(certs, authType);
                                }
                            }
                    };

                    SSLContext sc = SSLContext.getInstance("TLS"); 
                    // Null key managers mean no client certificate is offered; only the wrapping
                    // trust manager above is used.
                    sc.init(null, trustAllCerts, new SecureRandom());
                    ((HttpsURLConnection) connection).setSSLSocketFactory(sc.getSocketFactory());
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                } catch (KeyStoreException e) {
                    e.printStackTrace();
                } 


            }

            // One timeout value in milliseconds serves as both the connect limit and the read
            // limit.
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
                    connection.addRequestProperty(header.name, header.value);
                }
            }
            // Every property is set before any body is written, because getOutputStream commits
            // the request line and headers and later setters would fail.
            connection.setRequestMethod(method.name());
            if (getUserAgent() != null) {
                connection.setRequestProperty("User-Agent", getUserAgent());
            }
            if (instanceFollowRedirects != null) {
                log("instanceFollowRedirects: " + instanceFollowRedirects);
                connection.setInstanceFollowRedirects(instanceFollowRedirects);
            }
            if (fixedLengthStreamingMode != null) {
                log("fixedLengthStreamingMod: " + fixedLengthStreamingMode);
                connection.setFixedLengthStreamingMode(fixedLengthStreamingMode);
            }
            
            
            // A body file is loaded into memory only for POST; other methods ignore bodyFile.
            if (bodyFile != null && method.equals(HttpMethod.POST)) body = readFile(bodyFile);
            
            // Non-empty form params take precedence over body, and either branch turns on output
            // so that getOutputStream can be used.
            if (params != null && params.size() > 0) {
                for (BasicNameValuePair param : params) {
                    log(param.getName() + "=" + param.getValue());
                }
                connection.setDoOutput(true);
                writeForm();
                
            } else if (body != null) {
                
                    log("Write request bytes " + body.length);
                    connection.setDoOutput(true);
                    writeBytes(body);
            }
            
            // Writing a body has already connected implicitly, in which case this call has no
            // effect.
            connection.connect();
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
        
    }
    
    protected void writeBytes(byte[] body) throws IOException {
        connection.getOutputStream().write(body);
    }
    
    protected void writeForm() {
        try {
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Each name and value is URL-encoded as UTF-8 and the pairs are joined with &. For
            // example, [(a, "1 2"), (b, "x&y")] gives a=1+2&b=x%26y.
            StringBuilder sb = new StringBuilder();
            if (params != null) {
                boolean first = true;
                for (BasicNameValuePair entry : params) {
                    if (!first)
                        sb.append('&');
                    sb.append(URLEncoder.encode(entry.getName(), "UTF-8"));
                    sb.append('=');
                    sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                    first = false;
                }
            }

            // The encoded text is plain ASCII, so getBytes with the default charset yields exactly
            // those characters as bytes.
            writeBytes(sb.toString().getBytes());
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }
    
    @Override
    public void readResponse() {
        super.readResponse();
        // There is nothing to read when openRequest never created a connection.
        if (connection == null) return;
        
        try {
            responseCode = connection.getResponseCode();
            responseMessage = connection.getResponseMessage();
            contentLength = connection.getContentLength();
            contentEncoding = connection.getContentEncoding();
            contentType = connection.getContentType();
            // HttpURLConnection throws here for error statuses such as 404, after responseCode has
            // already been set.
            inputStream = connection.getInputStream();
        } catch (Exception e) {
            // Rethrown only when no status was obtained. With a status such as 404 the error is
            // dropped, inputStream keeps the value it had before the call, and isNotFound reports
            // the result.
            if (responseCode == 0) throw sneakyThrow(e);
        } finally {
            log("Response from server " + responseCode + " " + responseMessage + "; contentEncoding: " + contentEncoding + "; contentType: " + contentType + ";  contentLength: " + contentLength);
        }
    }

    @Override
    public void close() {
        if (connection != null) {
            // Disconnecting and clearing the field makes the next openRequest open a fresh
            // connection.
            connection.disconnect();
            connection = null;
        }
        super.close();
    }

    @Override
    public void reset() {
        // Unlike close, this drops the connection without disconnecting it.
        connection = null;
        super.reset();
    }
    
    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast to T is erased at runtime, so the original checked exception is thrown
        // unchanged. Callers write throw sneakyThrow(e) so that the compiler sees the path end
        // there.
        throw (T) t;
    }
    
}
