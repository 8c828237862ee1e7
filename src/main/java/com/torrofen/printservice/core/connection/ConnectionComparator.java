/*
 * Orders connections by a numeric rank so that lower ranks come first: the connection kind adds 0
 * to 5, and an IPv6 uri adds 6.
 */
package com.torrofen.printservice.core.connection;

import java.util.Comparator;

public class ConnectionComparator implements Comparator {

	@Override
	public int compare(Object object1, Object object2) {
		return compareByPriority((Connection)object1, (Connection)object2);
	}
	
	/**
	 * Ranks lie between 0 and 11, so the difference cannot overflow. For example, IPv4 RAW (1)
	 * against IPv6 BJNP (6) gives -5, so RAW sorts first.
	 */
	public int compareByPriority(Connection a, Connection b) {
		return priority(a) - priority(b);
	}
	
	// Lower values sort first; IPv6 connections rank after all IPv4 ones
	private int priority(Connection connection) {
		int result = 0;
		if (connection.isIpv6()) result += 6;
		// Kinds not listed, such as USB or SMB, add nothing and so tie with BJNP.
		if (connection instanceof BjnpConnection) result += 0;
		else if (connection instanceof RawConnection) result += 1;
		else if (connection instanceof LpdConnection) result += 2;
		else if (connection instanceof IppConnection) result += 3;
		else if (connection instanceof WrptConnection) result += 4;
		else if (connection instanceof TplConnection) result += 5;
		return result;
	}

}
