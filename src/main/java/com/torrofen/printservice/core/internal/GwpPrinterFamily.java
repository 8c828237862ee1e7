/*
 * Recognises the GWP-80 mini printer from the printer's model text alone and offers one GwpDriver
 * entry under the fixed driverId.
 */
package com.torrofen.printservice.core.internal;

import com.torrofen.printservice.core.Printer;
import android.content.Context;

import com.torrofen.printservice.core.DriverEntry;
import com.torrofen.printservice.core.driver.GwpDriver;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class GwpPrinterFamily extends InternalDriver {

	static String[] modelNames = new String[] {
		"GWP-80 Mini Printer"
	};
	
	public GwpPrinterFamily(Context context) {
        super(context, "internal|||generic_gwp80", "Internal GWP driver", "", "");
    }

	@Override
	public List<DriverEntry> detectDrivers(Printer printer) {
		List<DriverEntry> result = new ArrayList<DriverEntry>();
		int matchType = NO_MATCH;
		
		// Only the lowercased model is tested. The title and capabilities are not consulted, and
		// prepare is not called.
		String model = printer.model.toLowerCase().trim();
		if (model.startsWith("generic gwp-80") || model.startsWith("gwp-80 mini printer") || matchType < 3 && (
                model.indexOf("gwp-80") >= 0 || model.indexOf("gwp-80") >= 0)) {
			matchType = GOOD_MATCH;
		}
				
		if (matchType == GOOD_MATCH) {
			// The detected entry uses printer.model with its original casing as the display name.
			result.add(new DriverEntry(driverId, printer.model, false, this));
		}
		return result;
	}
	
	@Override
	public List<DriverEntry> listDrivers() {
		List<DriverEntry> result = new ArrayList<DriverEntry>();
		// Lists the single known model name under the shared driverId.
		for (int i = 0; i < modelNames.length; i++) {
			result.add(new DriverEntry(driverId, modelNames[i], false, this));
		}
		return result;
	}	

	@Override
	public PrinterDriver createDriver(DriverEntry driverEntry, TransportBase transport) {
		return new GwpDriver(driverEntry.getId(), driverEntry.getName(), transport, context);
	}

	@Override
	public PrinterDriver createDriverByName(String id, String name, TransportBase transport) {
		if (id.contains(driverId)) {
			return new GwpDriver(id, name, transport, context);
		}
		return null;
	}	
}
