/*
 * Opens a scanner device through SaneNative and keeps its handle; it has no output stream, so
 * openStream returns null.
 */
package com.torrofen.printservice.core.transport;

import com.torrofen.printservice.core.scan.SaneNative;

import java.io.OutputStream;

public class TransportSANE extends TransportBase {
	class SaneOpenErrorException extends Exception {
	}
	/**
	 * -1 means not opened, so close skips the native call.
	 */
	private int handle = -1;

	public TransportSANE(String name, String uri) {
		super(name, uri);
	}
	
	@Override
	public OutputStream openStream(boolean connectOnly) {
		return null;
	}
	
	@Override
	public void open() {
		// The device name is uri minus its first seven characters; a negative handle throws
		// SaneOpenErrorException unchecked.
		handle = SaneNative.open(uri.substring(7));
		if (handle < 0) throw rethrow(new SaneOpenErrorException());
	}

	@Override
	public String getError() {
		return null;
	}
	
	@Override
	public void close() {
		if (handle >= 0) {
			SaneNative.close(handle);
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
