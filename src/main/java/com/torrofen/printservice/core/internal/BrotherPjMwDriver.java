/*
 * Matches Brother portable and label printers (PJ, MW, RJ and QL models) by exact name and drives
 * them with PaperRasterDriver. detectDrivers builds its own name forms from the printer's model,
 * its title and the MFG/MDL capabilities, rather than from the inherited fields. It returns one
 * entry only on an exact table match. Every entry this class produces uses driverId as its id.
 */
package com.torrofen.printservice.core.internal;

import com.torrofen.printservice.core.Printer;
import android.content.Context;

import com.torrofen.printservice.core.DriverEntry;
import com.torrofen.printservice.core.driver.PaperRasterDriver;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class BrotherPjMwDriver extends InternalDriver {

	protected static String[] pjModels = {
		"PJ-622", "PJ-623", "PJ-662", "PJ-663", "PJ-722", "PJ-723", "PJ-762", "PJ-763", "PJ-763MFi", "PJ-773", 
		"MW-120", "MW-140BT", "MW-145BT", "MW-260",
		"RJ-4030", "RJ-4040", 
		"QL-710W", "QL-720NW", 
	};

	public BrotherPjMwDriver(Context context) {
		super(context, "internal|||brother_pjmw", "Internal PJ/MW driver", "", "");
	}

	@Override
	public List<DriverEntry> detectDrivers(Printer printer) {
		List<DriverEntry> result = new ArrayList<DriverEntry>();
			
		int score = NO_MATCH;
		String model = null;
		// printer.model and printer.title are used without null checks. seriesModel drops a " series"
		// suffix, so "brother pj-763 series" also matches.
		String printerModel = printer.model.toLowerCase().trim();
		int seriesIndex = printerModel.indexOf(" series");
		String seriesModel = seriesIndex >= 0 ? printerModel.substring(0, seriesIndex).trim() : null;
		String printerTitle = printer.title.toLowerCase().trim();
		
		// Builds "manufacturer model" from the usb_-prefixed keys first, falling back to the plain
		// ones. MFG "Brother" with MDL "PJ-763" becomes "brother pj-763", while an MDL that
		// already starts with the manufacturer is kept as is. "Hewlett-Packard" is first shortened
		// to "hp".
		String deviceModel = null;
		if (printer.capabilities != null) {
			deviceModel = printer.capabilities.get("usb_MFG");
			if (deviceModel == null) {
				deviceModel = printer.capabilities.get("MFG");
			}
			String mdl = printer.capabilities.get("usb_MDL");
			if (mdl == null) {
				mdl = printer.capabilities.get("MDL");
			}
			if (deviceModel != null) {
				if (deviceModel.equalsIgnoreCase("Hewlett-Packard")) {
					deviceModel = "HP";
				}
				deviceModel = deviceModel.toLowerCase();
			}
			if (mdl != null) {
				mdl = mdl.toLowerCase();
				if (deviceModel != null && (deviceModel.length() <= 0 || !mdl.startsWith(deviceModel))) {
					mdl = deviceModel + " " + mdl;
				}
				deviceModel = mdl;
			}
		}
		
		if (printerModel.startsWith("brother") || (printerTitle != null && printerTitle.startsWith("brother")) || (deviceModel != null && deviceModel.startsWith("brother")) ) {
			// There is no break, so when several candidates match, the last one in the table wins.
			// The comparison is case-insensitive but exact, so "PJ-763" does not match a
			// "PJ-763MFi" name.
			for (int i=0; i<pjModels.length; i++) {
				String candidate = "Brother " + pjModels[i];
				if (candidate.equalsIgnoreCase(printerModel) || candidate.equalsIgnoreCase(seriesModel) || candidate.equalsIgnoreCase(printerTitle) || candidate.equalsIgnoreCase(deviceModel)) {
					score = BEST_MATCH;
					model = candidate;
				}
			}
		} 
		
		if (score == BEST_MATCH) {
			// The id is always driverId; the matched name, such as "Brother PJ-763", goes only
			// into the entry name.
			result.add(new DriverEntry(driverId, model, false, this));
		}
		
		return result;
	}

	@Override
	public PrinterDriver createDriver(DriverEntry entry, TransportBase transport) {
		return new PaperRasterDriver(entry.getId(), entry.getName(), transport, context);
	}

	@Override
	public List<DriverEntry> listDrivers() {
		List<DriverEntry> result = new ArrayList<DriverEntry>();
		// Every listed entry shares the id driverId; only the name tells them apart.
		for (int i=0; i<pjModels.length; i++) {
			result.add(new DriverEntry(driverId, "Brother " + pjModels[i], false, this));
		}
		return result;
	}

	@Override
	public PrinterDriver createDriverByName(String id, String model, TransportBase transport) {
		if (id.contains(driverId)) {
			// Accepts any id containing driverId, which covers every id this class hands out.
			return new PaperRasterDriver(id, model, transport, context);
		} else {
			return null;
		}
	}
	
}
