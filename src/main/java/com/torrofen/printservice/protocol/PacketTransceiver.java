package com.torrofen.printservice.protocol;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

public class PacketTransceiver {

	private static int requestCounter = 0;
	
	/**
	 * Get next request ID. Request ID's are used as sequence numbers for Bjnp packets.
	 * @return next request ID.
	 */
	public static synchronized int nextRequestId() {
		// Wraps from 0xffff back to 1, so IDs fit the 16-bit sequence field and are never 0.
		requestCounter++;
		if (requestCounter > 0xffff) {
			requestCounter = 1;
		}
		return requestCounter;
	}
	
	/**
	 * Send the request over UDP and wait for the matching response.
	 * @return the response, or null if none arrived within the timeout.
	 */
	public static BjnpPacket exchange(BjnpPacket request, InetSocketAddress addr, int timeout)
			throws IOException {
		DatagramSocket ds = new DatagramSocket();
		try {
			ds.setSoTimeout(timeout);
			request.sequenceNumber = nextRequestId();
			byte[] buffer = request.toBytes();
			ds.send(new DatagramPacket(buffer, buffer.length, addr.getAddress(), addr.getPort()));
			buffer = new byte[4096];
			BjnpPacket response = null;
			long startTime = System.currentTimeMillis();
			// Packets that do not match are skipped. Each receive restarts the socket timeout, so the
			// total wait can exceed timeout.
			while (System.currentTimeMillis() - startTime < timeout) {
				try {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					packet.setLength(buffer.length);
					ds.receive(packet);
					response = BjnpPacket.fromBytes(packet.getData(), 0);
					if (response != null) {
						// A reply carries the request's command ID plus 128, for example 0x01 becomes
						// 0x81, and echoes its sequence number.
						if ((response.commandId & 0xff) == ((request.commandId & 0xff) + 128)
								&& response.sequenceNumber == request.sequenceNumber) {
							// this is response we are waiting for
							break;
						}
					}
				
				} catch (SocketTimeoutException e) {
					break;
				}
			}
			if (response == null) {
				return null;
			}
			// The loop can end on elapsed time with a non-matching packet still held, so the match is
			// checked again here.
			if ((response.commandId & 0xff) != ((request.commandId & 0xff) + 128)
					|| response.sequenceNumber != request.sequenceNumber) {
				// this is alien response
				return null;
			}
			return response;
		} finally {
			ds.close();
		}
	}

	
}
