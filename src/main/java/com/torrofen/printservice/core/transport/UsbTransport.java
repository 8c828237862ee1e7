/*
 * Transport for USB printers that holds one UsbSocket. The socket is built in the constructor and
 * again whenever openStream or getInput finds none. openStream returns the socket's output stream,
 * and getInput caches its input stream. close closes the stream, input and socket and nulls each,
 * so the next call opens a fresh socket.
 */
package com.torrofen.printservice.core.transport;

import android.content.Context;

import com.torrofen.printservice.PrinterManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class UsbTransport extends TransportBase {
	
	protected InputStream input;
	
	public UsbTransport(String name, String uri, Context context) {
		super(name, uri);
		// Must be set before reopen, because UsbSocket uses the context for device lookup, the
		// permission request and error strings.
		this.context = context;
		try {
			// On failure the error is reported and socket stays null, so the next openStream or
			// getInput tries again.
			reopen();
		} catch (Exception e) {
			PrinterManager.reportError(e);
			e.printStackTrace();
		}
	}
	
	Context context;

	private Socket socket = null;
	
	private void reopen() throws IOException, InterruptedException {
		if(socket != null && !socket.isClosed()) {
			try {
				socket.close();
			} catch (IOException e) {
				PrinterManager.reportError(e);
				e.printStackTrace();
			}
		}
		// Construction may block for the permission reply and may rewrite uri.
		socket = new UsbSocket(this);
	}

	@Override
	public OutputStream openStream(boolean testRun) {
		try {
			if(socket == null) reopen();
			stream = socket.getOutputStream();
			return stream;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	public InputStream getInput() throws IOException, InterruptedException {
		if(socket == null) reopen();
		if(input == null) input = socket.getInputStream();
		return input;
	}

	@Override
	public void open() {
	}

	@Override
	public String getError() {
		return null;
	}

	@Override
	public void close() {
		try {
			if(stream != null) {
				stream.close();
				stream = null;
			}
			if(input != null) {
				input.close();
				input = null;
			}
			if(socket != null) {
				socket.close();
				socket = null;
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// Never returns normally; the return type only lets callers write "throw sneakyThrow(t)".
		throw (T) t;
	}

}
