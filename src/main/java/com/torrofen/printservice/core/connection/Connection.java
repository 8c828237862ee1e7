/*
 * Base type for the printer connections: it stores a name, a uri and a protocol label that each
 * subclass sets, and each subclass supplies createTransport. The display name joins the label with
 * an IPv6 marker, and equality compares display names only.
 */
package com.torrofen.printservice.core.connection;

import com.torrofen.printservice.ConnectionSpec;
import com.torrofen.printservice.core.transport.TransportBase;

public abstract class Connection implements ConnectionSpec {
	
	public String name;
	public String uri;
	public String protocol;
	
	public Connection() {
	}
	
	public Connection(String name, String uri) {
		this.name = name;
		this.uri = uri;
	}
	
	@Override
	public String getDisplayName() {
		return protocol + (isIpv6() ? " (IPv6)" : "");
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public String getUri() {
		return uri;
	}
	
	/**
	 * True when "://[" appears, meaning a bracketed host follows the scheme; uri must not be null
	 * here.
	 */
	public boolean isIpv6() {
		return (uri.indexOf("://[") >= 0); 
	}
	
	public abstract TransportBase createTransport();

	/**
	 * Two RAW connections to different IPv4 hosts count as equal, since both display as "RAW".
	 */
	@Override
	public boolean equals(Object object) {
		return object != null && object instanceof Connection && ((Connection)object).getDisplayName().equals(getDisplayName());
	}

}
