package com.torrofen.printservice.discover;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.torrofen.printservice.DiscoveryCallback;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.connection.Connection;
import com.torrofen.printservice.core.connection.IppConnection;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Set;
import java.util.Vector;

/**
 * Base of the datagram discoveries. Search threads each own a socket: one unbound, sending to the
 * local broadcast addresses, and one per target (an IPv6 interface address) for link-local
 * multicast. Every answer lands in pending for the discovery thread to handle.
 *
 * The "discovery_hosts" setting (comma-separated addresses) replaces the broadcast addresses and
 * drops the interface targets, so a run can be kept on loopback.
 */
public abstract class DiscoverBase extends DiscoverThread {

	public static final String HOSTS_SETTING = "discovery_hosts";

	protected final boolean[] stopFlag = new boolean[1];
	protected final Vector<SearchThread> searchThreads = new Vector<SearchThread>();
	protected final Vector<DatagramPacket> pending = new Vector<DatagramPacket>();
	protected final Vector<Printer> printers = new Vector<Printer>();
	protected DiscoveryCallback callback;
	protected Set<String> filterNames;
	protected WifiManager.WifiLock wifiLock;

	public DiscoverBase(Context context, int timeout, DiscoveryCallback callback, String name, Set<String> filterNames) {
		super(context, timeout, name, filterNames);
		this.callback = callback;
		this.filterNames = filterNames;
	}

	protected String[] getHostsSetting() {
		String hosts = PreferenceManager.getDefaultSharedPreferences(context).getString(HOSTS_SETTING, null);
		return hosts == null ? null : hosts.split("\\s*,\\s*");
	}

	/** The addresses the unbound search thread queries: each interface's broadcast address. */
	protected Vector<InetAddress> getLocalAddresses() throws IOException {
		Vector<InetAddress> result = new Vector<InetAddress>();
		String[] hosts = getHostsSetting();
		if (hosts != null) {
			for (String host : hosts) {
				result.add(InetAddress.getByName(host));
			}
			return result;
		}
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (!ni.isUp() || ni.isLoopback()) continue;
			for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
				if (ia.getBroadcast() != null && !result.contains(ia.getBroadcast())) {
					result.add(ia.getBroadcast());
				}
			}
		}
		return result;
	}

	/** One target per multicast-capable interface: its IPv6 link-local address. */
	protected Vector<DiscoveryTarget> loadTargets() throws SocketException {
		if (getHostsSetting() != null) {
			return null;
		}
		Vector<DiscoveryTarget> targets = new Vector<DiscoveryTarget>();
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (ni.isLoopback() || !ni.supportsMulticast()) continue;
			for (InetAddress address : Collections.list(ni.getInetAddresses())) {
				if (address instanceof Inet6Address && address.isLinkLocalAddress()) {
					DiscoveryTarget target = new DiscoveryTarget();
					target.address = address;
					target.enabled = ni.isUp();
					targets.add(target);
				}
			}
		}
		return targets;
	}

	protected Connection createIppConnection(String name, String url, String path, String printerName) {
		return new IppConnection(name, url + path, printerName);
	}

	/** "MFG MDL", without the maker twice; "" when neither is known. */
	protected String buildProductName(String mfg, String mdl) {
		if (mdl == null) return mfg == null ? "" : mfg.trim();
		if (mfg == null || mdl.toLowerCase().startsWith(mfg.toLowerCase())) return mdl.trim();
		return (mfg + " " + mdl).trim();
	}

	public static class DiscoveryTarget {
		public boolean enabled;
		public InetAddress address;
	}

	/** Sends queries from its own socket and queues every datagram it receives until closed. */
	public class SearchThread extends Thread {

		public final InetAddress address;
		private final DatagramSocket socket;

		public SearchThread(InetAddress address) throws IOException {
			this.address = address;
			if (address == null) {
				socket = new DatagramSocket();
				socket.setBroadcast(true);
			} else {
				MulticastSocket multicast = new MulticastSocket(new InetSocketAddress(address, 0));
				multicast.setNetworkInterface(NetworkInterface.getByInetAddress(address));
				socket = multicast;
			}
		}

		public void sendPacket(DatagramPacket packet) {
			try {
				socket.send(packet);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			try {
				while (!socket.isClosed()) {
					byte[] buf = new byte[2048];
					DatagramPacket packet = new DatagramPacket(buf, buf.length);
					socket.receive(packet);
					synchronized (pending) {
						pending.add(packet);
						pending.notifyAll();
					}
				}
			} catch (IOException e) {
				// closed by interrupt()
			} finally {
				socket.close();
				synchronized (pending) {
					pending.notifyAll();
				}
			}
		}

		@Override
		public void interrupt() {
			super.interrupt();
			socket.close();
		}
	}

}
