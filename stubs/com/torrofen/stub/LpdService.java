package com.torrofen.stub;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Part of the stand-in printer: an LPD queue (RFC 1179, "receive a printer job" with its control
 * and data file subcommands). Each step is acknowledged with a zero byte; printer.lpdRefusal makes
 * it answer the receive-job command with that code instead. A data file announced with length 0
 * runs to the end of the connection, as the engine sends it.
 */
class LpdService extends TcpService {

	LpdService(StandInPrinter printer, int port) throws IOException {
		super(printer, port);
	}

	@Override
	void handle(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		OutputStream out = socket.getOutputStream();
		if (in.read() != 2) {
			return;
		}
		readLine(in); // queue name
		int refusal = printer.lpdRefusal;
		if (refusal != 0) {
			out.write(refusal);
			out.flush();
			return;
		}
		ack(out);
		int command;
		while ((command = in.read()) != -1) {
			String[] line = readLine(in).trim().split(" ", 2);
			int count = Integer.parseInt(line[0]);
			if (command == 1) { // abort job
				ack(out);
				return;
			}
			ack(out);
			if (command == 3 && count == 0) {
				printer.storeJob("lpd", readAll(in));
				ack(out);
				return;
			}
			byte[] file = new byte[count];
			in.readFully(file);
			in.read(); // the zero byte that ends a file
			if (command == 3) {
				printer.storeJob("lpd", file);
			}
			ack(out);
		}
	}

	private static void ack(OutputStream out) throws IOException {
		out.write(0);
		out.flush();
	}
}
