/*
 * Opens a StarIOPort connection to a printer once, reads its identity values into fields, and
 * releases the port. All the work happens synchronously in the constructor, so the getters only
 * report what that attempt or its retry recorded: the values and a connected flag, or the last
 * exception.
 */
package com.torrofen.printservice.discover;

import android.content.Context;

import com.starmicronics.stario.StarIOPort;

import java.util.Map;

public class ConnectionProbe {
	
	public enum ConnectionType {
		TCP,
		BT,
		USB
	}
	
	private String firmware;
	private String serialNumber;
	private String modelName;
	
	private boolean needsRetry = false;
	private boolean connected = false;
	
	private Exception error;
	
	private Context context;

	/**
	 * The address gets a BT:, TCP: or USB: prefix chosen by cType. A null cType makes the switch
	 * throw before any connection attempt.
	 */
	public ConnectionProbe(ConnectionType cType, String address, Context context) {
		
		this.context = context;
		
		switch (cType) {
		case BT:
			address = "BT:" + address;
			break;
		case TCP:
			address = "TCP:" + address;
			break;
		case USB:
			address = "USB:" + address;
			break;
		}
		
		// If the first open or any read fails, needsRetry allows one more attempt with "escpos;"
		// appended to the settings string. error holds the exception of the last failed attempt,
		// so it can be non-null even when connected is true after a successful retry.
		try {
			StarIOPort port = StarIOPort.getPort(address, "portable;", 10000, context);
			Map<String, String> model = port.e();
			firmware = port.f();
			serialNumber = port.g();
			modelName = model.get("ModelName");
			StarIOPort.releasePort(port);
			connected = true;
		} catch (Exception e) {
			error = e;
			e.printStackTrace();
			needsRetry = true;
		}
		
		if (needsRetry) {
			String emulation = "portable;";
			emulation += "escpos;";
			try {
				StarIOPort port = StarIOPort.getPort(address, emulation, 10000, context);
				Map<String, String> model = port.e();
				firmware = port.f();
				serialNumber = port.g();
				modelName = model.get("ModelName");
				StarIOPort.releasePort(port);
				connected = true;
			} catch (Exception e) {
				error = e;
				e.printStackTrace();
			}
		}
	}

	public String getFirmware() {
		return firmware;
	}

	public String getModelName() {
		return modelName;
	}

	public String getSerialNumber() {
		return serialNumber;
	}
	
	public boolean isConnected() {
		return connected;
	}
	
	public Exception getError() {
		return error;
	}

}
