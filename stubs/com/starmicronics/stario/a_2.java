package com.starmicronics.stario;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the StarIO device SDK's port under the obfuscated name its probe caller uses:
 * a(portName, settings, timeout, context) gets a port, a(port) releases it, e() gives the
 * printer's model map, f() and g() the port's name and settings, as its callers keep them. A raw
 * socket can't ask the printer for its model, so the map is empty.
 */
public class a_2 extends StarIOPort {

	private a_2(String portName, String portSettings, int timeout) throws StarIOPortException {
		super(portName, portSettings, timeout);
	}

	public static a_2 a(String portName, String portSettings, int timeout, Context context) throws StarIOPortException {
		return new a_2(portName, portSettings, timeout);
	}

	public static void a(a_2 port) throws StarIOPortException {
		releasePort(port);
	}

	public Map<String, String> e() {
		return new HashMap<String, String>();
	}

	public String f() {
		return getPortName();
	}

	public String g() {
		return getPortSettings();
	}
}
