package com.torrofen.printservice.discover;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrinterCallback;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.connection.WiFiDirectConnection;
import com.torrofen.printservice.log.Account;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Asks Wi-Fi P2P for peers until the timeout and lists those of the printer device category
 * (primary device type 3-…); each becomes a printer (type 12) addressed by its P2P device address.
 */
public class WifiDirectDiscover extends DiscoverThread {

	private final PrinterCallback callback;
	private final List<Printer2> printers = new ArrayList<Printer2>();
	private final Object lock = new Object();
	private boolean stopped;
	private WifiP2pManager manager;
	private WifiP2pManager.Channel channel;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			WifiP2pDeviceList list = intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
			if (list != null) {
				for (WifiP2pDevice device : list.getDeviceList()) {
					add(device);
				}
			}
		}
	};

	public WifiDirectDiscover(Context context, int timeout, PrinterCallback callback, Set<String> filterNames) {
		super(context, timeout, "wifidirect", filterNames);
		this.callback = callback;
	}

	public static boolean isAvailable(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)
				&& context.getSystemService(Context.WIFI_P2P_SERVICE) != null;
	}

	private void add(WifiP2pDevice device) {
		if (device.primaryDeviceType == null || !device.primaryDeviceType.startsWith("3-")) return;
		if (uris != null && !uris.contains(device.deviceAddress)) return;
		synchronized (printers) {
			for (Printer2 p : printers) {
				if (((Printer) p).ids.contains(device.deviceAddress)) return;
			}
			Printer printer = new Printer(12);
			printer.ids.add(device.deviceAddress);
			printer.title = device.deviceName;
			printer.model = device.deviceName;
			printer.description = device.deviceAddress;
			printer.owner = new Account();
			printer.owner.name = device.deviceName;
			printer.online = true;
			printer.addTransport(new WiFiDirectConnection(device.deviceAddress, device.deviceAddress));
			printers.add(printer);
			callback.onPrintersUpdated(new ArrayList<Printer2>(printers));
		}
	}

	@Override
	public void run() {
		super.run();
		manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
		channel = manager.initialize(context, Looper.getMainLooper(), null);
		context.registerReceiver(receiver, new IntentFilter(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
		try {
			manager.discoverPeers(channel, null);
			synchronized (lock) {
				while (!stopped) {
					lock.wait();
				}
			}
		} catch (InterruptedException e) {
		} finally {
			manager.stopPeerDiscovery(channel, null);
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
