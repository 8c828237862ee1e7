/*
 * Sends print data through a HandshakeSocket, which connects and completes its handshake when
 * constructed. The constructor connects once, and each openStream connects again after closing any
 * previous open socket, so every job starts on a fresh handshake. close closes the framed stream
 * first, which flushes pending data. It then closes the socket, which sends the channel close
 * message.
 */
package com.torrofen.printservice.core.transport;

import com.torrofen.printservice.PrinterManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class WrappedSocketTransport extends TransportBase {
	
	private Socket socket = null;

	public WrappedSocketTransport(String name, String uri) {
		super(name, uri);
		try {
			reconnect();
		} catch (Exception e) {
			PrinterManager.reportError(e);
			e.printStackTrace();
		}
	}
	
	private void reconnect() throws IOException {
		if(socket != null && !socket.isClosed()) {
			try {
				socket.close();
			} catch (IOException e) {
				PrinterManager.reportError(e);
				e.printStackTrace();
			}
		}
		socket = new HandshakeSocket(this);
	}

	@Override
	public OutputStream openStream(boolean testRun) {
		try {
			// This runs even right after the constructor connected; that socket is closed and
			// replaced.
			reconnect();
			stream = socket.getOutputStream();
			return stream;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public void open() {
	}

	@Override
	public void close() {
		try {
			if(stream != null) {
				stream.close();
			}
			if(socket != null) {
				socket.close();
				// Nulling socket stops a second close from sending the close message again.
				socket = null;
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public String getError() {
		return null;
	}

	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// Never returns normally; the return type only lets callers write "throw sneakyThrow(t)".
		throw (T) t;
	}

}
