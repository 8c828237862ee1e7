/*
 * Describes a printer labelled "LPD"; createTransport returns a new TransportLpd built from the
 * stored name and uri.
 */
package com.torrofen.printservice.core.connection;

import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.core.transport.TransportLpd;

public class LpdConnection extends Connection {
	
	public LpdConnection(String name, String uri) {
		super(name, uri);
		protocol = "LPD";
	}
	
	@Override
	public TransportBase createTransport() {
		return new TransportLpd(name, uri);
	}

}
