package com.torrofen.printservice.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.IntentFilter;

import com.torrofen.printservice.PrinterManager;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Wraps the default Bluetooth adapter. Hidden socket factories of
 * {@link BluetoothDevice} are reached through reflection.
 */
public class BluetoothAdapterWrapper {
	
	/**
	 * Null on devices without Bluetooth; isEnabled reports false in that case.
	 */
	public BluetoothAdapter adapter;
	
	private BluetoothAdapterWrapper(BluetoothAdapter adapter) {
		this.adapter = adapter;
	}
	
	/**
	 * Default factory method
	 */
	public static BluetoothAdapterWrapper create() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return new BluetoothAdapterWrapper(adapter);
	}
	
	/**
	 * Returns true if device has adapter and adapter enabled
	 */
	public boolean isEnabled() {
		return adapter != null && adapter.isEnabled();
	}
	
	/**
	 * Returns true if adapter discovered active state
	 */
	public boolean isDiscovering() {
		return adapter.isDiscovering();
	}
	
	/**
	 * Set discovering active state and wait finished setting
	 */
	public void startDiscoveryAndWait() {
		startDiscovery();
		try {
			// Polls up to three times, with checks at 0.5, 1.5 and 2.5 s, so the wait is capped at
			// about 3 seconds. An interrupt ends the wait early without rethrowing.
			for (int i = 0; i < 3; i++) {
				Thread.sleep(500);
				if (isDiscovering()) return;
				Thread.sleep(500);
			}
		} catch (InterruptedException e) { }
	}
	
	/**
	 * Set discovering false state and wait finished setting
	 */
	public void cancelDiscoveryAndWait() {
		cancelDiscovery();
		try {
			// Same polling as startDiscoveryAndWait, returning as soon as discovery has stopped.
			for (int i = 0; i < 3; i++) {
				Thread.sleep(500);
				if (!isDiscovering()) return;
				Thread.sleep(500);
			}
		} catch (InterruptedException e) { }
	}
	
	/**
	 * see {@link BluetoothAdapter#startDiscovery()}
	 */
	public void startDiscovery() {
		adapter.startDiscovery();
	}
	
	/**
	 * see {@link BluetoothAdapter#cancelDiscovery()}
	 */
	public void cancelDiscovery() {
		adapter.cancelDiscovery();
	}
	
	/**
	 * Constructs an IntentFilter instance with
	 * bluetooth discovery actions
	 */
	public IntentFilter getDiscoveryFilter() {
		IntentFilter filter = new IntentFilter();
		// All three actions carry EXTRA_DEVICE, which getDeviceFromIntent reads.
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_CLASS_CHANGED);
		return filter;
	}
	
	/**
	 * Returns BluetoothDeviceInfo object
	 * constructed from {@link Intent} object
	 * or null if the passed intent does not contain discovery information
	 */
	public BluetoothDeviceInfo getDeviceFromIntent(Intent intent) {
		if (intent == null) {
			return null;
		}
		// Intents without EXTRA_DEVICE yield null rather than an exception.
		BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		if (bluetoothDevice == null) {
			return null;
		}
		String address = bluetoothDevice.getAddress();
		String name = bluetoothDevice.getName();
		int deviceClass = bluetoothDevice.getBluetoothClass().getDeviceClass();
		return new BluetoothDeviceInfo(this, address, name, deviceClass);
	}
	
	/**
	 * Returns BluetoothDeviceInfo from address
	 * @param address mac-address
	 */
	public BluetoothDeviceInfo getDeviceByAddress(String address) {
		BluetoothDevice bluetoothDevice = adapter.getRemoteDevice(address);
		String name = bluetoothDevice.getName();
		int deviceClass = bluetoothDevice.getBluetoothClass().getDeviceClass();
		return new BluetoothDeviceInfo(this, address, name, deviceClass);
	}
	
	/**
	 * Determines whether the device already in the bond state with
	 * the device.
	 * @param address mac-address
	 */
	boolean isBonded(String address) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		return device.getBondState() == BluetoothDevice.BOND_BONDED;
	}
	
	/**
	 * Creates an RFCOMM-socket wrapper with secured connection.
	 * Works on a device with a provided mac-address.
	 */
	BluetoothSocketWrapper createRfcommSocket(String address, int port) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		return createRfcommSocket(device, port);
	}
	
	/**
	 * Creates an RFCOMM-socket wrapper with non-secured connection.
	 * Works on a device with a provided mac-address.
	 */
	BluetoothSocketWrapper createInsecureRfcommSocket(String address, int port) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		return createInsecureRfcommSocket(device, port);
	}
	
	/**
	 * Creates an RFCOMM-socket wrapper with secured connection.
	 * Uses reflections API.
	 */
	BluetoothSocketWrapper createRfcommSocket(BluetoothDevice device, int port) {
		try {
			// createRfcommSocket(int) is a hidden BluetoothDevice method. The int is the RFCOMM
			// channel, used directly without an SDP lookup.
			Method method = device.getClass().getMethod("createRfcommSocket", new Class[] { Integer.TYPE });
			Object socket = method.invoke(device, port);
			return new BluetoothSocketWrapper(socket);
		} catch (Throwable e) {
        	// Reflection wraps errors thrown by the target in InvocationTargetException, and that
        	// wrapper, not its cause, is what propagates.
        	throw sneakyThrow(e);
		}
	}
	
	/**
	 * Creates an RFCOMM-socket wrapper with non-secured connection.
	 * Uses reflections API.
	 */
	BluetoothSocketWrapper createInsecureRfcommSocket(BluetoothDevice device, int port) {
		try {
			// Hidden insecure counterpart, taking the RFCOMM channel the same way.
			Method method = device.getClass().getMethod("createInsecureRfcommSocket", new Class[] { Integer.TYPE });
			Object socket = method.invoke(device, port);
			return new BluetoothSocketWrapper(socket);
		} catch (Throwable e) {
        	throw sneakyThrow(e);
		}
	}
	
    /**
     * Method for hackish access to service channel facility
     */
    Method getServiceChannelMethod(BluetoothDevice device) {
        Method method = null;
        try {
             // Returns null when either the hidden method or ParcelUuid is unavailable, which
             // makes callers fall back to the public UUID lookup.
             method = device.getClass().getMethod("getServiceChannel", new Class[] { Class.forName("android.os.ParcelUuid") });
        } catch (NoSuchMethodException e) {
        } catch (ClassNotFoundException e) {
        }
        return method;
    }
	
    /**
     * Creates an RFCOMM-socket to service record using {@link BluetoothDevice#createRfcommSocketToServiceRecord(UUID)}
     * with reflections API of getServiceChannel
     */
    BluetoothSocketWrapper createSocketByUuid(String address, UUID uuid) {
        try {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            Method method = getServiceChannelMethod(device);
            
            if (method != null) {
                try {
                    // The UUID has to be wrapped in ParcelUuid, also loaded by name. Only a
                    // channel above zero is used; zero, a negative value or an exception falls
                    // through.
                    int port = (Integer) method.invoke(device, Class.forName("android.os.ParcelUuid").getConstructor(UUID.class).newInstance(uuid));
                    if (port > 0) {
                        return createRfcommSocket(device, port);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    PrinterManager.reportError(e);
                } // fallback normal implementation on error
            }
            
            // Reached when the hidden lookup is missing, fails or finds no channel. This call
            // resolves the channel from the UUID itself.
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(uuid);

            return new BluetoothSocketWrapper(socket);
        } catch (Throwable e) {
        	throw sneakyThrow(e);
        }
    }

    /**
     * Creates an RFCOMM-socket to service record using createInsecureRfcommSocketToServiceRecord(UUID)
     * with reflections API of getServiceChannel
     */
    BluetoothSocketWrapper createInsecureSocketByUuid(String address, UUID uuid) {
        try {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            Method method = getServiceChannelMethod(device);
            
            if (method != null) {
                try {
                    int port = (Integer) method.invoke(device, Class.forName("android.os.ParcelUuid").getConstructor(UUID.class).newInstance(uuid));
                    if (port > 0) {
                        return createInsecureRfcommSocket(device, port);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    PrinterManager.reportError(e);
                } // fallback normal implementation on error
            }
            // Same fallback, but the insecure UUID factory is looked up reflectively, so its
            // absence yields null instead of an exception. Callers must check for null.
            method = null;
            try {
                method = device.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", new Class[] { UUID.class });
            } catch (NoSuchMethodException e) {
            }
            if (method == null) {
            	return null;
            }
            Object socket = method.invoke(device, uuid);
            return new BluetoothSocketWrapper(socket);
        } catch (Throwable e) {
        	throw sneakyThrow(e);
        }
    }


    /**
     * Rethrows any throwable, checked or not, without declaring it.
     */
    private static RuntimeException sneakyThrow(Throwable t) {
        // Callers write "throw sneakyThrow(e)" so the compiler sees the branch end. The call
        // itself always throws and never returns.
        return BluetoothAdapterWrapper.sneakyThrow0(t);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneakyThrow0(Throwable t) throws T {
        // The cast to T is erased, so any Throwable, checked or not, leaves a method that doesn't
        // declare it.
        throw (T) t;
    }
}
