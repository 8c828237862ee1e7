package com.torrofen.printservice.protocol;

import com.torrofen.printservice.PrinterManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * BJNP print connection. Job details go to the printer over UDP and give a session; the job's
 * data then goes over TCP to the same port, each chunk as one packet that the printer
 * acknowledges; closing sends the session's close over UDP.
 */
public class BjnpConnection {

	/** Command ID of printer commands; replies carry it plus 128. */
	private static final byte PRINTER_COMMAND = 0x01;
	private static final byte JOB_DETAILS = 0x10;
	private static final byte CLOSE = 0x11;
	private static final byte PRINT_DATA = 0x21;

	private InetSocketAddress address;
	private Socket socket;
	private int session;
	private OutputStream outputStream;

	public BjnpConnection() {
	}

	/**
	 * Sends the job details and opens the data connection, each within timeout milliseconds.
	 * Fails when the printer does not answer or answers with an error code (busy).
	 */
	public void connect(InetSocketAddress addr, int timeout) throws IOException {
		BjnpPacket details = new BjnpPacket();
		details.commandId = PRINTER_COMMAND;
		details.commandType = JOB_DETAILS;
		details.payload = jobDetails();
		BjnpPacket response = PacketTransceiver.exchange(details, addr, timeout);
		if (response == null) {
			throw new IOException("BJNP printer does not answer");
		}
		if (response.errorCode != 0) {
			throw new IOException("BJNP printer busy, error " + response.errorCode);
		}
		address = addr;
		session = response.option;
		socket = new Socket();
		try {
			socket.connect(addr, timeout);
			socket.setSoTimeout(timeout);
			outputStream = new DataStream(socket.getOutputStream(), socket.getInputStream());
		} catch (IOException e) {
			try {
				close();
			} catch (IOException ignored) {
			}
			throw e;
		}
	}

	/**
	 * Tries to connect until the printer accepts the job or timeout milliseconds have passed;
	 * each try waits for the printer's answer as long as the BJNP check timeout allows.
	 */
	public void connectWithTimeout(InetSocketAddress addr, int timeout) throws IOException {
		long end = System.currentTimeMillis() + timeout;
		int check = PrinterManager.getAdvancedSettings().getInt("timeout_bjnp_check", 15000);
		while (true) {
			try {
				connect(addr, (int) Math.max(1, Math.min(check, end - System.currentTimeMillis())));
				return;
			} catch (IOException e) {
				if (System.currentTimeMillis() + 1000 >= end) {
					throw e;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					throw e;
				}
			}
		}
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public void close() throws IOException {
		if (socket != null) {
			socket.close();
			socket = null;
			BjnpPacket close = new BjnpPacket();
			close.commandId = PRINTER_COMMAND;
			close.commandType = CLOSE;
			close.option = session;
			PacketTransceiver.exchange(close, address, 1000);
		}
	}

	/**
	 * Payload of the job details: 8 reserved bytes, then host name (32 characters), user name
	 * (32) and job title (128), each UTF-16BE padded with zeros.
	 */
	private static byte[] jobDetails() {
		byte[] payload = new byte[8 + 64 + 64 + 256];
		putString(payload, 8, 32, "Android");
		putString(payload, 72, 32, "Android");
		putString(payload, 136, 128, "Printed from Android Phone");
		return payload;
	}

	private static void putString(byte[] payload, int offset, int chars, String s) {
		for (int i = 0; i < s.length() && i < chars - 1; i++) {
			payload[offset + 2 * i] = (byte) (s.charAt(i) >> 8);
			payload[offset + 2 * i + 1] = (byte) s.charAt(i);
		}
	}

	/**
	 * Sends each write as print data packets of at most 64 KB and waits for the printer's
	 * acknowledgement of each.
	 */
	private class DataStream extends OutputStream {

		private final OutputStream out;
		private final InputStream in;

		DataStream(OutputStream out, InputStream in) {
			this.out = out;
			this.in = in;
		}

		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			while (len > 0) {
				int chunk = Math.min(len, 65536);
				BjnpPacket data = new BjnpPacket();
				data.commandId = PRINTER_COMMAND;
				data.commandType = PRINT_DATA;
				data.sequenceNumber = PacketTransceiver.nextRequestId();
				data.option = session;
				data.payload = new byte[chunk];
				System.arraycopy(b, off, data.payload, 0, chunk);
				out.write(data.toBytes());
				out.flush();
				BjnpPacket ack = BjnpPacket.readFrom(in);
				if (ack == null || ack.errorCode != 0 || ack.commandType != PRINT_DATA) {
					throw new IOException("BJNP printer refused the data");
				}
				off += chunk;
				len -= chunk;
			}
		}
	}
}
