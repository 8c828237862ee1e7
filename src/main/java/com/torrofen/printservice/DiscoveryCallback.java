package com.torrofen.printservice;

/**
 * What one network discovery thread reports: its start and end (by its name) and each printer it
 * finds.
 */
public interface DiscoveryCallback {

	void onDiscoverStart(String name);

	void onPrinterFound(Printer2 printer);

	void onDiscoverEnd(String name);

}
