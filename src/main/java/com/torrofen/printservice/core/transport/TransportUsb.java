/*
 * Prints over a Bluetooth socket found by the device address in uri. openStream calls open, which
 * connects insecurely when the transport name contains printstik and normally otherwise, reporting
 * and rethrowing any connection failure, then buffers the session's output stream. close waits
 * five seconds and then closes the stream and the session.
 */
package com.torrofen.printservice.core.transport;

import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.bluetooth.BluetoothAdapterWrapper;
import com.torrofen.printservice.bluetooth.BluetoothDeviceInfo;
import com.torrofen.printservice.bluetooth.BluetoothSocketWrapper;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

public class TransportUsb extends TransportBase {

	/**
	 * Protected so TransportUsbBidi can read from the same session.
	 */
	protected BluetoothSocketWrapper session = null;

	public TransportUsb(String name, String uri) {
		super(name, uri);
	}

	@Override
	public OutputStream openStream(boolean connectOnly) {
		
		try {
			open();
		} catch (Exception e) {
			throw e;
		}
		// Writes reach the socket in 1024-byte chunks. Closing this stream in close pushes out
		// the rest before the session closes.
		stream = new BufferedOutputStream(session.getOutputStream(), 1024);
		return stream;
	}

	@Override
	public void open() {
		BluetoothAdapterWrapper manager;
		
		try {
			manager = BluetoothAdapterWrapper.create();
			BluetoothDeviceInfo device = manager.getDeviceByAddress(uri);
			if (name.contains("printstik")) {
				try {
					session = device.connectInsecure();
				} catch (Exception e) {
					e.printStackTrace();
                    PrinterManager.reportError(e);
					throw e;
				}
            }else {
                try {
                    session = device.connect();
                } catch (Exception e) {
                    e.printStackTrace();
                    PrinterManager.reportError(e);
                    throw e;
                }
            }
		} catch (Exception e) {
			throw e;
		}
	}

	@Override
	public void close() {
		try {
			// Runs on every close, even when nothing is open; an interruption propagates through
			// rethrow.
			Thread.sleep(5000);
		if (stream != null) {
			try {
				stream.close();
			} finally {
				if (session != null) {
					session.close();
					session = null;
				}
			}
			// Clearing the fields makes a repeated close skip the closes, though it still waits.
			stream = null;
		}
		// Reached with a session but no stream when open ran without openStream wrapping it.
		if (session != null) {
			session.close();
			session = null;
		}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	@Override
	public String getError() {
		return null;
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
