/*
 * Matches N5 devices by a reported id rather than by name, and builds DriverN5 instances under the
 * fixed driverId.
 */
package com.torrofen.printservice.core.internal;

import com.torrofen.printservice.core.Printer;
import android.content.Context;

import com.torrofen.printservice.core.DriverEntry;
import com.torrofen.printservice.core.driver.DriverN5;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class N5PrinterFamily extends InternalDriver {

	public N5PrinterFamily(Context context) {
        super(context, "internal N5 driver", "Internal N5 driver", "", "");
	}
	
	@Override
	public List<DriverEntry> detectDrivers(Printer printer) {
		List<DriverEntry> drivers = new ArrayList<DriverEntry>();
		// Adds one entry for each "N5USB" id, so a printer that reports it twice gets two
		// identical entries.
		for (String id : printer.ids) {
			if (id.equals("N5USB")) {
				drivers.add(new DriverEntry(driverId, "N5", false, this));
			}
		}
		return drivers;
	}

    @Override
    public List<DriverEntry> listDrivers() {
    	List<DriverEntry> result = new ArrayList<DriverEntry>();
    	// The single listed entry mirrors the detected one, with the same name and flag.
    	result.add(new DriverEntry(driverId, "N5", false, this));
    	return result;
    }
    
    @Override
    public PrinterDriver createDriver(DriverEntry driverEntry, TransportBase connectivityDriver) {
    	return new DriverN5(driverEntry.getId(), driverEntry.getName(), connectivityDriver, context);
    }
    
	@Override
	public PrinterDriver createDriverByName(String id, String name, TransportBase transport) {
		// Returns null for ids that do not contain this family's driverId.
		if (id.contains(driverId)) {
			return new DriverN5(id, name, transport, context);
		}
		return null;
	}	
}
