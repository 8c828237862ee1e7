/*
 * Describes a printer labelled "IPP". Besides name and uri it keeps a queue name, which
 * createTransport passes to each new TransportIpp.
 */
package com.torrofen.printservice.core.connection;

import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.core.transport.TransportIpp;

public class IppConnection extends Connection {
	
	private String queueName;
	
	public IppConnection(String name, String uri, String queueName) {
		super(name, uri);
		protocol = "IPP";
		this.queueName = queueName;
	}
	
	@Override
	public TransportBase createTransport() {
		return new TransportIpp(name, uri, queueName);
	}

}
