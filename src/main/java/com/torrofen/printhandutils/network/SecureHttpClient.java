/*
 * Builds an Apache HttpClient for the inherited request, runs it through execute, and shuts its
 * connection pool down on close. When the inherited trustAllCerts flag is set, HTTPS goes through
 * TrustingSocketFactory, whose TLS context checks server chains with the platform's default trust
 * manager under the strict hostname verifier; otherwise a stock DefaultHttpClient is used. close
 * only has a client to release after readResponse has built one.
 */
package com.torrofen.printhandutils.network;

import android.content.Context;
import android.os.Build;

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

public class SecureHttpClient extends ApacheHttpRequest {
	
    /**
     * Created anew on each readResponse call and null until then, which close checks before
     * shutting down.
     */
    private DefaultHttpClient httpClient;

    public SecureHttpClient(Context context) {
		super(context);
	}

	@Override
	public void readResponse() {
		// The parent's readResponse runs before the client is built; any exception from building
		// or executing is printed and not passed to the caller.
		super.readResponse();
		try {
			if (trustAllCerts) {
				KeyStore localTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				// Loading with a null stream and password gives an empty, initialized key store,
				// which only goes to the superclass constructor; sockets come from the overridden
				// createSocket methods.
				localTrustStore.load(null, null);
	
				TrustingSocketFactory sf = new TrustingSocketFactory(localTrustStore);
				sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
				
				BasicHttpParams params = new BasicHttpParams();
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params, "UTF-8");
				
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				schemeRegistry.register(new Scheme("https", sf, 443));
				
				ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
				
				httpClient = new DefaultHttpClient(ccm, params);
			} else {
				httpClient = new DefaultHttpClient();
			}
			execute(httpClient);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void close() {
		super.close();
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
		}
	}
	
    // Socket factory whose trust manager checks server certificates against the system trust store
    private class TrustingSocketFactory extends SSLSocketFactory {

        /**
         * Its checked NoSuchAlgorithmException is allowed because the only constructor declares
         * it.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public TrustingSocketFactory(KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            // Only the first trust manager is used, and the cast requires it to be an
            // X509TrustManager.
            final X509TrustManager defaultTm = (X509TrustManager) tmf.getTrustManagers()[0];

            TrustManager tm = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain,
                        String authType) throws CertificateException {
                    // Throws only when a chain is given and the platform API level is 2 or lower;
                    // on later levels this returns without checking the chain.
                    if (chain != null && (Build.VERSION. SDK_INT <= 2)) throw new CertificateException("Not Trusted");
                }

                public void checkServerTrusted(X509Certificate[] chain,
                        String authType) throws CertificateException {
                    defaultTm.checkServerTrusted(chain, authType);
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            };

            // No key managers means no client certificate is offered; a null random source selects
            // the default one.
            sslContext.init(null, new TrustManager[] { tm }, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port,
                boolean autoClose) throws IOException {
            return sslContext.getSocketFactory().createSocket(socket, host, port,
                    autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }
	
}
