/*
 * Finds network printers over SNMP. A scan thread sends a name query to local addresses and a
 * multicast group. The main run loop takes the reply packets queued in pending and starts one
 * ProbeThread for each new sender. Each probe asks that device for its description, device-id and
 * port-monitor data and turns them into Printer objects reported through the callback. All threads
 * share the inherited stopFlag array, read under its lock before each network step, which destroy
 * sets before interrupting the workers.
 */
package com.torrofen.printservice.discover;

import com.torrofen.printservice.core.Printer;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.torrofen.printservice.DiscoveryCallback;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.core.connection.Connection;
import com.torrofen.printservice.core.connection.LpdConnection;
import com.torrofen.printservice.core.connection.RawConnection;
import com.torrofen.printservice.log.Account;
import com.torrofen.printservice.snmp.BerCodec;
import com.torrofen.printservice.snmp.SNMPBadValueException;
import com.torrofen.printservice.snmp.SnmpMessage;
import com.torrofen.printservice.snmp.SnmpNull;
import com.torrofen.printservice.snmp.SnmpOid;
import com.torrofen.printservice.snmp.SnmpPdu;
import com.torrofen.printservice.snmp.SnmpSequence;
import com.torrofen.printservice.snmp.SnmpVarBind;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

public class SnmpPrinterDiscovery extends DiscoverBase {

	private final int SNMP_PORT = 161;
	/**
	 * Number of sends snmpGet makes for one value before it gives up and returns null.
	 */
	private final int SNMP_RETRIES = 3;
	/**
	 * Receive timeout in milliseconds, set by ProbeThread on its socket; snmpGet counts a timeout
	 * as a lost reply, so one unanswered value costs up to three times this.
	 */
	private final int SNMP_TIMEOUT = 3000;

	/**
	 * One-element array so the same object is both the counter and the lock in nextRequestId.
	 */
	private int[] requestCounter = new int[1];
	/**
	 * Every probe started by run, kept so destroy can interrupt the ones still alive.
	 */
	private ArrayList<ProbeThread> probes = new ArrayList<ProbeThread>();
	/**
	 * Handed to createIppConnection for each IPP printer built by the probes.
	 */
	private String printerName;

	/**
	 * Sends three rounds of name queries one second apart, checking stopFlag before every send so
	 * destroy stops it within one packet; each query gets a fresh request id from the shared
	 * counter.
	 */
	private Thread scanThread = new Thread() {
		@Override
		public void run() {
			try {
				Vector<InetAddress> addrs = getLocalAddresses();
				// The IPv6 all-nodes link-local group; packets for search threads that have their
				// own address are built with this destination.
				InetAddress multicastAddr = InetAddress.getByName("FF02::1");
				for (int i = 0; i < 3; i++) {
					synchronized (stopFlag) {
						if (stopFlag[0]) return;
					}
					for (int j = 0; j < searchThreads.size(); j++) {
						synchronized (stopFlag) {
							if (stopFlag[0]) return;
						}
						SearchThread query = searchThreads.get(j);
						if (query.address != null) {
							DatagramPacket packet = buildQueryPacket(multicastAddr, nextRequestId(), "1.3.6.1.2.1.1.5.0");
							query.sendPacket(packet);
						} else {
							// The search thread without an address gets one query per local
							// address from getLocalAddresses.
							for (int k = 0; k < addrs.size(); k++) {
								synchronized (stopFlag) {
									if (stopFlag[0]) return;
								}
								DatagramPacket packet = buildQueryPacket(addrs.get(k), nextRequestId(), "1.3.6.1.2.1.1.5.0");
								query.sendPacket(packet);
							}
						}
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// An interrupt ends the rounds early but still leaves the thread normally.
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				PrinterManager.reportError(e);
			}
		}
	};

	public SnmpPrinterDiscovery(Context context, int timeout, String printerName, DiscoveryCallback callback, Set<String> filterNames) {
		super(context, timeout, callback, "snmp", filterNames);
		this.printerName = printerName;
	}

	@Override
	public void destroy() {
		synchronized (stopFlag) {
			stopFlag[0] = true;
		}
		for (int i = 0; i < probes.size(); i++) {
			ProbeThread thread = probes.get(i);
			if (thread.isAlive()) thread.interrupt();
		}
		for (int i = 0; i < searchThreads.size(); i++) {
			searchThreads.get(i).interrupt();
		}
		interrupt();
	}

	/**
	 * Ids start at 1, so they differ from the 0 that parseResponse takes as "accept any id". The
	 * lock keeps ids unique across the scan thread and all probes.
	 */
	private int nextRequestId() {
		synchronized (requestCounter) {
			requestCounter[0]++;
			return requestCounter[0];
		}
	}

	/**
	 * Builds a GetRequest for one OID with a null value, using version field 0 and community
	 * "public", and addresses it to port 161 of the given host.
	 */
	private DatagramPacket buildQueryPacket(InetAddress address, int requestId, String oid) throws SNMPBadValueException {
		SnmpSequence varBinds = new SnmpSequence();
		SnmpVarBind varBind = new SnmpVarBind(new SnmpOid(oid), new SnmpNull());
		varBinds.add(varBind);
		// GetRequest PDU
		SnmpPdu pdu = new SnmpPdu((byte) -96, requestId, 0, 0, varBinds);
		SnmpMessage message = new SnmpMessage(0, "public", pdu);
		byte[] buf = message.encode();
		return new DatagramPacket(buf, buf.length, address, SNMP_PORT);
	}

	/**
	 * Returns null when the reply carries another request id, so the caller can keep waiting.
	 * Otherwise it returns a one-element array holding the value, or holding null when the OID is
	 * absent or empty. The array tells "not my reply" apart from "my reply, no value".
	 */
	private String[] parseResponse(DatagramPacket packet, int requestId, String oid) throws SNMPBadValueException {
		byte[] data = packet.getData();
		SnmpMessage message = new SnmpMessage(BerCodec.decode(data, 0).content);
		SnmpPdu pdu = message.getPdu();
		if (requestId != 0 && pdu.getRequestId() != requestId) {
			return null;
		}
		SnmpSequence varBinds = pdu.getVarBinds();
		for (int i = 0; i < varBinds.size(); i++) {
			SnmpSequence varBind = (SnmpSequence) varBinds.get(i);
			String name = varBind.get(0).toString();
			String value = varBind.get(1).toString();
			// Values that print as "null" (any case) or as an empty string both count as missing.
			if (value != null && (value.equalsIgnoreCase("null") || value.length() == 0)) value = null;
			if (oid.equals(name)) return new String[] { value };
		}
		return new String[] { null };
	}

	/**
	 * Needs a socket with a receive timeout, or a lost reply would block forever. Each attempt
	 * sends a new id and then reads until a matching reply or a timeout; replies to earlier
	 * attempts are dropped by the id check. Returns null after all three attempts time out, or
	 * when stopping.
	 */
	private String snmpGet(DatagramSocket socket, InetAddress address, String oid) throws SNMPBadValueException, IOException {
		String result = null;
		for (int attempt = 0; attempt < SNMP_RETRIES; attempt++) {
			synchronized (stopFlag) {
				if (stopFlag[0]) return result;
			}
			int requestId = nextRequestId();
			// A socket closed by interrupt ends the attempts at once.
			if (socket.isClosed()) break;
			DatagramPacket queryPacket = buildQueryPacket(address, requestId, oid);
			socket.send(queryPacket);
			while (true) {
				synchronized (stopFlag) {
					if (stopFlag[0]) return result;
				}
				byte[] buf = new byte[2048];
				DatagramPacket receivePacket = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(receivePacket);
					String[] reply = parseResponse(receivePacket, requestId, oid);
					if (reply != null) {
						return reply[0];
					}
				} catch (SocketTimeoutException e) {
					break;
				} catch (IOException e) {
					synchronized (stopFlag) {
						if (!stopFlag[0]) {
							throw e;
						}
					}
				}
			}
		}
		return result;
	}

	@Override
	public void run() {
		super.run();

		callback.onDiscoverStart(getClass().getName());
		String errorMessage = null;
		synchronized (stopFlag) {
			try {
				WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				if (manager != null) {
					try {
						wifiLock = manager.createWifiLock("printservice");
						wifiLock.acquire();
					} catch (Exception e) {
						e.printStackTrace();
						PrinterManager.reportError(e);
					}
				}

				Vector<DiscoveryTarget> targets = loadTargets();
				// An empty target list ends discovery at once. A null list only skips the
				// per-target threads and still runs the address-less search thread.
				if (targets != null && targets.size() == 0) {
					if (wifiLock != null) {
						wifiLock.release();
						wifiLock = null;
					}
					callback.onDiscoverEnd(getClass().getName());
					return;
				}
				SearchThread searchThread = new SearchThread(null);
				searchThread.start();
				searchThreads.add(searchThread);
				if (targets != null) {
					for (int i = 0; i < targets.size(); i++) {
						DiscoveryTarget target = targets.get(i);
						if (target.enabled && target.address != null) {
							try {
								SearchThread thread = new SearchThread(target.address);
								thread.start();
								searchThreads.add(thread);
							} catch (Exception e) {
								e.printStackTrace();
								PrinterManager.reportError(e);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorMessage = e.getMessage();
				PrinterManager.reportError(e);
			}
		}
		// Any setup failure skips scanning but still releases the lock and reports the end.
		if (errorMessage == null) {
			scanThread.start();
			// Sender addresses already probed in this run, so repeated replies from one device
			// start just one probe.
			HashSet<InetAddress> found = new HashSet<InetAddress>();
			while (true) {
				synchronized (stopFlag) {
					if (stopFlag[0]) break;
				}
				Object[] list;
				// wait for responses while any search thread is still running
				while (true) {
					synchronized (pending) {
						if (pending.size() == 0) {
							int active = 0;
							for (int i = 0; i < searchThreads.size(); i++) {
								if (searchThreads.get(i).isAlive()) active++;
							}
							// Sleeps on pending only while every search thread is alive. If some
							// have finished, it yields and polls again. If none are alive and
							// nothing is queued, it falls through with an empty list, which ends
							// the outer loop.
							if (active == searchThreads.size()) {
								try {
									pending.wait();
								} catch (InterruptedException e) {
								}
							} else if (active > 0) {
								Thread.yield();
								continue;
							}
						}
						list = pending.toArray();
						pending.clear();
					}
					break;
				}
				if (list.length == 0) {
					break;
				}
				for (int i = 0; i < list.length; i++) {
					synchronized (stopFlag) {
						if (stopFlag[0]) break;
					}
					DatagramPacket packet = (DatagramPacket) list[i];
					InetAddress address = packet.getAddress();
					if (!found.contains(address)) {
						found.add(address);
						ProbeThread probe = new ProbeThread(packet);
						// Adding and starting under the flag lock means destroy either sees the
						// probe in the list or the probe is never started.
						synchronized (stopFlag) {
							if (stopFlag[0]) break;
							probes.add(probe);
							probe.start();
						}
					}
				}
			}
		}

		synchronized (stopFlag) {
			// Also makes a probe or the scan thread that is still running return at its next flag
			// check.
			stopFlag[0] = true;
		}

		if (wifiLock != null) {
			try {
				wifiLock.release();
				wifiLock = null;
			} catch (Exception e) {
				e.printStackTrace();
				PrinterManager.reportError(e);
			}
		}

		callback.onDiscoverEnd(getClass().getName());
	}

	/**
	 * Handles one responding device. It reads the host name from the first reply, gets device data
	 * on its own UDP socket, and reports one printer for each reachable port or port-monitor
	 * channel.
	 */
	class ProbeThread extends Thread {

		DatagramPacket packet;
		DatagramSocket socket;

		ProbeThread(DatagramPacket packet) {
			super();
			this.packet = packet;
		}

		@Override
		public void run() {
			try {
				InetAddress address = packet.getAddress();
				String domain = address.getHostAddress();
				// Any address that is not 4 bytes is treated as IPv6 and bracketed so it can sit
				// in the URLs below.
				if (address.getAddress().length != 4) domain = "[" + domain + "]";

				// Id 0 accepts the original reply whatever id it carried.
				String[] reply = parseResponse(packet, 0, "1.3.6.1.2.1.1.5.0");
				if (reply == null || reply[0] == null) return;
				synchronized (stopFlag) {
					if (stopFlag[0]) return;
				}
				String hostName = reply[0];

				// with a filter, only hosts matching one of its names are probed
				boolean found = false;
				if (filterNames != null) {
					for (String filterName : filterNames) {
						// Matches by prefix, since a filter entry carries a service suffix after
						// the host name.
						if (filterName.startsWith("snmp_" + hostName)) {
							found = true;
							break;
						}
					}
				} else {
					found = true;
				}

				if (!found) {
					return;
				}
				
				// A device already reported under an id starting with this host name is not probed
				// again.
				for (int i = 0; i < printers.size(); i++) {
					Printer printer = printers.get(i);
					for (String id : printer.ids) {
						if (id.startsWith(hostName)) return;
					}
				}

				// A wildcard address and an ephemeral port; the timeout set next is what lets
				// snmpGet give up.
				socket = new DatagramSocket(new InetSocketAddress((InetAddress) null, 0));
				socket.setSoTimeout(SNMP_TIMEOUT);
				String description = snmpGet(socket, address, "1.3.6.1.2.1.1.1.0");
				String deviceId = snmpGet(socket, address, "1.3.6.1.4.1.11.2.3.9.1.1.7.0");
				
				String mfg = null;
				String mdl = null;
				String cmd = null;
				String des = null;
				String urf = null;
				if (deviceId != null) {
					// Parses "KEY:value;" pairs, for example "MFG:Acme;MDL:X100;" gives mfg "Acme"
					// and mdl "X100". Keys are case-sensitive, and only the text up to a second
					// colon is kept.
					String[] props = deviceId.split(";");
					for (int i = 0; i < props.length; i++) {
						String[] kv = props[i].split(":");
						if (kv.length >= 2) {
							if ("MFG".equals(kv[0]) || "MFR".equals(kv[0]) || "MANUFACTURER".equals(kv[0])) {
								mfg = kv[1];
							} else if ("MDL".equals(kv[0]) || "MODEL".equals(kv[0])) {
								mdl = kv[1];
							} else if ("CMD".equals(kv[0]) || "COMMAND SET".equals(kv[0])) {
								cmd = kv[1];
							} else if ("DES".equals(kv[0]) || "DESCRIPTION".equals(kv[0])) {
								des = kv[1];
							} else if ("URF".equals(kv[0])) {
								urf = kv[1];
							}
						}
					}
				}
				
				String product = snmpGet(socket, address, "1.3.6.1.2.1.25.3.2.1.3.1");
				String shortName = hostName;
				int dotPos = hostName.indexOf(".");
				if (dotPos > 0) {
					shortName = hostName.substring(0, dotPos);
				}
				if (product == null) {
					product = description;
				} else if (description != null) {
					// keep the words both descriptions start with
					String[] productParts = product.split(" ");
					String[] descriptionParts = description.split(" ");
					int matchIndex = 0;
					while (matchIndex < productParts.length && matchIndex < descriptionParts.length && productParts[matchIndex].equals(descriptionParts[matchIndex])) {
						matchIndex++;
					}
					// A single shared word is not enough: "Acme Laser 100 v2" with "Acme Laser 100
					// Net" becomes "Acme Laser 100", but "Acme Laser" with "Acme Copier" keeps the
					// product.
					if (matchIndex > 1) {
						String common = "";
						for (int i = 0; i < matchIndex; i++) {
							common += " " + productParts[i];
						}
						product = common.trim();
					}
				}
				
				// Trims to the bare model name in order: text after "PID:", then cuts at ';', ',',
				// " rev.", " version" and " v ". For example "Acme X100, rev. 2" becomes "Acme
				// X100".
				if (product != null) {
					int index = product.indexOf("PID:");
					if (index >= 0) {
						product = product.substring(index + 4).trim();
					}
					index = product.indexOf(";");
					if (index >= 0) {
						product = product.substring(0, index).trim();
					}
					index = product.indexOf(",");
					if (index >= 0) {
						product = product.substring(0, index).trim();
					}
					index = product.toLowerCase().indexOf(" rev.");
					if (index >= 0) {
						product = product.substring(0, index).trim();
					}
					index = product.toLowerCase().indexOf(" version");
					if (index >= 0) {
						product = product.substring(0, index).trim();
					}
					index = product.toLowerCase().indexOf(" v ");
					if (index >= 0) {
						product = product.substring(0, index).trim();
					}
					
					// Replaces one vendor's 21-character company prefix with its short upper-case
					// brand, unless the rest already starts with it.
					if (product.startsWith("Eastman Kodak Company")) {
						product = product.substring(21).trim();
						if (!product.startsWith("KODAK")) {
							product = "KODAK " + product;
						}
					}
				}

				// A numeric string gives the number of port-monitor entries; null sends the probe
				// to the fixed-port fallback below.
				String answer = snmpGet(socket, address, "1.3.6.1.4.1.2699.1.2.1.1.2.0");
				
				if (answer == null) {
					// no port monitor entries: probe the well-known printing ports
					if (des != null && des.indexOf(" ") > 0) {
						product = des;
					}
					if (product != null) {
						// Drops a first word that the rest repeats, ignoring case: "Acme ACME
						// X100" becomes "ACME X100".
						int index = product.indexOf(" ");
						if (index >= 0 && product.substring(index + 1).toLowerCase().startsWith(product.substring(0, index).toLowerCase())) {
							product = product.substring(index).trim();
						}
					} else {
						product = "Network Printer";
					}
					
					String model = buildProductName(mfg, mdl);
					String title = product;
					// Generic network-interface names are replaced by the model built from mfg and
					// mdl, or by "Network Printer" when that is empty.
					if (title.toUpperCase().startsWith("HP ETHERNET MULTI-ENVIRONMENT") || title.toUpperCase().startsWith("ETHERNET MULTI_ENVIRONMENT")) {
						title = model.length() > 0 ? model : "Network Printer";
					}

					// Each of these ports that accepts a TCP connection within 5 seconds becomes
					// its own printer, with a service suffix on its name.
					int[] ports = new int[] { 515, 631, 9100 };
					for (int i = 0; i < ports.length; i++) {
						synchronized (stopFlag) {
							if (stopFlag[0]) break;
						}
						String name = "snmp_" + hostName;
						Connection connection = null;
						String url = null;
						if (ports[i] == 515) {
							url = "lpd://" + domain + ":515/lp";
							name = name + "._printer._tcp.local.";
							connection = new LpdConnection(name, url);
						}
						if (ports[i] == 631) {
							name = name + "._ipp._tcp.local.";
							url = "ipp://" + domain + ":631";
							connection = createIppConnection(name, url, "/ipp", printerName);
						}
						if (ports[i] == 9100) {
							url = "pdl://" + domain + ":9100";
							name = name + "._pdl-datastream._tcp.local.";
							connection = new RawConnection(name, url);
						}
						Socket socket = null;
						try {
							socket = new Socket();
							socket.connect(new InetSocketAddress(address, ports[i]), 5000);
							socket.close();
							socket = null;
						} catch (Exception e) {
							// A refused or timed-out connect clears url, so no printer is made for
							// that port.
							url = null;
						}
						if (url != null && connection != null) {
							Printer printer = new Printer(0);
							printer.addTransport(connection);
							printer.owner = new Account();
							printer.owner.name = shortName;
							printer.ids.add(name);
							printer.online = true;
							printer.title = title;
							printer.model = model;
							printer.description = domain;
							printer.capabilities = new Hashtable<String, String>();
							if (mfg != null) printer.capabilities.put("usb_MFG", mfg);
							if (mdl != null) printer.capabilities.put("usb_MDL", mdl);
							if (cmd != null) printer.capabilities.put("usb_CMD", cmd);
							if (urf != null) printer.capabilities.put("URF", urf);
							
							// Unlike the host check above, this needs the full service name to be
							// in the filter.
							if (filterNames == null || filterNames.contains(name)) {
								synchronized (printers) {
									printers.add(printer);
								}
								callback.onPrinterFound(printer);
							}
						}
					}
					return;
				}

				// A non-numeric count leaves 0, so the device reports nothing.
				int count = 0;
				try {
					count = Integer.parseInt(answer);
				} catch (NumberFormatException e) {
				}
				// Entries and channels are numbered from 1 in the OID suffix. product, mfg, mdl,
				// cmd, des and urf carry over from entry to entry unless replaced.
				for (int i = 0; i < count; i++) {
					synchronized (stopFlag) {
						if (stopFlag[0]) return;
					}
					String entryName = snmpGet(socket, address, "1.3.6.1.4.1.2699.1.2.1.2.1.1.2." + (i + 1));
					if (entryName != null) {
						// One vendor's 11-character entry name becomes both the title and the
						// owner name.
						if (entryName.startsWith("Canon") && entryName.length() == 11) {
							product = entryName;
							shortName = entryName;
						} else if (!entryName.startsWith(shortName) && !entryName.equalsIgnoreCase("TO BE DETERMINED")) {
							product = entryName;
						}
					}

					// Per-entry device data overrides the values parsed earlier from the
					// device-wide string.
					answer = snmpGet(socket, address, "1.3.6.1.4.1.2699.1.2.1.2.1.1.3." + (i + 1));
					if (answer != null) {
						String[] props = answer.split(";");
						for (int j = 0; j < props.length; j++) {
							String[] kv = props[j].split(":");
							if (kv.length >= 2) {
								if ("MFG".equals(kv[0]) || "MFR".equals(kv[0]) || "MANUFACTURER".equals(kv[0])) {
									mfg = kv[1];
								} else if ("MDL".equals(kv[0]) || "MODEL".equals(kv[0])) {
									mdl = kv[1];
								} else if ("CMD".equals(kv[0]) || "COMMAND SET".equals(kv[0])) {
									cmd = kv[1];
								} else if ("DES".equals(kv[0]) || "DESCRIPTION".equals(kv[0])) {
									des = kv[1];
								} else if ("URF".equals(kv[0])) {
									urf = kv[1];
								}
							}
						}
					}
					if (product == null) {
						product = des;
					}
					if (product != null) {
						int index = product.indexOf(" ");
						if (index >= 0 && product.substring(index + 1).toLowerCase().startsWith(product.substring(0, index).toLowerCase())) {
							product = product.substring(index).trim();
						}
					} else {
						product = "Network Printer";
					}
					String model = buildProductName(mfg, mdl);
					if (product.toUpperCase().startsWith("HP ETHERNET MULTI-ENVIRONMENT") || product.toUpperCase().startsWith("ETHERNET MULTI_ENVIRONMENT")) {
						product = model.length() > 0 ? model : "Network Printer";
					}

					answer = snmpGet(socket, address, "1.3.6.1.4.1.2699.1.2.1.2.1.1.4." + (i + 1));
					int channelCount = 0;
					if (answer != null) {
						try {
							channelCount = Integer.parseInt(answer);
						} catch (NumberFormatException e) {
						}
					}
					for (int j = 0; j < channelCount; j++) {
						synchronized (stopFlag) {
							if (stopFlag[0]) return;
						}
						// A channel whose value at this OID is "0" is skipped.
						if ("0".equals(snmpGet(socket, address, "1.3.6.1.4.1.2699.1.2.1.3.1.1.2." + (i + 1) + "." + (j + 1)))) {
							continue;
						}
						String uri = snmpGet(socket, address, "1.3.6.1.4.1.2699.1.2.1.3.1.1.4." + (i + 1) + "." + (j + 1));
						String channelType = snmpGet(socket, address, "1.3.6.1.4.1.2699.1.2.1.3.1.1.5." + (i + 1) + "." + (j + 1));
						String portValue = snmpGet(socket, address, "1.3.6.1.4.1.2699.1.2.1.3.1.1.6." + (i + 1) + "." + (j + 1));
						String protocol = null;
						String queue = null;
						int port = 0;
						if (uri != null) {
							int index = uri.indexOf("://");
							if (index >= 0) {
								protocol = uri.substring(0, index);
								uri = uri.substring(index + 3);
								index = uri.indexOf(":");
								if (index >= 0) {
									// "host:port/queue"
									String portPart = uri.substring(index + 1);
									index = portPart.indexOf("/");
									if (index >= 0) {
										queue = portPart.substring(index + 1);
										portPart = portPart.substring(0, index);
									}
									try {
										port = Integer.parseInt(portPart);
									} catch (NumberFormatException e) {
									}
								} else {
									// strip a leading host part to get the queue
									if (uri.equals(hostName) || uri.startsWith(hostName + "/")) {
										// Leaves the leading '/', which the queue step below
										// removes.
										uri = uri.substring(hostName.length());
									} else if (uri.equals(shortName) || uri.startsWith(shortName + "/")) {
										uri = uri.equals(shortName) ? "" : uri.substring(shortName.length() + 1);
									} else if (uri.equals(domain) || uri.startsWith(domain + "/")) {
										uri = uri.substring(domain.length());
									} else if (uri.indexOf(".") > 0) {
										index = uri.indexOf("/");
										String value = uri;
										if (index >= 0) {
											value = uri.substring(0, index);
										}
										try {
											InetAddress.getByName(value);
											if (index < 0) {
												uri = "";
											} else {
												uri = uri.substring(index + 1);
											}
										} catch (UnknownHostException e) {
										}
									}
									queue = uri.startsWith("/") ? uri.substring(1) : uri;
								}
							} else if (uri.indexOf(" ") < 0 && (uri.equals(uri.toLowerCase()) || uri.equals(uri.toUpperCase()))) {
								queue = uri;
							}
						}
						// The channel's own port value is used next, then the default port for the
						// scheme.
						if (port == 0) {
							try {
								port = Integer.parseInt(portValue);
							} catch (NumberFormatException e) {
							}
						}
						if (port == 0) {
							if ("socket".equals(protocol)) port = 9100;
							if ("lpr".equals(protocol)) port = 515;
							if ("ipp".equals(protocol)) port = 631;
						}

						// The entry name is added only when it differs from the host name, so each
						// entry gets a distinct id.
						String name = "snmp_" + hostName + (hostName.equals(entryName) ? "" : "_" + entryName);
						Connection connection = null;
						String url = null;
						// The channel type or port picks the transport; these checks run in order
						// on the same name and connection.
						if ("8".equals(channelType) || port == 515) {
							if (port == 0) port = 515;
							url = "lpd://" + domain + ":" + port;
							// A null queue gets "/lp", while an empty queue leaves the URL without
							// a path.
							if (queue != null) {
								if (queue.length() > 0) url += "/" + queue;
							} else {
								url += "/lp";
							}
							name = name + "._printer._tcp.local.";
							connection = new LpdConnection(name, url);
						}
						if ("11".equals(channelType) || port == 9100) {
							if (port == 0) port = 9100;
							url = "pdl://" + domain + ":" + port;
							name = name + "._pdl-datastream._tcp.local.";
							connection = new RawConnection(name, url);
						}
						// The queue becomes the IPP path, with "/ipp" when there is none.
						if ("44".equals(channelType) || port == 631) {
							if (port == 0) port = 631;
							url = "ipp://" + domain + ":" + port;
							String path = "/ipp";
							if (queue != null) path = "/" + queue;
							name = name + "._ipp._tcp.local.";
							connection = createIppConnection(name, url, path, printerName);
						}
						if (url != null && connection != null) {
							Printer printer = new Printer(0);
							printer.addTransport(connection);
							printer.owner = new Account();
							printer.owner.name = shortName;
							printer.ids.add(name);
							printer.online = true;
							printer.title = product;
							printer.model = model;
							printer.description = domain;
							printer.capabilities = new Hashtable<String, String>();
							if (mfg != null) printer.capabilities.put("usb_MFG", mfg);
							if (mdl != null) printer.capabilities.put("usb_MDL", mdl);
							if (cmd != null) printer.capabilities.put("usb_CMD", cmd);
							if (urf != null) printer.capabilities.put("URF", urf);

							if (filterNames == null || filterNames.contains(name)) {
								synchronized (printers) {
									printers.add(printer);
								}
								callback.onPrinterFound(printer);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				PrinterManager.reportError(e);
			} finally {
				// Closes the socket on every exit, including the early returns.
				if (socket != null) socket.close();
			}
		}

		@Override
		public void interrupt() {
			super.interrupt();
			if (socket != null) socket.close();
		}
	}
}
