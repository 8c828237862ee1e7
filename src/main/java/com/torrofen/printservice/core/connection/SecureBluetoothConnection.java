/*
 * A Bluetooth connection that keeps its parent's "Bluetooth" label but builds a TransportUsbBidi
 * in place of TransportUsb.
 */
package com.torrofen.printservice.core.connection;

import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.core.transport.TransportUsbBidi;

public class SecureBluetoothConnection extends BluetoothConnection {
	
	public SecureBluetoothConnection(String name, String uri) {
		super(name, uri);
	}
	
	@Override
	public TransportBase createTransport() {
		return new TransportUsbBidi(name, uri);
	}

}
