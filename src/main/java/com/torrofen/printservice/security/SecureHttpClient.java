/*
 * Builds an Apache DefaultHttpClient when the inherited logResponse step runs, hands it to
 * executeRequest, and shuts its connection manager down on disconnect. When the inherited
 * trustAllCertificates flag is set, the client gets a thread-safe connection manager with a custom
 * HTTPS socket factory. That factory's TLS context checks server chains against the platform's
 * default trust manager and verifies host names browser-style; otherwise a default client is used.
 * Any exception while building or executing is printed and swallowed.
 */
package com.torrofen.printservice.security;

import android.content.Context;

import com.torrofen.printservice.PrinterManager;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpVersion;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;

public class SecureHttpClient extends ApacheRequest {
	private DefaultHttpClient httpClient;

	public SecureHttpClient(Context context) {
		super(context);
	}

	@Override
	public void logResponse() {
		super.logResponse();
		try {		
			if (trustAllCertificates) {
				KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				// Loading with null initializes an empty key store, which must happen before the
				// factory receives it.
				trustStore.load(null, null);
				TrustingSocketFactory sf = new TrustingSocketFactory(trustStore);
				sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

				BasicHttpParams params = new BasicHttpParams();
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params, "UTF-8");

				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				// Plain HTTP uses port 80; HTTPS on 443 goes through the custom factory.
				registry.register(new Scheme("https", sf, 443));

				ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);

				httpClient = new DefaultHttpClient(ccm, params);
			} else {
				httpClient = new DefaultHttpClient();
			}

			executeRequest(httpClient);	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void disconnect() {
		super.disconnect();

		if (httpClient != null) {
			// httpClient stays null if logResponse never ran.
			httpClient.getConnectionManager().shutdown();
		}
	}

	private class TrustingSocketFactory extends SSLSocketFactory {

		/**
		 * Field initializers run after the super constructor returns but before the rest of this
		 * constructor, so the context exists when init is called below.
		 */
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public TrustingSocketFactory(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			// Initializing with a null KeyStore loads the platform's default trusted roots; the
			// first trust manager returned serves as the delegate.
			final X509TrustManager defaultTm = (X509TrustManager) tmf.getTrustManagers()[0];

			X509TrustManager tm = new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					// A client chain is rejected only when one is given and
					// PrinterManager.appContext is null.
					if(chain != null && PrinterManager.appContext == null) {
						throw new CertificateException("Not Trusted");
					}
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					defaultTm.checkServerTrusted(chain, authType);
				}

				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}
			};

			sslContext.init(null, new TrustManager[] { tm }, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
				throws IOException {
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
			// Host name checking runs explicitly after the existing socket is wrapped, and throws
			// if the certificate doesn't match the host.
			getHostnameVerifier().verify(host, sslSocket);
			return sslSocket;
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}
}
