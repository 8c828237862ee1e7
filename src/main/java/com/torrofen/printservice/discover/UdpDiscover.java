package com.torrofen.printservice.discover;

import android.content.Context;

import com.torrofen.printservice.DiscoveryCallback;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.connection.BjnpConnection;
import com.torrofen.printservice.core.connection.Connection;
import com.torrofen.printservice.core.connection.WrptConnection;
import com.torrofen.printservice.log.Account;
import com.torrofen.printservice.protocol.BjnpPacket;
import com.torrofen.printservice.protocol.PacketTransceiver;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds printers that answer datagram discoveries: Canon BJNP (UDP 8611: discover, then the
 * IEEE 1284 device id) and WS-Discovery (UDP 3702: a Probe for print devices, answered by a
 * ProbeMatch whose XAddrs is the printer's WSD print endpoint).
 */
public class UdpDiscover extends DiscoverBase {

	static final int BJNP_PORT = 8611;
	static final int WSD_PORT = 3702;
	static final int BJNP_DISCOVER = 0x01;
	static final int BJNP_GET_ID = 0x30;

	public UdpDiscover(Context context, int timeout, DiscoveryCallback callback, Set<String> filterNames) {
		super(context, timeout, callback, "udp", filterNames);
	}

	@Override
	public void destroy() {
		synchronized (stopFlag) {
			stopFlag[0] = true;
		}
		for (int i = 0; i < searchThreads.size(); i++) {
			searchThreads.get(i).interrupt();
		}
		super.destroy();
	}

	@Override
	public void run() {
		super.run();
		callback.onDiscoverStart(getClass().getName());
		try {
			synchronized (stopFlag) {
				Vector<DiscoveryTarget> targets = loadTargets();
				if (targets == null || targets.size() > 0) {
					SearchThread thread = new SearchThread(null);
					thread.start();
					searchThreads.add(thread);
					for (InetAddress address : getLocalAddresses()) {
						sendQueries(thread, address);
					}
				}
				if (targets != null) {
					for (DiscoveryTarget target : targets) {
						if (target.enabled && target.address != null) {
							SearchThread thread = new SearchThread(target.address);
							thread.start();
							searchThreads.add(thread);
							// BJNP asks all link-local nodes, WS-Discovery its own IPv6 group
							sendBjnp(thread, InetAddress.getByName("FF02::1"));
							sendWsd(thread, InetAddress.getByName("FF02::C"));
						}
					}
				}
			}
			Set<String> answered = new HashSet<String>();
			while (true) {
				Object[] list;
				synchronized (pending) {
					if (pending.isEmpty() && !stopFlag[0] && anySearchAlive()) {
						try {
							pending.wait();
						} catch (InterruptedException e) {
							break;
						}
					}
					list = pending.toArray();
					pending.clear();
				}
				if (list.length == 0 && (stopFlag[0] || !anySearchAlive())) break;
				for (Object o : list) {
					DatagramPacket packet = (DatagramPacket) o;
					String key = packet.getAddress().getHostAddress() + ":" + packet.getPort();
					if (stopFlag[0] || !answered.add(key)) continue;
					if (packet.getPort() == BJNP_PORT) {
						handleBjnp(packet);
					} else if (packet.getPort() == WSD_PORT) {
						handleWsd(packet);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			PrinterManager.reportError(e);
		}
		destroy();
		callback.onDiscoverEnd(getClass().getName());
	}

	private boolean anySearchAlive() {
		for (SearchThread thread : searchThreads) {
			if (thread.isAlive()) return true;
		}
		return false;
	}

	private void sendQueries(SearchThread thread, InetAddress address) {
		sendBjnp(thread, address);
		sendWsd(thread, address);
	}

	private void sendBjnp(SearchThread thread, InetAddress address) {
		BjnpPacket discover = new BjnpPacket();
		discover.commandId = 0x01;
		discover.commandType = BJNP_DISCOVER;
		discover.sequenceNumber = PacketTransceiver.nextRequestId();
		byte[] data = discover.toBytes();
		thread.sendPacket(new DatagramPacket(data, data.length, address, BJNP_PORT));
	}

	private void sendWsd(SearchThread thread, InetAddress address) {
		String probe = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
				+ " xmlns:wsd=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\" xmlns:wprt=\"http://schemas.microsoft.com/windows/2006/08/wdp/print\">"
				+ "<soap:Header><wsa:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</wsa:To>"
				+ "<wsa:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</wsa:Action>"
				+ "<wsa:MessageID>urn:uuid:" + UUID.randomUUID() + "</wsa:MessageID></soap:Header>"
				+ "<soap:Body><wsd:Probe><wsd:Types>wprt:PrintDeviceType</wsd:Types></wsd:Probe></soap:Body></soap:Envelope>";
		byte[] data = probe.getBytes(StandardCharsets.UTF_8);
		thread.sendPacket(new DatagramPacket(data, data.length, address, WSD_PORT));
	}

	private static String domainOf(InetAddress address) {
		String domain = address.getHostAddress();
		return address.getAddress().length != 4 ? "[" + domain + "]" : domain;
	}

	private void handleBjnp(DatagramPacket packet) throws Exception {
		BjnpPacket answer = BjnpPacket.fromBytes(packet.getData(), 0);
		if (answer == null || (answer.commandId & 0xff) != 0x81 || answer.commandType != BJNP_DISCOVER) return;
		InetAddress address = packet.getAddress();
		BjnpPacket request = new BjnpPacket();
		request.commandId = 0x01;
		request.commandType = BJNP_GET_ID;
		BjnpPacket idAnswer = PacketTransceiver.exchange(request, new InetSocketAddress(address, BJNP_PORT), 3000);
		String deviceId = null;
		if (idAnswer != null && idAnswer.payload != null && idAnswer.payload.length > 2) {
			// the id follows its two-byte length
			deviceId = new String(idAnswer.payload, 2, idAnswer.payload.length - 2, StandardCharsets.US_ASCII);
		}
		String domain = domainOf(address);
		String name = "bjnp_" + address.getHostAddress() + "._canon-bjnp1._tcp.local.";
		report(name, new BjnpConnection(name, "bjnp://" + domain + ":" + BJNP_PORT), deviceId, domain);
	}

	private void handleWsd(DatagramPacket packet) {
		String xml = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
		if (xml.indexOf("ProbeMatches") < 0) return;
		Matcher m = Pattern.compile("<[\\w-]*:?XAddrs>\\s*(http://\\S+?)[\\s<]").matcher(xml);
		if (!m.find()) return;
		String domain = domainOf(packet.getAddress());
		String name = "wprt_" + packet.getAddress().getHostAddress() + "._wprt._tcp.local.";
		report(name, new WrptConnection(name, "wprt://" + m.group(1).substring(7)), null, domain);
	}

	private void report(String name, Connection connection, String deviceId, String domain) {
		String mfg = null;
		String mdl = null;
		String cmd = null;
		if (deviceId != null) {
			for (String prop : deviceId.split(";")) {
				String[] kv = prop.split(":");
				if (kv.length < 2) continue;
				if ("MFG".equals(kv[0]) || "MANUFACTURER".equals(kv[0])) mfg = kv[1];
				else if ("MDL".equals(kv[0]) || "MODEL".equals(kv[0])) mdl = kv[1];
				else if ("CMD".equals(kv[0]) || "COMMAND SET".equals(kv[0])) cmd = kv[1];
			}
		}
		String model = buildProductName(mfg, mdl);
		Printer printer = new Printer(0);
		printer.addTransport(connection);
		printer.owner = new Account();
		printer.owner.name = domain;
		printer.ids.add(name);
		printer.online = true;
		printer.title = model.length() > 0 ? model : "Network Printer";
		printer.model = model;
		printer.description = domain;
		printer.capabilities = new Hashtable<String, String>();
		if (mfg != null) printer.capabilities.put("usb_MFG", mfg);
		if (mdl != null) printer.capabilities.put("usb_MDL", mdl);
		if (cmd != null) printer.capabilities.put("usb_CMD", cmd);
		if (filterNames == null || filterNames.contains(name)) {
			synchronized (printers) {
				printers.add(printer);
			}
			callback.onPrinterFound(printer);
		}
	}

}
