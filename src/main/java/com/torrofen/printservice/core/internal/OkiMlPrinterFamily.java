/*
 * Detects OKI ML 9-pin dot-matrix printers. It builds lowercased model, series-trimmed model,
 * title and manufacturer-plus-model names itself, then looks for one of the known ML numbers in
 * them. Detected and listed entries share one driverId and differ only in name. Both create
 * methods build a PageRasterDriver.
 */
package com.torrofen.printservice.core.internal;

import com.torrofen.printservice.core.Printer;
import android.content.Context;

import com.torrofen.printservice.core.DriverEntry;
import com.torrofen.printservice.core.driver.PageRasterDriver;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class OkiMlPrinterFamily extends InternalDriver {

	/**
	 * ML model numbers that are searched for during detection and listed as named entries.
	 */
	static String[] mlSizes = new String[] {
		"186",
		"320",
		"420",
		"600",
		"1120"
	};
	
	public OkiMlPrinterFamily(Context context) {
        super(context, "internal|||generic_oki9pin", "Internal generic OKI ML", "", "");
    }

	@Override
	public List<DriverEntry> detectDrivers(Printer printer) {
		List<DriverEntry> result = new ArrayList<DriverEntry>();
		
		int matchType = NO_MATCH;
		String matchName = null;
		
		// printer.model and printer.title must not be null.
		String model = printer.model.toLowerCase().trim();
        String seriesModel = null;
        {
            int end = -1;
            // A trailing " series" is cut off, so "oki ml320 series" gives seriesModel "oki ml320".
            if ((end = model.indexOf(" series")) >= 0) seriesModel = model.substring(0, end).trim();
        }
        String title = printer.title.toLowerCase().trim();
        String combined = null;
        if (printer.capabilities != null) {
            // Prefers the USB device-id keys over the plain MFG and MDL keys.
            String mfg = printer.capabilities.get("usb_MFG");
            if (mfg == null) mfg = printer.capabilities.get("MFG");
            String mdl = printer.capabilities.get("usb_MDL");
            if (mdl == null) mdl = printer.capabilities.get("MDL");
            // Both Hewlett-Packard spellings are shortened to "HP" before lowercasing.
            mfg = (mfg != null? mfg.equalsIgnoreCase("Hewlett-Packard") || mfg.equalsIgnoreCase("Hewlett Packard")? "HP": mfg: null);
            mfg = (mfg != null? mfg.toLowerCase(): null);
            combined = mdl;
            if (combined != null) {
                combined = combined.toLowerCase();
                // Prefixes the manufacturer unless the model already starts with it. For example,
                // mfg "oki" and mdl "ML320" give "oki ml320".
                if (mfg != null && (mfg.length() <= 0 || !combined.startsWith(mfg))) combined = mfg + " " + combined;
            } else {
                combined = mfg;                      
            }
        }
        // Requires an "oki ml" prefix on at least one of the four names.
        if (model.startsWith("oki ml") || seriesModel != null && seriesModel.startsWith("oki ml") || title != null && title.startsWith("oki ml") || combined != null &&
                combined.startsWith("oki ml")) {
            // The loop does not stop at the first hit, so the last matching number in list order
            // sets the name. Because the test is indexOf > 0, a number at the very start of a name
            // is ignored. For example, title "oki ml320 turbo" finds "320" at index 6 and gives
            // "OKI ML 320".
            for (String entry : mlSizes) {
                if (model.indexOf(entry) > 0 || seriesModel != null && seriesModel.indexOf(entry) > 0 || title != null && title.indexOf(entry) > 0 || combined != null &&
                        combined.indexOf(entry) > 0) {
                    matchType = GOOD_MATCH;
                    matchName = "OKI ML " + entry;
                }
            }
		    // A known number is required. "oki ml" alone adds nothing, even though listDrivers
		    // offers a generic entry.
		    if (matchType == GOOD_MATCH) result.add(new DriverEntry(driverId, matchName, false, this));
		}
		return result;
	}
	
	@Override
	public List<DriverEntry> listDrivers() {
		List<DriverEntry> result = new ArrayList<DriverEntry>();

		// Add support for generic OKI models (Oki 9 pin dot-matrix).
		result.add(new DriverEntry(driverId, "Generic OKI ML (9 pin dot matrix)", true, this));

		// Add support for specific OKI ML models.
		for (String entry : mlSizes) {
			// Each specific model passes false, while the generic entry above passes true.
			result.add(new DriverEntry(driverId, "OKI ML " +  entry, false, this));
		}
			
		return result;
	}	

	@Override
	public PrinterDriver createDriver(DriverEntry driverEntry, TransportBase transport) {
		// Every entry in this family, generic or specific, uses the same PageRasterDriver class.
		return new PageRasterDriver(driverEntry.getId(), driverEntry.getName(), transport, context);
	}

	@Override
	public PrinterDriver createDriverByName(String id, String name, TransportBase transport) {
		// Returns null for ids that do not contain this family's driverId.
		if (id.contains(driverId)) {
			return new PageRasterDriver(id, name, transport, context);
		}
		return null;
	}	
}
