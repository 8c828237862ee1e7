/*
 * Describes a printer labelled "StarMicronics"; createTransport returns a NullTransport built from
 * the stored name and uri.
 */
package com.torrofen.printservice.core.connection;

import com.torrofen.printservice.core.transport.NullTransport;
import com.torrofen.printservice.core.transport.TransportBase;

public class StarMicronicsConnection extends Connection {
	
	public StarMicronicsConnection(String name, String uri) {
		super(name, uri);
		protocol = "StarMicronics";
	}
	
	@Override
	public TransportBase createTransport() {
		return new NullTransport(name, uri);
	}

}
