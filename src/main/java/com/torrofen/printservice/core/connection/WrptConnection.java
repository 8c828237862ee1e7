/*
 * Describes a printer labelled "WRPT"; createTransport returns a new WprtTransport built from the
 * stored name and uri.
 */
package com.torrofen.printservice.core.connection;

import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.core.transport.WprtTransport;

public class WrptConnection extends Connection {
	
	public WrptConnection(String name, String uri) {
		super(name, uri);
		protocol = "WRPT";
	}
	
	@Override
	public TransportBase createTransport() {
		return new WprtTransport(name, uri);
	}

}
