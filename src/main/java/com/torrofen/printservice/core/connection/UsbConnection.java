/*
 * Describes a USB printer labelled "USB". It keeps the Android Context given at construction and
 * hands it, with name and uri, to each new UsbTransport.
 */
package com.torrofen.printservice.core.connection;

import android.content.Context;

import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.core.transport.UsbTransport;

public class UsbConnection extends Connection {

	private Context context;
	
	public UsbConnection(Context context, String name, String uri) {
		super(name, uri);
		protocol = "USB";
		this.context = context;
	}
	
	@Override
	public TransportBase createTransport() {
		return new UsbTransport(name, uri, context);
	}

}
