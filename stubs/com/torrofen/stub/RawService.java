package com.torrofen.stub;

import java.io.IOException;
import java.net.Socket;

/**
 * Part of the stand-in printer: a raw (port 9100 style) socket; everything the client sends until
 * it shuts its output down is one job.
 */
class RawService extends TcpService {

	RawService(StandInPrinter printer, int port) throws IOException {
		super(printer, port);
	}

	@Override
	void handle(Socket socket) throws IOException {
		byte[] data = readAll(socket.getInputStream());
		if (data.length > 0) {
			printer.storeJob("raw", data);
		}
	}
}
