package com.torrofen.printservice.discover;

import android.content.Context;

import com.torrofen.printservice.DiscoveryCallback;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Set;
import java.util.Vector;

/**
 * The SNMP scan: asks each host address of the local IPv4 networks (up to 254 per network) in
 * turn, for networks that drop broadcasts; the answers are probed as SnmpPrinterDiscovery does.
 */
public class SnmpDiscover extends SnmpPrinterDiscovery {

	public SnmpDiscover(Context context, int timeout, DiscoveryCallback callback, Set<String> filterNames) {
		super(context, timeout, "PH4Android", callback, filterNames);
	}

	@Override
	protected Vector<InetAddress> getLocalAddresses() throws IOException {
		if (getHostsSetting() != null) {
			return super.getLocalAddresses();
		}
		Vector<InetAddress> result = new Vector<InetAddress>();
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (!ni.isUp() || ni.isLoopback()) continue;
			for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
				if (!(ia.getAddress() instanceof Inet4Address)) continue;
				byte[] own = ia.getAddress().getAddress();
				int bits = Math.max(ia.getNetworkPrefixLength(), 24);
				int base = ((own[0] & 0xff) << 24 | (own[1] & 0xff) << 16 | (own[2] & 0xff) << 8 | (own[3] & 0xff)) & (-1 << (32 - bits));
				for (int host = 1; host < (1 << (32 - bits)) - 1; host++) {
					int ip = base | host;
					InetAddress address = InetAddress.getByAddress(new byte[] { (byte) (ip >> 24), (byte) (ip >> 16), (byte) (ip >> 8), (byte) ip });
					if (!address.equals(ia.getAddress())) result.add(address);
				}
			}
		}
		return result;
	}

	@Override
	protected Vector<DiscoveryTarget> loadTargets() {
		return null;
	}

}
