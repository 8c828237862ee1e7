/*
 * Describes a printer labelled "TPL"; createTransport wraps the stored name and uri in a new
 * WrappedSocketTransport.
 */
package com.torrofen.printservice.core.connection;

import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.core.transport.WrappedSocketTransport;

public class TplConnection extends Connection {
	
	public TplConnection(String name, String uri) {
		super(name, uri);
		protocol = "TPL";
	}
	
	@Override
	public TransportBase createTransport() {
		return new WrappedSocketTransport(name, uri);
	}

}
