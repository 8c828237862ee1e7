/*
 * Describes a printer reached over BJNP, labelled "BJNP"; createTransport builds a new
 * TransportBjnp from the stored name and uri.
 */
package com.torrofen.printservice.core.connection;

import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.core.transport.TransportBjnp;

public class BjnpConnection extends Connection {
	
	public BjnpConnection(String name, String uri) {
		super(name, uri);
		protocol = "BJNP";
	}
	
	@Override
	public TransportBase createTransport() {
		return new TransportBjnp(name, uri);
	}

}
