/*
 * Matches Able Systems printers by model text or by a CUPS raster PDL string and serves them
 * through DitheredRasterDriver. detectDrivers yields at most one entry for a discovered printer,
 * and listDrivers offers one entry per known model for manual choice. Both use this provider's
 * driverId, so createDriverByName, which accepts any id containing it, can rebuild the driver from
 * a stored id.
 */
package com.torrofen.printservice.core.internal;

import com.torrofen.printservice.core.Printer;
import android.content.Context;

import com.torrofen.printservice.core.DriverEntry;
import com.torrofen.printservice.core.driver.DitheredRasterDriver;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class AbleSystemsProvider extends InternalDriver {
	
	/**
	 * Model names shown by listDrivers; detectDrivers does not read them and tests only the two
	 * series prefixes.
	 */
	static String[] ableModels = {
		"Ap1300-BT",
		"Ap1300-BTi",
		"Ap1300-DPBT",
		"Ap1310-BT",
		"Ap1310-BTi",
		"Ap1310-DCBT",
		"Ap1310-DPBT"
	};
	
	public AbleSystemsProvider(Context context) {
		super(context, "internal|||able_systems", "Internal ABLE driver", "", "");
	}
	
	@Override
	public List<DriverEntry> detectDrivers(Printer printer) {
		List<DriverEntry> drivers = new ArrayList<DriverEntry>();
		int result = NO_MATCH;
		// Assumes printer.model is non-null; lowercasing lets "Able AP1310-BTi" become "able
		// ap1310-bti", which passes the "ap1310" test below.
		String model = printer.model.toLowerCase().trim();
		String pdl = (printer.capabilities != null) ? printer.capabilities.get("pdl") : null;
		// A missing capabilities map or pdl key becomes the empty string, so the indexOf test
		// returns -1.
		if (pdl == null) pdl = "";
		if (	
			model.contains("ap1300") ||
			model.contains("ap1310") ||
			pdl.indexOf("application/vnd.cups-raster 100 rastertoasl") >= 0
		) {
			result = GOOD_MATCH;
		}
		if (result == GOOD_MATCH) {
			// The entry is named after the printer's own model text, not after one of ableModels.
			drivers.add(new DriverEntry(driverId, printer.model, false, this));
		}
		return drivers;
	}
	
	@Override
	public List<DriverEntry> listDrivers() {
		List<DriverEntry> drivers = new ArrayList<DriverEntry>();
		// One entry per known model, in array order, all under the same driverId.
		for (int i = 0; i < ableModels.length; i++) {
			drivers.add(new DriverEntry(driverId, "Able Systems " + ableModels[i], false, this));
		}
		return drivers;
	}
	
	@Override
	public PrinterDriver createDriver(DriverEntry driverEntry, TransportBase transport) {
		return new DitheredRasterDriver(driverEntry.getId(), driverEntry.getName(), transport, context);
	}
	
	@Override
	public PrinterDriver createDriverByName(String driverId, String driverName, TransportBase transport) {
		return (driverId.contains(this.driverId)) ? new DitheredRasterDriver(driverId, driverName, transport, context) : null;
	}

}
