/*
 * Matches Canon LBP laser printers by the start of their model names and selects the CAPT raster
 * path. A separate "v3" id is used when a name contains "lbp6". Detection reads the fields set up
 * after prepare(printer), and both factories build a RasterPrinterDriver.
 */
package com.torrofen.printservice.core.internal;

import com.torrofen.printservice.core.Printer;
import android.content.Context;

import com.torrofen.printservice.core.DriverEntry;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.driver.RasterPrinterDriver;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class CanonCaptDriver extends InternalDriver {
	
	public CanonCaptDriver(Context context) {
		super(context, "internal|||generic_capt", "Canon LBP (CAPT)", "", "");
	}

	@Override
	public List<DriverEntry> detectDrivers(Printer printer) {
		prepare(printer);
		List<DriverEntry> result = new ArrayList<DriverEntry>();
		
		// Starts as driverId and gets a "v3" suffix below; the entry name is the same either way.
		String entryId = driverId;
		
		if (ippModel.startsWith("generic canon lbp") || ippModel.startsWith("canon lbp") || (usbModel != null && usbModel.startsWith("canon lbp")) || (lprModel != null && lprModel.startsWith("canon lbp"))) {
			// The score is always DEFAULT_MATCH, so a name match always adds an unflagged entry.
			int score = DEFAULT_MATCH;
			
			// indexOf must be greater than 0, so "lbp6" at the very start of a name does not
			// count. "canon lbp6000" finds it at index 6 and yields the id
			// "internal|||generic_captv3".
			boolean v3 = ippModel.indexOf("lbp6") > 0 || (usbModel != null && usbModel.indexOf("lbp6") > 0) || (lprModel != null && lprModel.indexOf("lbp6") > 0); 
			if (v3) {
				entryId += "v3";
			}
			
			if (score == BEST_MATCH || score == GOOD_MATCH || score == DEFAULT_MATCH) {
				result.add(new DriverEntry(entryId, "Internal Generic Canon LBP (CAPT)", (score == GOOD_MATCH ? true : false), this));				
			}
		}
		
		return result;
	}

	@Override
	public List<DriverEntry> listDrivers() {
		List<DriverEntry> result = new ArrayList<DriverEntry>();
		
		// The only listed entry uses the plain id and is flagged, unlike detected entries.
		result.add(new DriverEntry(driverId, "Generic Canon LBP (CAPT)", true, this));
	
		return result;
	}

	@Override
	public PrinterDriver createDriver(DriverEntry entry, TransportBase transport) {
		return new RasterPrinterDriver(entry.getId(), entry.getName(), transport, context);
	}

	@Override
	public PrinterDriver createDriverByName(String id, String model, TransportBase transport) {
		// A "v3" id still contains driverId, so it is accepted here too.
		if (id.contains(driverId)) {
			return new RasterPrinterDriver(id, model, transport, context);
		} else {
			return null;
		}
	}
	
}
