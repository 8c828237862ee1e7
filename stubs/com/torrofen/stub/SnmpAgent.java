package com.torrofen.stub;

import com.torrofen.printservice.snmp.BerCodec;
import com.torrofen.printservice.snmp.SnmpInteger;
import com.torrofen.printservice.snmp.SnmpMessage;
import com.torrofen.printservice.snmp.SnmpNull;
import com.torrofen.printservice.snmp.SnmpObject;
import com.torrofen.printservice.snmp.SnmpOctetString;
import com.torrofen.printservice.snmp.SnmpOid;
import com.torrofen.printservice.snmp.SnmpPdu;
import com.torrofen.printservice.snmp.SnmpSequence;
import com.torrofen.printservice.snmp.SnmpVarBind;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the stand-in printer (a device): an SNMPv1 agent on loopback answering GetRequests for
 * the community "public" from the printer's description: system name and description, the HP
 * device-id and host-resources description, and the PWG port monitor MIB (1.3.6.1.4.1.2699.1.2)
 * with one printer whose ports are the stand-in printer's raw, LPD and IPP services. OIDs it does
 * not hold are answered with noSuchName.
 */
public class SnmpAgent implements Closeable {

	static final String PPM = "1.3.6.1.4.1.2699.1.2.1.";

	private final Map<String, SnmpObject> mib = new HashMap<String, SnmpObject>();
	private final DatagramSocket socket;

	/**
	 * @param ports protocol ("raw", "lpd", "ipp") to TCP port; empty leaves the port monitor MIB out
	 */
	public SnmpAgent(int port, String sysName, String deviceId, Map<String, Integer> ports) throws IOException {
		String host = InetAddress.getLoopbackAddress().getHostAddress();
		String model = field(deviceId, "MDL");
		mib.put("1.3.6.1.2.1.1.5.0", new SnmpOctetString(sysName));
		mib.put("1.3.6.1.2.1.1.1.0", new SnmpOctetString(field(deviceId, "MFG") + " " + model + " network printer"));
		mib.put("1.3.6.1.2.1.25.3.2.1.3.1", new SnmpOctetString(field(deviceId, "MFG") + " " + model));
		mib.put("1.3.6.1.4.1.11.2.3.9.1.1.7.0", new SnmpOctetString(deviceId));
		if (!ports.isEmpty()) {
			mib.put(PPM + "1.2.0", new SnmpInteger(1));
			mib.put(PPM + "2.1.1.2.1", new SnmpOctetString(model));
			mib.put(PPM + "2.1.1.3.1", new SnmpOctetString(deviceId));
			mib.put(PPM + "2.1.1.4.1", new SnmpInteger(ports.size()));
			int j = 1;
			for (Map.Entry<String, Integer> e : ports.entrySet()) {
				String uri;
				int type;
				if (e.getKey().equals("lpd")) {
					uri = "lpr://" + host + ":" + e.getValue() + "/queue";
					type = 8;
				} else if (e.getKey().equals("ipp")) {
					uri = "ipp://" + host + ":" + e.getValue() + "/ipp/print";
					type = 44;
				} else {
					uri = "socket://" + host + ":" + e.getValue();
					type = 11;
				}
				String index = "1." + j++;
				mib.put(PPM + "3.1.1.2." + index, new SnmpInteger(1));
				mib.put(PPM + "3.1.1.4." + index, new SnmpOctetString(uri));
				mib.put(PPM + "3.1.1.5." + index, new SnmpInteger(type));
				mib.put(PPM + "3.1.1.6." + index, new SnmpInteger(e.getValue()));
			}
		}
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				serve();
			}
		}, "SnmpAgent");
		thread.setDaemon(true);
		thread.start();
	}

	private static String field(String deviceId, String key) {
		for (String part : deviceId.split(";")) {
			String[] kv = part.split(":", 2);
			if (kv.length == 2 && kv[0].trim().equals(key)) return kv[1].trim();
		}
		return "";
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	private void serve() {
		byte[] buf = new byte[2048];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				byte[] answer = answer(packet);
				if (answer != null) {
					socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
				}
			} catch (IOException e) {
				// closed
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private byte[] answer(DatagramPacket packet) throws Exception {
		SnmpMessage request = new SnmpMessage(BerCodec.decode(packet.getData(), 0).content);
		SnmpPdu pdu = request.getPdu();
		if (!"public".equals(request.getCommunity()) || pdu.getType() != (byte) 0xa0) {
			return null;
		}
		SnmpSequence bindings = new SnmpSequence();
		int error = 0;
		int errorIndex = 0;
		SnmpSequence asked = pdu.getVarBinds();
		for (int i = 0; i < asked.size(); i++) {
			SnmpObject oid = ((SnmpSequence) asked.get(i)).get(0);
			SnmpObject value = mib.get(oid.toString());
			if (value == null) {
				value = new SnmpNull();
				if (error == 0) {
					error = 2; // noSuchName
					errorIndex = i + 1;
				}
			}
			bindings.add(new SnmpVarBind((SnmpOid) oid, value));
		}
		return new SnmpMessage(0, "public", new SnmpPdu((byte) 0xa2, pdu.getRequestId(), error, errorIndex, bindings)).encode();
	}

	@Override
	public void close() {
		socket.close();
	}

}
