package com.torrofen.stub;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Part of the stand-in printer (a device): answers Canon BJNP discovery on a UDP port of loopback.
 * Discover (0x01) is answered with the printer's hardware and IPv4 address, get-id (0x30) with its
 * IEEE 1284 device id after a two-byte length. Answers carry device type 0x81 and the request's
 * command and sequence number.
 */
public class BjnpDiscoveryResponder implements Closeable {

	private final DatagramSocket socket;
	private final String deviceId;

	public BjnpDiscoveryResponder(int port, String deviceId) throws IOException {
		this.deviceId = deviceId;
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				serve();
			}
		}, "BjnpDiscovery");
		thread.setDaemon(true);
		thread.start();
	}

	private void serve() {
		byte[] buf = new byte[2048];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				byte[] in = packet.getData();
				if (packet.getLength() < 16 || in[0] != 'B' || in[1] != 'J' || in[2] != 'N' || in[3] != 'P' || in[4] != 0x01) {
					continue;
				}
				byte[] payload;
				if (in[5] == 0x01) {
					byte[] ip = InetAddress.getLoopbackAddress().getAddress();
					payload = new byte[] { 0, 1, 8, 0, 6, 4, 0x02, 0, 0, 0, 0, 1, ip[0], ip[1], ip[2], ip[3] };
				} else if (in[5] == 0x30) {
					byte[] id = deviceId.getBytes(StandardCharsets.US_ASCII);
					payload = new byte[id.length + 2];
					payload[0] = (byte) (payload.length >> 8);
					payload[1] = (byte) payload.length;
					System.arraycopy(id, 0, payload, 2, id.length);
				} else {
					continue;
				}
				byte[] out = new byte[16 + payload.length];
				System.arraycopy(in, 0, out, 0, 12);
				out[4] = (byte) 0x81;
				out[6] = 0;
				out[7] = 0;
				out[14] = (byte) (payload.length >> 8);
				out[15] = (byte) payload.length;
				System.arraycopy(payload, 0, out, 16, payload.length);
				socket.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
			} catch (IOException e) {
				// closed
			}
		}
	}

	@Override
	public void close() {
		socket.close();
	}

}
