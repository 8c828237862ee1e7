/*
 * Detects Fujitsu FTP thermal roll printers from the prepared model, title and combined names.
 * Entries are named after the printer's own model and built as ThermalRollDriver. listDrivers
 * offers the two known models.
 */
package com.torrofen.printservice.core.internal;

import com.torrofen.printservice.core.Printer;
import android.content.Context;

import com.torrofen.printservice.core.DriverEntry;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.driver.ThermalRollDriver;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class FujitsuPrinterFamily extends InternalDriver {

	protected static String[] modelNames = new String[] {
		"Fujitsu FTP-628",
		"Fujitsu FTP-638"
	};
	
	public FujitsuPrinterFamily(Context context) {
		super(context, "internal|||generic_fujitsu", "Internal Fujitsu driver", "", "");
	}

	@Override
	public List<DriverEntry> detectDrivers(Printer printer) {
		List<DriverEntry> result = new ArrayList<DriverEntry>();
		
		int matchType = NO_MATCH;
		
		prepare(printer);
		
		// Any Fujitsu name starts as DEFAULT_MATCH. A model beginning "generic fujitsu" is raised
		// to GOOD_MATCH.
		if (model.startsWith("generic fujitsu") || model.startsWith("fujitsu") || title != null &&
		    title.startsWith("fujitsu") || combined != null && combined.startsWith("fujitsu")) {
			matchType = DEFAULT_MATCH;
			if (model.startsWith("generic fujitsu")) {
				matchType = GOOD_MATCH;
			}

			{
				// The value only records whether "ftp-628" or "ftp-638" appears in the model.
				// Either one raises the result to GOOD_MATCH.
				int matchValue = 0;
				if (model.indexOf("ftp-628") >= 0) {
					matchValue = 2;
				}
				if (model.indexOf("ftp-638") >= 0) {
					matchValue = 3;
				}
				if (matchValue > 0) matchType = GOOD_MATCH; 
			}

			if (matchType <= 0 || matchType < NO_MATCH) matchType = NO_MATCH; 
		}

		if (matchType != NO_MATCH) {
			// The entry is named after the printer's prepared model. The third argument is true
			// only for a DEFAULT_MATCH.
			result.add(new DriverEntry(driverId, model, matchType == DEFAULT_MATCH, this));
		}
		return result;
	}
	
	@Override
	public PrinterDriver createDriver(DriverEntry driverEntry, TransportBase transport) {
		return new ThermalRollDriver(driverEntry.getId(), driverEntry.getName(), transport, context);
	}

	@Override
	public List<DriverEntry> listDrivers() {
		List<DriverEntry> result = new ArrayList<DriverEntry>();
		for (int i = 0; i < modelNames.length; i++) {
			// Every listed model shares the same driverId and differs only by name.
			result.add(new DriverEntry(driverId, modelNames[i], false, this));
		}
		return result;
	}	

	@Override
	public PrinterDriver createDriverByName(String id, String name, TransportBase transport) {
		if (id.contains(driverId)) {
			return new ThermalRollDriver(id, name, transport, context);
		}
		return null;
	}	
}
