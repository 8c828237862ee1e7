package com.torrofen.stub;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Part of the stand-in printer: a loopback TCP listener that hands each connection to handle()
 * on its own thread.
 */
abstract class TcpService implements Closeable, Runnable {

	protected final StandInPrinter printer;
	protected final ServerSocket server;

	TcpService(StandInPrinter printer, int port) throws IOException {
		this(printer, new ServerSocket(port, 16, StandInPrinter.loopback()));
	}

	TcpService(StandInPrinter printer, ServerSocket server) {
		this.printer = printer;
		this.server = server;
		Thread thread = new Thread(this, getClass().getSimpleName());
		thread.setDaemon(true);
		thread.start();
	}

	int getPort() {
		return server.getLocalPort();
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket socket = server.accept();
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							handle(socket);
						} catch (IOException e) {
							// the client went away; nothing is stored
						} finally {
							try {
								socket.close();
							} catch (IOException e) {
							}
						}
					}
				});
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	abstract void handle(Socket socket) throws IOException;

	/** Reads the stream to its end. */
	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int r;
		while ((r = in.read(buffer)) != -1) {
			data.write(buffer, 0, r);
		}
		return data.toByteArray();
	}

	/** Reads one line ended by LF, without the LF. */
	static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != '\n') {
			if (c == -1) {
				throw new IOException("end of stream in a line");
			}
			line.append((char) c);
		}
		return line.toString();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
