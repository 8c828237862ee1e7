package com.torrofen.stub;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in printer (a device): answers WS-Discovery Probes for print devices on a UDP
 * port of loopback with a ProbeMatch whose XAddrs is the printer's WSD print endpoint.
 */
public class WsdResponder implements Closeable {

	private final DatagramSocket socket;
	private final String endpoint;
	private final String uuid = UUID.randomUUID().toString();

	public WsdResponder(int port, String endpoint) throws IOException {
		this.endpoint = endpoint;
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				serve();
			}
		}, "WsdDiscovery");
		thread.setDaemon(true);
		thread.start();
	}

	private void serve() {
		byte[] buf = new byte[8192];
		Pattern messageId = Pattern.compile("MessageID>([^<]+)<");
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				String probe = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
				Matcher m = messageId.matcher(probe);
				if (probe.indexOf("Probe") < 0 || probe.indexOf("PrintDeviceType") < 0 || !m.find()) {
					continue;
				}
				String answer = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
						+ "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
						+ " xmlns:wsd=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\" xmlns:wprt=\"http://schemas.microsoft.com/windows/2006/08/wdp/print\">"
						+ "<soap:Header><wsa:To>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</wsa:To>"
						+ "<wsa:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches</wsa:Action>"
						+ "<wsa:MessageID>urn:uuid:" + UUID.randomUUID() + "</wsa:MessageID>"
						+ "<wsa:RelatesTo>" + m.group(1) + "</wsa:RelatesTo></soap:Header>"
						+ "<soap:Body><wsd:ProbeMatches><wsd:ProbeMatch>"
						+ "<wsa:EndpointReference><wsa:Address>urn:uuid:" + uuid + "</wsa:Address></wsa:EndpointReference>"
						+ "<wsd:Types>wprt:PrintDeviceType</wsd:Types><wsd:XAddrs>" + endpoint + "</wsd:XAddrs>"
						+ "<wsd:MetadataVersion>1</wsd:MetadataVersion></wsd:ProbeMatch></wsd:ProbeMatches></soap:Body></soap:Envelope>";
				byte[] out = answer.getBytes(StandardCharsets.UTF_8);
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
