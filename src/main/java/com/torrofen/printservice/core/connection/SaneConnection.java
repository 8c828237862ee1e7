/*
 * Describes a connection labelled "SANE". It assigns name and uri itself after the no-argument
 * base constructor, and createTransport returns a TransportSANE.
 */
package com.torrofen.printservice.core.connection;

import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.core.transport.TransportSANE;

public class SaneConnection extends Connection {
	
	public SaneConnection(String name, String uri) {
		this.name = name;
		this.uri = uri;
		protocol = "SANE";
	}
	
	@Override
	public TransportBase createTransport() {
		return new TransportSANE(name, uri);
	}

}
