/*
 * Describes a connection labelled "RAW"; createTransport returns a new SocketTransport built from
 * the stored name and uri.
 */
package com.torrofen.printservice.core.connection;

import com.torrofen.printservice.core.transport.SocketTransport;
import com.torrofen.printservice.core.transport.TransportBase;

public class RawConnection extends Connection {
	
	public RawConnection(String name, String uri) {
		super(name, uri);
		protocol = "RAW";
	}
	
	@Override
	public TransportBase createTransport() {
		return new SocketTransport(name, uri);
	}

}
