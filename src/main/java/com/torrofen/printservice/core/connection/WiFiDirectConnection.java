/*
 * Describes a Wi-Fi Direct printer labelled "WiFiDirect". The no-argument constructor leaves name
 * and uri null, and createTransport returns a WifiDirectTransport.
 */
package com.torrofen.printservice.core.connection;

import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.core.transport.WifiDirectTransport;

public class WiFiDirectConnection extends Connection {	
	public WiFiDirectConnection (String name, String uri) {
		super(name, uri);
		this.protocol = "WiFiDirect";
	}
	
	public WiFiDirectConnection () {	
		this.protocol = "WiFiDirect";
	}
	
	@Override
	public TransportBase createTransport() {
		return new WifiDirectTransport(name, uri);
	}
}
