/*
 * Sends raw print data over a plain TCP socket. openStream creates a new socket, connects it
 * through open and wraps its output in a BufferedOutputStream, so open needs the socket field set
 * first. After the data is written, getError half-closes the output and reads the printer's reply
 * for up to a second. A reply whose first byte is nonzero is treated as an error. close closes the
 * buffered stream, then the socket.
 */
package com.torrofen.printservice.core.transport;

import com.torrofen.printservice.PrinterManager;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;

public class SocketTransport extends TransportBase {
	
	private Socket socket = null;

	public SocketTransport(String name, String uri) {
		super(name, uri);
	}
	
	@Override
	public OutputStream openStream(boolean testRun) { 
		try {
			socket = new Socket();
			open();
			stream = new BufferedOutputStream(socket.getOutputStream());
			return stream;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	@Override
	public void open() {
		URL u = null;
		try {
			u = new URL(uri.replaceFirst("^pdl", "http"));
			socket.connect(new InetSocketAddress(u.getHost(), u.getPort()), PrinterManager.getAdvancedSettings().getInt("timeout_raw", 15000));
			socket.setSoTimeout(PrinterManager.getAdvancedSettings().getInt("timeout_raw", 15000));
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public String getError() {
		try {
			if(socket != null) {
				socket.setSoTimeout(1000);
				InputStream in = socket.getInputStream();
				// Half-closing signals the end of the job to the printer; no more data can be
				// written on this socket afterwards.
				socket.shutdownOutput();
				byte[] buffer = new byte[4096];
				int count = 0;
				String reply = "";
				try {
					// Reads until end of stream or the one-second timeout, appending each chunk as
					// text in the default charset.
					while ((count = in.read(buffer)) != -1) {
						reply += new String(buffer, 0, count);
					}
				} catch (SocketTimeoutException e) {}
				// A first byte of 0 or an empty reply means success and yields null. A one-byte
				// reply of 5 gives "Error: Result code 5"; longer replies are returned as text.
				if((reply.length() > 0) && (reply.getBytes()[0] != 0)) 
					return "Error: " + ((reply.length() == 1) ? "Result code " + reply.getBytes()[0] : reply);
			}
			return null;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public void close() {
		try {
			if(stream != null) {
				stream.close();
			}
			if(socket != null) {
				socket.close();
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

}
