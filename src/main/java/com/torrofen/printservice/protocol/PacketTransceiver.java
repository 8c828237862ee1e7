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
			byte[] b0 = request.toBytes();
			ds.send(new DatagramPacket(b0, b0.length, addr.getAddress(), addr.getPort()));
			b0 = new byte[4096];
			BjnpPacket response = null;
			long startTime = System.currentTimeMillis();
			// Packets that do not match are skipped. Each receive restarts the socket timeout, so the
			// total wait can exceed timeout.
			while (System.currentTimeMillis() - startTime < timeout) {
				try {
					DatagramPacket dp2 = new DatagramPacket(b0, b0.length);
					dp2.setLength(b0.length);
					ds.receive(dp2);
					response = BjnpPacket.fromBytes(dp2.getData(), 0);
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
