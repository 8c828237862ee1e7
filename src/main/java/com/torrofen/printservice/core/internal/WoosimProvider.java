/*
 * Recognizes Woosim mobile printers by name prefix and serves them through EscPRasterDriver.
 * detectDrivers first calls the inherited prepare and then tests the inherited lowerModel,
 * lowerMfg and lowerMdl fields, so it depends on state held on the provider instance between those
 * two steps.
 */
package com.torrofen.printservice.core.internal;

import com.torrofen.printservice.core.Printer;
import android.content.Context;

import com.torrofen.printservice.core.DriverEntry;
import com.torrofen.printservice.core.driver.EscPRasterDriver;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class WoosimProvider extends InternalDriver {
	
	public WoosimProvider(Context context) {
		super(context, "internal|||generic_woosim", "Internal generic Woosim", "", "");
	}
	
	@Override
	public List<DriverEntry> detectDrivers(Printer printer) {
		prepare(printer);
		List<DriverEntry> drivers = new ArrayList<DriverEntry>();
		// These are driverId matches only: "woosim porti" matches, "mobile woosim" does not. Each
		// name is null-checked, and a match on any one gives a single Woosim entry.
		if (	
			((lowerModel != null) && (lowerModel.startsWith("generic woosim") || lowerModel.startsWith("woosim"))) || 
			((lowerMfg != null) && lowerMfg.startsWith("woosim")) || 
			((lowerMdl != null) && lowerMdl.startsWith("woosim"))
		) {
			// A detected entry is flagged false, while the listed entry below is flagged true.
			drivers.add(new DriverEntry(driverId, "Woosim", false, this));
		}
		return drivers;
	}

	@Override
	public List<DriverEntry> listDrivers() {
		List<DriverEntry> drivers = new ArrayList<DriverEntry>();
		// A single listed entry, under the same driverId that createDriverByName checks for.
		drivers.add(new DriverEntry(driverId, "Woosim Mobile printer", true, this));
		return drivers;
	}

	@Override
	public PrinterDriver createDriver(DriverEntry driverEntry, TransportBase transport) {
		return new EscPRasterDriver(driverEntry.getId(), driverEntry.getName(), transport, context);
	}

	@Override
	public PrinterDriver createDriverByName(String driverId, String driverName, TransportBase transport) {
		// Any id containing driverId is accepted; every other id gives null.
		return (driverId.contains(this.driverId)) ? new EscPRasterDriver(driverId, driverName, transport, context) : null;
	}

}
