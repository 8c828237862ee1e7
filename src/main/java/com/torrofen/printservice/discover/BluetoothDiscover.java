package com.torrofen.printservice.discover;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrinterCallback;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.bluetooth.BluetoothAdapterWrapper;
import com.torrofen.printservice.bluetooth.BluetoothDeviceInfo;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.connection.BluetoothConnection;
import com.torrofen.printservice.log.Account;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Lists the paired Bluetooth devices, then those the adapter's discovery finds until the timeout;
 * each becomes a printer (type 1) printing over RFCOMM to its address.
 */
public class BluetoothDiscover extends DiscoverThread {

	private final PrinterCallback callback;
	private final List<Printer2> printers = new ArrayList<Printer2>();
	private final BluetoothAdapterWrapper adapter = BluetoothAdapterWrapper.create();
	private final Object lock = new Object();
	private boolean stopped;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDeviceInfo device = adapter.getDeviceFromIntent(intent);
			if (device != null) {
				add(device.getAddress(), device.getName());
			}
		}
	};

	public BluetoothDiscover(Context context, int timeout, PrinterCallback callback, Set<String> filterNames) {
		super(context, timeout, "bluetooth", filterNames);
		this.callback = callback;
	}

	public static boolean isAvailable(Context context) {
		return BluetoothAdapterWrapper.create().isEnabled();
	}

	private void add(String address, String name) {
		if (uris != null && !uris.contains(address)) return;
		synchronized (printers) {
			for (Printer2 p : printers) {
				if (((Printer) p).ids.contains(address)) return;
			}
			Printer printer = new Printer(1);
			printer.ids.add(address);
			printer.title = name != null ? name : address;
			printer.model = printer.title;
			printer.description = address;
			printer.owner = new Account();
			printer.owner.name = printer.title;
			printer.online = true;
			printer.addTransport(new BluetoothConnection(address, address));
			printers.add(printer);
			callback.onPrintersUpdated(new ArrayList<Printer2>(printers));
		}
	}

	@Override
	public void run() {
		super.run();
		context.registerReceiver(receiver, adapter.getDiscoveryFilter());
		try {
			for (BluetoothDevice device : adapter.adapter.getBondedDevices()) {
				add(device.getAddress(), device.getName());
			}
			adapter.startDiscoveryAndWait();
			synchronized (lock) {
				while (!stopped) {
					lock.wait();
				}
			}
		} catch (InterruptedException e) {
		} finally {
			adapter.cancelDiscovery();
			context.unregisterReceiver(receiver);
		}
		callback.onFinished(PrintResult.OK);
	}

	@Override
	public void destroy() {
		synchronized (lock) {
			stopped = true;
			lock.notifyAll();
		}
		super.destroy();
	}

}
