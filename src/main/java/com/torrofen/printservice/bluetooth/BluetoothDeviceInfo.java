package com.torrofen.printservice.bluetooth;

import com.torrofen.printservice.PrinterManager;

import java.util.UUID;

/**
 * Snapshot of a remote device's address, name and class. Bond state is not cached but queried
 * through the wrapper on each call.
 */
public class BluetoothDeviceInfo {

	private BluetoothAdapterWrapper manager;
	private String address;
	private String name;
	private int deviceClass;
	
	/**
	 * Hidden constructor. Use {@link BluetoothAdapterWrapper#getDeviceByAddress(String)}
	 * or {@link BluetoothAdapterWrapper#getDeviceFromIntent(android.content.Intent)}
	 * to initialize object
	 */
	BluetoothDeviceInfo(BluetoothAdapterWrapper manager, String address, String name, int deviceClass) {
		this.manager = manager;
		this.address = address;
		this.name = name;
		this.deviceClass = deviceClass;
	}
	
	public String getAddress() {
		return address;
	}

	public String getName() {
		return name;
	}

	public Integer getDeviceClass() {
		return deviceClass;
	}

	public boolean isBonded() {
		return manager.isBonded(address);
	}
	
	/**
	 * Serial Port Profile service UUID, used by both UUID-based connection attempts.
	 */
	private final static UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	/**
	 * Creates a connected socket wrapper and tries to determine
	 * a port with all possible ways
	 * @return connected socket wrapper
	 */
	public BluetoothSocketWrapper connect() {
		// 1. Not secured through special UUID (if device not bonded)
		// 2. Special UUID
		// 3. Not secured RFCOMM (if device not bonded)
		// 4. RFCOMM
		try {
			// Discovery is cancelled before each attempt because an active scan competes with
			// connection setup.
			manager.cancelDiscoveryAndWait();

			boolean bonded = false;
			try {
				// If the bond state can't be read, the device is treated as unbonded, so the
				// insecure attempts are tried as well.
				bonded = isBonded();
			} catch (Exception e) {
	        	e.printStackTrace();
	        	PrinterManager.reportError(e);
			}

	        BluetoothSocketWrapper socket;
	        
			// Failures of the insecure attempts are only reported; the next step still runs.
			if (!bonded) {
	        	manager.cancelDiscoveryAndWait();

	        	socket = null;
	        	try {
					socket = manager.createInsecureSocketByUuid(address, SPP_UUID);
		            if (socket != null && socket.connect()) {
		                return socket;
		            } 
				} catch (Exception e) {
		        	e.printStackTrace();
		        	PrinterManager.reportErrorWithMessage(e, address + "|" + name);
					// ignore
				}
				// Closes a socket that did not connect. Close errors are reported and dropped.
				if (socket != null) {
					try { socket.close(); } catch (Exception e) { e.printStackTrace(); PrinterManager.reportError(e); } // ignore
				}
			}
			
	        manager.cancelDiscoveryAndWait();

	        socket = null;
	        Exception ex = null;
			try {
				socket = manager.createSocketByUuid(address, SPP_UUID);
				if (socket != null && socket.connect()) {
					return socket;
				} 
			} catch (Exception e) {
				ex = e;
			}
			if (socket != null) {
				try { socket.close(); } catch (Exception e) { e.printStackTrace(); PrinterManager.reportError(e); } // ignore
			}
			// The secure UUID attempt reports its exception only after its socket is closed, and
			// the later steps still run.
			if (ex != null) {
				ex.printStackTrace();
				PrinterManager.reportErrorWithMessage(ex, address + "|" + name);
			}

			// Names starting with OJL411 or OJL511 use RFCOMM channel 3. Every other device,
			// including one with no name, uses channel 1.
			int port = (name != null && (name.startsWith("OJL411") || name.startsWith("OJL511"))) ? 3 : 1;

			if (!bonded) {
	        	manager.cancelDiscoveryAndWait();

	        	socket = null;
	        	try {
					socket = manager.createInsecureRfcommSocket(address, port);
		            if (socket != null && socket.connect()) {
		                return socket;
		            } 
				} catch (Exception e) {
		        	e.printStackTrace();
		        	PrinterManager.reportErrorWithMessage(e, address + "|" + name);
					// ignore
				}
				if (socket != null) {
					try { socket.close(); } catch (Exception e) { e.printStackTrace(); PrinterManager.reportError(e); } // ignore
				}
			}
			
	        manager.cancelDiscoveryAndWait();

	        socket = null;
			try {
				socket = manager.createRfcommSocket(address, port);
				if (socket != null && socket.connect()) {
					return socket;
				} 
			} catch (Exception e) {
				ex = e;
			}
			if (socket != null) {
				try { socket.close(); } catch (Exception e) { e.printStackTrace(); PrinterManager.reportError(e); } // ignore
			}
			if (ex != null) {
				throw ex;
			}

	        // Null means no attempt produced a connected socket.
	        return null;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Creates a connected socket wrapper with insecure connection and tries to determine
	 * a port with all possible ways
	 * @return connected socket wrapper
	 */
	public BluetoothSocketWrapper connectInsecure() {
		// 1. Not secured through special UUID
		// 2. Not secured RFCOMM
		try {
			// Only insecure sockets are tried, whatever the bond state. Errors from the UUID
			// attempt are swallowed; errors from the channel attempt are rethrown.
			manager.cancelDiscoveryAndWait();

	        BluetoothSocketWrapper socket = null;
			try {
				socket = manager.createInsecureSocketByUuid(address, SPP_UUID);
	            if (socket != null && socket.connect()) {
	                return socket;
	            } 
			} catch (Exception e) {
	        	e.printStackTrace();
	        	PrinterManager.reportError(e);
				// ignore
			}
			if (socket != null) {
				try { socket.close(); } catch (Exception e) { e.printStackTrace(); PrinterManager.reportError(e); } // ignore
			}
			
	        manager.cancelDiscoveryAndWait();

	        socket = null;
	        Exception ex = null;
			try {
				// Same channel rule as connect: 3 for OJL411 or OJL511 names, otherwise 1.
				int port = (name != null && (name.startsWith("OJL411") || name.startsWith("OJL511"))) ? 3 : 1;
				socket = manager.createInsecureRfcommSocket(address, port);
				if (socket != null && socket.connect()) {
					return socket;
				} 
			} catch (Exception e) {
				ex = e;
			}
			if (socket != null) {
				try { socket.close(); } catch (Exception e) { e.printStackTrace(); PrinterManager.reportError(e); } // ignore
			}
			if (ex != null) {
				throw ex;
			}

	        return null;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}


    /**
     * Rethrows any throwable, checked or not, without declaring it.
     */
    private static RuntimeException sneakyThrow(Throwable t) {
        return BluetoothDeviceInfo.sneakyThrow0(t);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneakyThrow0(Throwable t) throws T {
        throw (T) t;
    }
}
