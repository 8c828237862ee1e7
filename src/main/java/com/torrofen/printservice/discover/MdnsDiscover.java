package com.torrofen.printservice.discover;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.torrofen.printservice.DiscoveryCallback;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.connection.BjnpConnection;
import com.torrofen.printservice.core.connection.Connection;
import com.torrofen.printservice.core.connection.LpdConnection;
import com.torrofen.printservice.core.connection.RawConnection;
import com.torrofen.printservice.log.Account;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Finds printers that announce themselves over mDNS/DNS-SD (IPP, LPD, raw socket, Canon BJNP),
 * with one resolver per interface address. The TXT record fills the capabilities; "rp" is the
 * queue path, "ty" the model.
 */
public class MdnsDiscover extends DiscoverBase {

	static final String[] SERVICE_TYPES = { "_ipp._tcp.local.", "_printer._tcp.local.", "_pdl-datastream._tcp.local.",
			"_canon-bjnp1._tcp.local." };

	private final String printerName;
	private final Vector<JmDNS> resolvers = new Vector<JmDNS>();

	private final ServiceListener listener = new ServiceListener() {
		@Override
		public void serviceAdded(ServiceEvent event) {
			event.getDNS().requestServiceInfo(event.getType(), event.getName(), 1000);
		}

		@Override
		public void serviceRemoved(ServiceEvent event) {
		}

		@Override
		public void serviceResolved(ServiceEvent event) {
			try {
				report(event.getInfo());
			} catch (Exception e) {
				e.printStackTrace();
				PrinterManager.reportError(e);
			}
		}
	};

	public MdnsDiscover(Context context, int timeout, String printerName, DiscoveryCallback callback, Set<String> filterNames) {
		super(context, timeout, callback, "mdns", filterNames);
		this.printerName = printerName;
	}

	@Override
	public void destroy() {
		synchronized (stopFlag) {
			stopFlag[0] = true;
			stopFlag.notifyAll();
		}
		super.destroy();
	}

	/** The addresses to resolve on: the discovery_hosts setting, else each interface's IPv4 address. */
	private Vector<InetAddress> interfaceAddresses() throws Exception {
		Vector<InetAddress> result = new Vector<InetAddress>();
		String[] hosts = getHostsSetting();
		if (hosts != null) {
			for (String host : hosts) {
				result.add(InetAddress.getByName(host));
			}
			return result;
		}
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (!ni.isUp() || ni.isLoopback() || !ni.supportsMulticast()) continue;
			for (Enumeration<InetAddress> e = ni.getInetAddresses(); e.hasMoreElements();) {
				InetAddress address = e.nextElement();
				if (address instanceof Inet4Address) result.add(address);
			}
		}
		return result;
	}

	@Override
	public void run() {
		super.run();
		callback.onDiscoverStart(getClass().getName());
		WifiManager.MulticastLock lock = null;
		try {
			// Wi-Fi drops multicast to the device unless it is held
			WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (manager != null) {
				lock = manager.createMulticastLock("printservice");
				lock.acquire();
			}
		} catch (Exception e) {
			e.printStackTrace();
			PrinterManager.reportError(e);
		}
		try {
			for (InetAddress address : interfaceAddresses()) {
				synchronized (stopFlag) {
					if (stopFlag[0]) break;
				}
				JmDNS jmdns = JmDNS.create(address, "printservice");
				resolvers.add(jmdns);
				for (String type : SERVICE_TYPES) {
					jmdns.addServiceListener(type, listener);
				}
			}
			synchronized (stopFlag) {
				while (!stopFlag[0]) {
					stopFlag.wait();
				}
			}
		} catch (InterruptedException e) {
		} catch (Exception e) {
			e.printStackTrace();
			PrinterManager.reportError(e);
		}
		for (JmDNS jmdns : resolvers) {
			try {
				jmdns.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (lock != null && lock.isHeld()) {
			lock.release();
		}
		callback.onDiscoverEnd(getClass().getName());
	}

	private void report(ServiceInfo info) {
		// a first resolution may still lack the TXT record, which printers always fill
		if (!info.hasData() || !info.getPropertyNames().hasMoreElements()) return;
		InetAddress[] addresses = info.getInet4Addresses();
		if (addresses.length == 0) addresses = info.getInetAddresses();
		if (addresses.length == 0) return;
		synchronized (stopFlag) {
			if (stopFlag[0]) return;
		}
		String type = info.getType();
		String name = "bonjour_" + info.getName() + "." + type;
		synchronized (printers) {
			for (Printer printer : printers) {
				if (printer.ids.contains(name)) return;
			}
		}
		String domain = addresses[0].getHostAddress();
		if (addresses[0].getAddress().length != 4) domain = "[" + domain + "]";
		String base = "://" + domain + ":" + info.getPort();
		String rp = info.getPropertyString("rp");
		Connection connection;
		if (type.startsWith("_ipp.")) {
			connection = createIppConnection(name, "ipp" + base, rp == null ? "/ipp" : "/" + rp, printerName);
		} else if (type.startsWith("_printer.")) {
			connection = new LpdConnection(name, "lpd" + base + "/" + (rp == null || rp.length() == 0 ? "lp" : rp));
		} else if (type.startsWith("_pdl-datastream.")) {
			connection = new RawConnection(name, "pdl" + base);
		} else {
			connection = new BjnpConnection(name, "bjnp" + base);
		}

		Printer printer = new Printer(0);
		printer.addTransport(connection);
		printer.owner = new Account();
		printer.owner.name = info.getServer();
		printer.ids.add(name);
		printer.online = true;
		printer.capabilities = new Hashtable<String, String>();
		for (Enumeration<String> keys = info.getPropertyNames(); keys.hasMoreElements();) {
			String key = keys.nextElement();
			String value = info.getPropertyString(key);
			if (value != null) printer.capabilities.put(key, value);
		}
		String ty = info.getPropertyString("ty");
		String model = buildProductName(info.getPropertyString("usb_MFG"), info.getPropertyString("usb_MDL"));
		printer.model = model.length() > 0 ? model : ty != null ? ty : info.getName();
		printer.title = info.getName();
		printer.description = domain;
		if (filterNames == null || filterNames.contains(name)) {
			synchronized (printers) {
				for (Printer known : printers) {
					if (known.ids.contains(name)) return;
				}
				printers.add(printer);
			}
			callback.onPrinterFound(printer);
		}
	}

}
