/*
 * Describes a printer labelled "SMB"; createTransport returns a new SmbTransport built from the
 * stored name and uri.
 */
package com.torrofen.printservice.core.connection;

import com.torrofen.printservice.core.transport.SmbTransport;
import com.torrofen.printservice.core.transport.TransportBase;

public class SmbConnection extends Connection {
	
	public SmbConnection(String name, String uri) {
		super(name, uri);
		protocol = "SMB";
	}
	
	@Override
	public TransportBase createTransport() {
		return new SmbTransport(name, uri);
	}

}
