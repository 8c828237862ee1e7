/*
 * Sends print data over a BjnpConnection to the host and port in uri, after rewriting its bjnp
 * scheme to http so URL can parse it. openStream creates the connection, then either connects with
 * a fixed 15-second timeout (connectOnly) or calls open, which uses a configurable timeout. close
 * releases the stream and then the connection.
 */
package com.torrofen.printservice.core.transport;

import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.protocol.BjnpConnection;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

public class TransportBjnp extends TransportBase {

	BjnpConnection client = null; 
	
	public TransportBjnp(String name, String uri) {
		super(name, uri);
	}

	@Override
	public OutputStream openStream(boolean connectOnly) {
		try {
			client = new BjnpConnection();
			if (connectOnly) {
				// Rewriting the scheme "bjnp" to "http" lets URL parse the host and port.
				URL url = new URL(this.uri.replaceFirst("^bjnp", "http"));
				// The uri must carry an explicit port: URL.getPort gives -1 otherwise, which
				// InetSocketAddress rejects.
				client.connect(new InetSocketAddress(url.getHost(), url.getPort()), 15000);
			} else {
				open();
			}
			stream = client.getOutputStream();
			return stream;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	@Override
	public void open() {
		// Needs client to have been created by openStream first; the timeout comes from advanced
		// settings, 180000 ms when unset.
		try {
			URL url = new URL(this.uri.replaceFirst("^bjnp", "http"));
			client.connectWithTimeout(new InetSocketAddress(url.getHost(), url.getPort()), PrinterManager.getAdvancedSettings().getInt("timeout_bjnp_connect", 180000));
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	@Override
	public void close() {
		try {
			if (stream != null) {
				stream.close();
			}
			if (client != null) {
				client.close();
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	@Override
	public String getError() {
		return null;
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
