/*
 * Describes a printer labelled "ptp" that is reached through TransportHttpJob. It keeps a port
 * name and an XML configuration element, and each createTransport call passes both along with name
 * and uri.
 */
package com.torrofen.printservice.core.connection;

import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.core.transport.TransportHttpJob;

import org.w3c.dom.Element;

public class PtpConnection extends Connection {
	
	private String portName;
	private Element configElement;
	
	public PtpConnection(String name, String uri, String portName, Element configElement) {
		super(name, uri);
		this.portName = portName;
		protocol = "ptp";
		this.configElement = configElement;
	}
	
	@Override
	public TransportBase createTransport() {
		return new TransportHttpJob(name, uri, portName, configElement);
	}

}
