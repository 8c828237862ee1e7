/*
 * Recognizes Star Micronics printers by model text and serves them through StarIoDriver.
 * detectDrivers requires both brand words and one known model code, and may fold the printer's
 * port name and settings into the entry id. createDriverByName accepts such extended ids because
 * it only tests that the id contains driverId. listDrivers offers a generic entry plus one per
 * model code, all under the plain driverId.
 */
package com.torrofen.printservice.core.internal;

import com.torrofen.printservice.core.Printer;
import android.content.Context;

import com.torrofen.printservice.core.DriverEntry;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.driver.StarIoDriver;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class StarMicronicsProvider extends InternalDriver {
	
	public static String[] sm200Models = { "SM-L200", "SM-S220", "SM-S230" };
	public static String[] sm300Models = { "SM-T300" };
	public static String[] sm400Models = { "SM-T400" };
	
	public StarMicronicsProvider(Context context) {
		super(context, "internal|||starmicronics", "Generic Star Micronics driver", "", "");
	}
	
	@Override
	public List<DriverEntry> detectDrivers(Printer printer) {
		List<DriverEntry> drivers = new ArrayList<DriverEntry>();
		boolean found = false;
		int result = NO_MATCH;
		String model = printer.model.toLowerCase().trim();
		String id = driverId;
		// Both words may appear anywhere in the lowercased model: "Star Micronics SM-T300"
		// qualifies, while "Star SM-T300" does not.
		if (model.toLowerCase().contains("star") && model.toLowerCase().contains("micronics")) {
			// The three loops only set found, and break leaves just the current loop, so later
			// arrays are still scanned without changing the outcome.
			for (String m : sm200Models) {
				if (model.toLowerCase().contains(m.toLowerCase())) {
					found = true;
					break;
				}
			}
			for (String m : sm300Models) {
				if (model.toLowerCase().contains(m.toLowerCase())) {
					found = true;
					break;
				}
			}
			for (String m : sm400Models) {
				if (model.toLowerCase().contains(m.toLowerCase())) {
					found = true;
					break;
				}
			}
			if (found) {
				result = GOOD_MATCH;
				if (printer.capabilities != null) {
					// With capabilities present, the id becomes driverId +
					// ".portName:X.portSettings:Y". Without them it stays plain driverId.
					id += ".portName:" + printer.capabilities.get("portName");
					id += ".portSettings:" + printer.capabilities.get("portSettings");
				}
			}
		}
		if (result == GOOD_MATCH) {
			// The entry name is the lowercased, trimmed model, not the printer's original
			// spelling.
			drivers.add(new DriverEntry(id, model, false, this));
		}
		return drivers;
	}
	
	@Override
	public List<DriverEntry> listDrivers() {
		List<DriverEntry> drivers = new ArrayList<DriverEntry>();
		// The generic entry comes first, followed by the five model entries, six in total.
		drivers.add(new DriverEntry(driverId, "Generic StarMicronics driver", true, this));
		for (String m : sm200Models) {
			drivers.add(new DriverEntry(driverId, "StarMicronics " + m, true, this));
		}
		for (String m : sm300Models) {
			drivers.add(new DriverEntry(driverId, "StarMicronics " + m, true, this));
		}
		for (String m : sm400Models) {
			drivers.add(new DriverEntry(driverId, "StarMicronics " + m, true, this));
		}
		return drivers;
	}
	
	@Override
	public PrinterDriver createDriver(DriverEntry driverEntry, TransportBase transport) {
		return new StarIoDriver(driverEntry.getId(), driverEntry.getName(), transport, context);
	}
	
	@Override
	public PrinterDriver createDriverByName(String driverId, String driverName, TransportBase transport) {
		// Any id containing driverId is accepted, including ids extended with the port details
		// above.
		return (driverId.contains(this.driverId)) ? new StarIoDriver(driverId, driverName, transport, context) : null;
	}
	
}
