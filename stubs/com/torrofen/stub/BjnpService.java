package com.torrofen.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Part of the stand-in printer: BJNP on one port number over UDP and TCP. Every packet has the
 * 16-byte header "BJNP", device type (0x01 printer command, 0x81 its answer), command code, error
 * code, sequence number, session id and payload length. Over UDP it answers job details (0x10)
 * with a new session id and close (0x11); over TCP it takes print data (0x21), answering each
 * packet with the count of bytes received, and stores the data of a connection as one job.
 */
class BjnpService extends TcpService {

	static final int JOB_DETAILS = 0x10;
	static final int CLOSE = 0x11;
	static final int PRINT_DATA = 0x21;

	private final DatagramSocket udp;
	private int sessions = 0;

	BjnpService(StandInPrinter printer, int port) throws IOException {
		this(printer, bind(port));
	}

	private BjnpService(StandInPrinter printer, Object[] sockets) {
		super(printer, (ServerSocket) sockets[0]);
		udp = (DatagramSocket) sockets[1];
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				serveUdp();
			}
		}, "BjnpUdp");
		thread.setDaemon(true);
		thread.start();
	}

	/** Binds TCP and UDP to the same port number; for port 0, tries free ports until both bind. */
	private static Object[] bind(int port) throws IOException {
		for (int tries = 0; ; tries++) {
			ServerSocket server = new ServerSocket(port, 16, StandInPrinter.loopback());
			try {
				return new Object[] { server, new DatagramSocket(new InetSocketAddress(StandInPrinter.loopback(), server.getLocalPort())) };
			} catch (BindException e) {
				server.close();
				if (port != 0 || tries > 20) {
					throw e;
				}
			}
		}
	}

	static byte[] header(int deviceType, int command, int error, int sequence, int session, int length) {
		return new byte[] { 'B', 'J', 'N', 'P', (byte) deviceType, (byte) command,
				(byte) (error >> 8), (byte) error, (byte) (sequence >> 8), (byte) sequence,
				(byte) (session >> 8), (byte) session,
				(byte) (length >> 24), (byte) (length >> 16), (byte) (length >> 8), (byte) length };
	}

	private void serveUdp() {
		byte[] buffer = new byte[4096];
		while (!udp.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				udp.receive(packet);
				if (packet.getLength() < 16 || buffer[0] != 'B' || buffer[1] != 'J' || buffer[2] != 'N' || buffer[3] != 'P') {
					continue;
				}
				int command = buffer[5] & 0xff;
				int sequence = ((buffer[8] & 0xff) << 8) | (buffer[9] & 0xff);
				int session = ((buffer[10] & 0xff) << 8) | (buffer[11] & 0xff);
				if (command == JOB_DETAILS) {
					synchronized (this) {
						session = ++sessions & 0xffff;
					}
				} else if (command != CLOSE) {
					continue;
				}
				byte[] answer = header((buffer[4] & 0xff) | 0x80, command, 0, sequence, session, 0);
				udp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
			} catch (IOException e) {
				// closed
			}
		}
	}

	@Override
	void handle(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		OutputStream out = socket.getOutputStream();
		ByteArrayOutputStream job = new ByteArrayOutputStream();
		byte[] head = new byte[16];
		try {
			while (true) {
				in.readFully(head);
				if (head[0] != 'B' || head[1] != 'J' || head[2] != 'N' || head[3] != 'P') {
					break;
				}
				int length = ((head[12] & 0xff) << 24) | ((head[13] & 0xff) << 16) | ((head[14] & 0xff) << 8) | (head[15] & 0xff);
				byte[] payload = new byte[length];
				in.readFully(payload);
				if ((head[5] & 0xff) != PRINT_DATA) {
					continue;
				}
				job.write(payload);
				int sequence = ((head[8] & 0xff) << 8) | (head[9] & 0xff);
				int session = ((head[10] & 0xff) << 8) | (head[11] & 0xff);
				out.write(header((head[4] & 0xff) | 0x80, PRINT_DATA, 0, sequence, session, 4));
				out.write(new byte[] { (byte) (length >> 24), (byte) (length >> 16), (byte) (length >> 8), (byte) length });
				out.flush();
			}
		} catch (EOFException e) {
			// the client closed the connection: the job is complete
		}
		if (job.size() > 0) {
			printer.storeJob("bjnp", job.toByteArray());
		}
	}

	@Override
	public void close() throws IOException {
		super.close();
		udp.close();
	}
}
