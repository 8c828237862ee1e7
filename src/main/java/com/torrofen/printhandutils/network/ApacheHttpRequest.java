/*
 * Runs a prepared request through an Apache HttpClient: openRequest records the URL and method,
 * then execute builds the request, applies the timeout, user agent, headers and body from the
 * shared HttpRequest fields, and sends it. It then copies the status, length, encoding, type and
 * response stream back into those fields for the getters. openRequest, for example through get,
 * must come before execute, because execute reads url and method.
 */
package com.torrofen.printhandutils.network;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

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

public abstract class ApacheHttpRequest extends HttpRequest {
    
    /**
     * Built anew by each execute call.
     */
    protected HttpRequestBase request;
    protected String url;
    protected HttpMethod method;
    
    public ApacheHttpRequest(Context context) {
        super(context);
    }
    
    @Override
    protected void openRequest(String url, HttpMethod method) {
        super.openRequest(url, method);
        this.url = url;
        this.method = method;
    }
    
    public void execute(HttpClient client) throws IOException {
        // The same timeout limits both connecting and waiting for socket data, and it is set on
        // the client's parameters rather than on this request.
        client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeout);
        client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, timeout);
        // Any method other than POST, including PUT and DELETE, is sent as GET.
        request = method.equals(HttpMethod.POST) ? new HttpPost(url) : new HttpGet(url);
        if (getUserAgent() != null) {
            request.setHeader("User-Agent", getUserAgent());
        }
        if (headers != null) {
            for (Header header : headers) {
                log("Header: " + header.name + " = " + header.value);
                request.setHeader(header.name, header.value);
            }
        }
        
        if (bodyFile != null && request instanceof HttpPost) body = readFile(bodyFile);
        
        // Form params are used only for POST and take precedence; otherwise outputStream, then
        // body, is sent. Those two branches cast to HttpPost, and outputStream must be a
        // ByteArrayOutputStream.
        if (params != null && request instanceof HttpPost) {
            ((HttpPost) request).setEntity(new UrlEncodedFormEntity(params));
            for (BasicNameValuePair param : params) {
                log(param.getName() + "=" + param.getValue());
            }
        } else if (outputStream != null) {
            log("Add outputstream");
            ((HttpPost) request).setEntity(new ByteArrayEntity(((ByteArrayOutputStream) outputStream).toByteArray()));
        } else if (body != null) {
            log("Add bytes");
            ((HttpPost) request).setEntity(new ByteArrayEntity(body));
        }
            
        
        
        if (request instanceof HttpPost && ((HttpPost) request).getEntity() != null) {
            log("Content-length: " + ((HttpPost) request).getEntity().getContentLength());
        }

        HttpResponse response = client.execute(request);
        
        StatusLine statusLine = response.getStatusLine();
        HttpEntity httpEntity = response.getEntity();
        responseCode = statusLine.getStatusCode();
        responseMessage = statusLine.getReasonPhrase();
        // HttpEntity reports -1 when the length is unknown, and the long is narrowed to int.
        contentLength = httpEntity != null ? (int) httpEntity.getContentLength() : 0;
        contentEncoding = httpEntity != null && httpEntity.getContentEncoding() != null ? httpEntity.getContentEncoding().getValue() : null;
        contentType = httpEntity != null && httpEntity.getContentType() != null ? httpEntity.getContentType().getValue() : null;
        log("Response from server " + responseCode + " " + responseMessage + "; contentEncoding: " + contentEncoding + ", contentType: " + contentType + ", contentLength: " + contentLength);
        // The stream is left open; the caller reads it through getInputStream.
        inputStream = httpEntity != null ? httpEntity.getContent() : null;
    }
}
