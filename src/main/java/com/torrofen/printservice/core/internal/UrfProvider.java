/*
 * Offers a generic driver, PrinterDriver2, for printers that advertise a URF capability, the
 * raster format used by AirPrint. detectDrivers returns at most one entry, keyed by that
 * capability, while listDrivers always returns a single generic entry for manual selection.
 */
package com.torrofen.printservice.core.internal;

import com.torrofen.printservice.core.Printer;
import android.content.Context;

import com.torrofen.printservice.core.DriverEntry;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.driver.PrinterDriver2;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class UrfProvider extends InternalDriver {

	public UrfProvider(Context context) {
		super(context, "internal|||generic_urf", "Internal URF driver", "", "");
	}

	@Override
	public List<DriverEntry> detectDrivers(Printer printer) {
		String urf = null;
		List<DriverEntry> drivers = new ArrayList<DriverEntry>();
		// With no capabilities map, or no URF key, urf stays null and the list is returned empty.
		if (printer.capabilities != null) urf = printer.capabilities.get("URF");
		if (urf != null) {
			// The URF value is appended to the id after "|||". createDriverByName still accepts
			// that id because it contains driverId. Any non-null URF value, even an empty one,
			// yields an entry.
			drivers.add(new DriverEntry(driverId + "|||" + urf, "generic urf", true, this));
		}
		return drivers;
	}

	@Override
	public List<DriverEntry> listDrivers() {
		List<DriverEntry> drivers = new ArrayList<DriverEntry>();
		// The listed entry uses the plain driverId, unlike detected entries, which carry the URF
		// suffix.
		drivers.add(new DriverEntry(driverId, "Generic AirPrint (UNIRAST)", true, this));
		return drivers;
	}

	@Override
	public PrinterDriver createDriver(DriverEntry driverEntry, TransportBase transport) {
		return new PrinterDriver2(driverEntry.getId(), driverEntry.getName(), transport, context);
	}

	@Override
	public PrinterDriver createDriverByName(String driverId, String driverName, TransportBase transport) {
		// Any id that does not contain driverId yields null rather than a driver.
		return (driverId.contains(this.driverId)) ? new PrinterDriver2(driverId, driverName, transport, context) : null;
	}

}
