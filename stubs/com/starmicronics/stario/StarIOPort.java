package com.starmicronics.stario;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the StarIO device SDK's port (the SDK can't be had). Only "TCP:host[:port]" ports
 * are served: a raw socket to the printer (port 9100 unless given). The printer's status can't be
 * read over a raw socket, so a port reports offline only when its socket is closed. The SDK's
 * obfuscated member names are kept as the callers use them: c() begins a checked block, a(data,
 * offset, length) writes, a(timeout) sets the end-of-block timeout, d() ends the checked block;
 * e() is the firmware information (ModelName, FirmwareVersion), which a raw socket can't read
 * (blank), f() the port name and g() the port settings.
 */
public class StarIOPort {

	private final Socket socket;
	private final String portName;
	private final String portSettings;

	protected StarIOPort(String portName, String portSettings, int timeout) throws StarIOPortException {
		this.portName = portName;
		this.portSettings = portSettings;
		if (!portName.toUpperCase().startsWith("TCP:")) {
			throw new StarIOPortException("Unsupported port " + portName);
		}
		String address = portName.substring(4);
		int port = 9100;
		int colon = address.lastIndexOf(':');
		if (colon > 0) {
			port = Integer.parseInt(address.substring(colon + 1));
			address = address.substring(0, colon);
		}
		socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(address, port), timeout);
		} catch (IOException e) {
			throw new StarIOPortException("Failed to open port: " + e.getMessage());
		}
	}

	public static StarIOPort getPort(String portName, String portSettings, int timeout, Context context) throws StarIOPortException {
		return new StarIOPort(portName, portSettings, timeout);
	}

	public static void releasePort(StarIOPort port) throws StarIOPortException {
		try {
			port.socket.close();
		} catch (IOException e) {
			throw new StarIOPortException(e.getMessage());
		}
	}

	protected String getPortName() {
		return portName;
	}

	protected String getPortSettings() {
		return portSettings;
	}

	private StarPrinterStatus status() {
		StarPrinterStatus status = new StarPrinterStatus();
		status.offline = socket.isClosed() || !socket.isConnected();
		return status;
	}

	public StarPrinterStatus c() throws StarIOPortException {
		return status();
	}

	public void a(byte[] data, int offset, int length) throws StarIOPortException {
		try {
			socket.getOutputStream().write(data, offset, length);
			socket.getOutputStream().flush();
		} catch (IOException e) {
			throw new StarIOPortException(e.getMessage());
		}
	}

	public void a(int timeout) throws StarIOPortException {
		try {
			socket.setSoTimeout(timeout);
		} catch (IOException e) {
			throw new StarIOPortException(e.getMessage());
		}
	}

	public StarPrinterStatus d() throws StarIOPortException {
		return status();
	}

	public Map<String, String> e() throws StarIOPortException {
		Map<String, String> info = new HashMap<String, String>();
		info.put("ModelName", "");
		info.put("FirmwareVersion", "");
		return info;
	}

	public String f() throws StarIOPortException {
		return portName;
	}

	public String g() throws StarIOPortException {
		return portSettings;
	}
}
