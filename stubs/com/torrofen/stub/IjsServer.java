package com.torrofen.stub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Stand-in for a driver pack's IJS server (Gutenprint's or HPLIP's, native executables that can't
 * be had). It speaks the engine's IJS exchange on stdin/stdout: the handshake, the protocol
 * version (3.30), an acknowledgement for each command and the exit command; the page data it is sent goes out on
 * stderr, where the engine reads the printer's data. A pack runs it from a one-line script:
 * exec java -cp <classes> com.torrofen.stub.IjsServer
 */
public class IjsServer {

	private static final int CMD_VERSION = 2;
	private static final int CMD_SEND_DATA = 0x0f;
	private static final int CMD_EXIT = 0x11;

	public static void main(String[] args) throws IOException {
		DataInputStream in = new DataInputStream(System.in);
		DataOutputStream out = new DataOutputStream(System.out);
		// "IJS\n", a marker byte, "v1\n"
		in.readFully(new byte[8]);
		out.writeBytes("IJS\n");
		out.write(0xab);
		out.writeBytes("v1\n");
		out.flush();
		try {
			while (true) {
				int command = in.readInt();
				byte[] payload = new byte[in.readInt() - 8];
				in.readFully(payload);
				if (command == CMD_EXIT) {
					return;
				} else if (command == CMD_VERSION) {
					out.writeInt(3);
					out.writeInt(12);
					out.writeInt(30);
				} else {
					if (command == CMD_SEND_DATA) {
						byte[] data = new byte[((payload[4] & 0xff) << 24) | ((payload[5] & 0xff) << 16) | ((payload[6] & 0xff) << 8) | (payload[7] & 0xff)];
						in.readFully(data);
						System.err.write(data);
						System.err.flush();
					}
					out.writeInt(0);
					out.writeInt(8);
				}
				out.flush();
			}
		} catch (EOFException e) {
			// the engine closed the job
		}
	}
}
