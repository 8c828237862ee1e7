/*
 * Describes a target labelled "PDF". It assigns name and uri itself after the no-argument base
 * constructor, and createTransport returns a TransportStub.
 */
package com.torrofen.printservice.core.connection;

import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.core.transport.TransportStub;

public class PdfConnection extends Connection {
	
	public PdfConnection(String name, String uri) {
		this.name = name;
		this.uri = uri;
		protocol = "PDF";
	}
	
	@Override
	public TransportBase createTransport() {
		return new TransportStub(name, uri);
	}

}
