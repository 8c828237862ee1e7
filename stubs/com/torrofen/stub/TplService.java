package com.torrofen.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;

/**
 * Part of the stand-in printer: the TPL handshake as the engine's HandshakeSocket makes it. It
 * takes the hello, sends 16 bytes and a 16-byte challenge, takes the answer and the client's
 * name, acknowledges, opens the channel asked for (0x06 ch 0x06, answered with
 * 0x09 ch, an empty block, then 0x08 ch 0x01), then takes data frames: each burst is kept and
 * answered by echoing its frame header (bytes 0-1, two zero bytes, bytes 2-5). The frame header
 * and the cipher key are blank in the engine, so the answer is not checked and the frames are
 * stored as received. 0x05 ch closes the channel; the job is stored when the connection ends.
 */
class TplService extends TcpService {

	TplService(StandInPrinter printer, int port) throws IOException {
		super(printer, port);
	}

	@Override
	void handle(Socket socket) throws IOException {
		OutputStream out = socket.getOutputStream();
		if (readBurst(socket) == null) { // the hello
			return;
		}
		byte[] challenge = new byte[16];
		new SecureRandom().nextBytes(challenge);
		out.write(new byte[16]);
		out.write(challenge);
		out.flush();
		readBurst(socket); // the answer to the challenge and the client's name
		out.write(0);
		out.flush();
		byte[] open = readBurst(socket);
		if (open == null || open.length < 3 || open[0] != 0x06) {
			return;
		}
		int channel = open[1] & 0xff;
		out.write(new byte[] { 0x09, (byte) channel, 0, 0, 0, 0, 0, 0, 0x08, (byte) channel, 0x01 });
		out.flush();
		ByteArrayOutputStream job = new ByteArrayOutputStream();
		byte[] frame;
		while ((frame = readBurst(socket)) != null) {
			if (frame.length == 2 && frame[0] == 0x05 && (frame[1] & 0xff) == channel) {
				break;
			}
			job.write(frame);
			byte[] h = new byte[6];
			System.arraycopy(frame, 0, h, 0, Math.min(6, frame.length));
			out.write(new byte[] { h[0], h[1], 0, 0, h[2], h[3], h[4], h[5] });
			out.flush();
		}
		if (job.size() > 0) {
			printer.storeJob("tpl", job.toByteArray());
		}
	}

	/** Bytes that arrive together: waits for the first, then takes more until 200 ms pass quietly. */
	private static byte[] readBurst(Socket socket) throws IOException {
		ByteArrayOutputStream burst = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int r = socket.getInputStream().read(buffer);
		if (r == -1) {
			return null;
		}
		burst.write(buffer, 0, r);
		socket.setSoTimeout(200);
		try {
			while ((r = socket.getInputStream().read(buffer)) != -1) {
				burst.write(buffer, 0, r);
			}
		} catch (SocketTimeoutException e) {
			// quiet
		} finally {
			socket.setSoTimeout(0);
		}
		return burst.toByteArray();
	}
}
