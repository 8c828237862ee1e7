/*
 * Describes a Bluetooth printer labelled "Bluetooth" by both constructors; createTransport returns
 * a new TransportUsb carrying the stored name and uri.
 */
package com.torrofen.printservice.core.connection;

import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.core.transport.TransportUsb;

public class BluetoothConnection extends Connection {
	
	public BluetoothConnection(String name, String uri) {
		super(name, uri);
		protocol = "Bluetooth";
	}
	
	/**
	 * Leaves name and uri null, so uri must be set before isIpv6 or getDisplayName is called.
	 */
	public BluetoothConnection() {
		protocol = "Bluetooth";
	}

	@Override
	public TransportBase createTransport() {
		return new TransportUsb(name, uri);
	}

}
