package com.torrofen.printservice.discover;

import android.content.Context;

import com.torrofen.printservice.DiscoveryCallback;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.core.scan.SANEDevice;
import com.torrofen.printservice.core.scan.SaneNative;

import java.util.Set;

/**
 * Finds scanners through the SANE library once it is loaded; each device the library reports
 * becomes a scanner entry (sane:// id) that the manager merges into the printer it belongs to.
 */
public class SaneDiscover extends DiscoverThread implements SaneNative.DiscoveryCallback {

	private DiscoveryCallback callback;
	private volatile boolean stopped;

	public SaneDiscover(Context context, int timeout, DiscoveryCallback callback, Set<String> filterNames) {
		super(context, timeout, "sane", filterNames);
		this.callback = callback;
	}

	@Override
	public void run() {
		super.run();
		callback.onDiscoverStart(getClass().getName());
		if (SaneNative.libStatus() == SaneNative.LS_OK) {
			SaneNative.getDevices(this);
		}
		callback.onDiscoverEnd(getClass().getName());
	}

	@Override
	public int onDevice(int deviceCode, SANEDevice device) {
		if (stopped) return 1;
		Printer2 printer = SaneNative.printerFromDevice(device, uris);
		if (printer != null) {
			callback.onPrinterFound(printer);
		}
		return 0;
	}

	@Override
	public void destroy() {
		stopped = true;
		super.destroy();
	}

}
