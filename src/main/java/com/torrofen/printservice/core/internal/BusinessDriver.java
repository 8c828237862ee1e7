/*
 * Offers a single HTTP job driver for any printer, with no matching at all. detectDrivers always
 * returns one entry, whose id is driverId, "|||" and the printer title. listDrivers returns
 * nothing, so entries come only from detection, and both factories produce an HttpJobDriver.
 */
package com.torrofen.printservice.core.internal;

import com.torrofen.printservice.core.Printer;
import android.content.Context;

import com.torrofen.printservice.core.DriverEntry;
import com.torrofen.printservice.core.driver.HttpJobDriver;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class BusinessDriver extends InternalDriver {
	
	public BusinessDriver(Context context) {
		super(context, "internal|||business", "Business printers driver", "", "");
	}

	@Override
	public List<DriverEntry> detectDrivers(Printer printer) {
		List<DriverEntry> result = new ArrayList<DriverEntry>();
		// Appending the title gives each printer its own id; two printers with the same title get
		// the same id.
		result.add(new DriverEntry(driverId + "|||" + printer.title, getName(), false, this));
		return result;
	}

	@Override
	public List<DriverEntry> listDrivers() {
		return new ArrayList<DriverEntry>();
	}

	@Override
	public PrinterDriver createDriver(DriverEntry entry, TransportBase transport) {
		return new HttpJobDriver(entry.getId(), entry.getName(), transport, context);
	}

	@Override
	public PrinterDriver createDriverByName(String id, String model, TransportBase transport) {
		// Returns null unless driverId appears somewhere in id.
		if (id.contains(driverId)) {
			return new HttpJobDriver(id, model, transport, context);
		} else {
			return null;
		}
	}
	
}
