package com.torrofen.printservice.discover;

import android.content.Context;

import com.torrofen.printservice.DiscoveryCallback;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrinterCallback;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.core.Printer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Discovery over a wired network: runs the SNMP, datagram and mDNS discoveries together and
 * reports what they find as Ethernet printers (type 4) through one PrinterCallback.
 */
public class EthernetDiscover extends DiscoverThread implements DiscoveryCallback {

	private final PrinterCallback callback;
	private final List<Printer2> printers = new ArrayList<Printer2>();
	private final List<DiscoverThread> threads = new ArrayList<DiscoverThread>();

	public EthernetDiscover(Context context, int timeout, PrinterCallback callback, Set<String> filterNames) {
		super(context, timeout, "ethernet", filterNames);
		this.callback = callback;
		threads.add(new SnmpPrinterDiscovery(context, timeout, "PH4Android", this, filterNames));
		threads.add(new UdpDiscover(context, timeout, this, filterNames));
		threads.add(new MdnsDiscover(context, timeout, "PH4Android", this, filterNames));
	}

	@Override
	public void run() {
		for (DiscoverThread thread : threads) {
			thread.start();
		}
		try {
			for (DiscoverThread thread : threads) {
				thread.join();
			}
		} catch (InterruptedException e) {
		}
		callback.onFinished(PrintResult.OK);
	}

	@Override
	public void destroy() {
		for (DiscoverThread thread : threads) {
			thread.destroy();
		}
	}

	@Override
	public void onDiscoverStart(String name) {
	}

	@Override
	public void onPrinterFound(Printer2 printer) {
		((Printer) printer).type = 4;
		synchronized (printers) {
			for (Printer2 p : printers) {
				if (p.equals(printer)) {
					if (((Printer) p).mergeFrom(printer)) {
						callback.onPrintersUpdated(new ArrayList<Printer2>(printers));
					}
					return;
				}
			}
			printers.add(printer);
			callback.onPrintersUpdated(new ArrayList<Printer2>(printers));
		}
	}

	@Override
	public void onDiscoverEnd(String name) {
	}

}
