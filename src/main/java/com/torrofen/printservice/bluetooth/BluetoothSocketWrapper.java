/*
 * Holds one Bluetooth socket and passes connect, stream and close calls through to it. Each call
 * except getInputStream catches any throwable and rethrows it unchanged through sneakyThrow, so
 * checked IOExceptions reach callers without a throws clause.
 */
package com.torrofen.printservice.bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothSocketWrapper {
	
	private BluetoothSocket socket;
	
	BluetoothSocketWrapper(Object socket) {
		// A reflected object that is not a BluetoothSocket fails here with ClassCastException.
		this.socket = (BluetoothSocket) socket;
	}
	
	/**
	 * see {@link BluetoothSocket#connect()}
	 */
	protected boolean connect() {
		try {
			socket.connect();
			// Never returns false; a failed connect arrives as the thrown exception instead.
			return true;
		} catch (Throwable e) {
        	throw sneakyThrow(e);
		}
	}
	
	/**
	 * see {@link BluetoothSocket#getInputStream()}
	 */
	public InputStream getInputStream() throws IOException {
		return this.socket.getInputStream();
	}
	
	/**
	 * see {@link BluetoothSocket#getOutputStream()}
	 */
	public OutputStream getOutputStream() {
		try {
			return this.socket.getOutputStream();
		} catch (Throwable e) {
        	throw sneakyThrow(e);
		}
	}
	
	/**
	 * see {@link BluetoothSocket#close()}
	 */
	public void close() {
		try {
			this.socket.close();
		} catch (Throwable e) {
        	throw sneakyThrow(e);
		}
	}


    /**
     * Rethrows any throwable, checked or not, without declaring it.
     */
    private static RuntimeException sneakyThrow(Throwable t) {
        return BluetoothSocketWrapper.sneakyThrow0(t);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneakyThrow0(Throwable t) throws T {
        // The unchecked cast lets the original throwable escape as is, and the RuntimeException
        // return type lets callers write throw sneakyThrow(e).
        throw (T) t;
    }
}
