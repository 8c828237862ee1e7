package com.torrofen.printservice.core.internal;

import com.torrofen.printservice.core.Printer;
import android.content.Context;

import com.torrofen.printservice.core.DriverEntry;
import com.torrofen.printservice.core.driver.PaperRasterDriver;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches Brother PJ, MW, RJ and QL models by exact name and prints through PaperRasterDriver.
 */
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
		// printer.model and printer.title are used without null checks. model2 drops a " series"
		// suffix, so "brother pj-763 series" also matches.
		String model1 = printer.model.toLowerCase().trim();
		int p = model1.indexOf(" series");
		String model2 = p >= 0 ? model1.substring(0, p).trim() : null;
		String model3 = printer.title.toLowerCase().trim();
		
		String model4 = null;
		if (printer.capabilities != null) {
			model4 = printer.capabilities.get("usb_MFG");
			if (model4 == null) {
				model4 = printer.capabilities.get("MFG");
			}
			// Builds "<manufacturer> <model>" from the IEEE 1284 fields, preferring the usb_ keys.
			// For example, MFG "Brother" with MDL "PJ-763" gives "brother pj-763". The
			// manufacturer is not prepended when the model already starts with it.
			String model5 = printer.capabilities.get("usb_MDL");
			if (model5 == null) {
				model5 = printer.capabilities.get("MDL");
			}
			if (model4 != null) {
				if (model4.equalsIgnoreCase("Hewlett-Packard")) {
					model4 = "HP";
				}
				model4 = model4.toLowerCase();
			}
			if (model5 != null) {
				model5 = model5.toLowerCase();
				if (model4 != null && (model4.length() <= 0 || !model5.startsWith(model4))) {
					model5 = model4 + " " + model5;
				}
				model4 = model5;
			}
		}
		
		if (model1.startsWith("brother") || (model3 != null && model3.startsWith("brother")) || (model4 != null && model4.startsWith("brother")) ) {
			// There is no break, so the last matching table entry wins. Only an exact match
			// produces an entry; anything else returns an empty list.
			for (int i=0; i<pjModels.length; i++) {
				String candidate = "Brother " + pjModels[i];
				if (candidate.equalsIgnoreCase(model1) || candidate.equalsIgnoreCase(model2) || candidate.equalsIgnoreCase(model3) || candidate.equalsIgnoreCase(model4)) {
					score = BEST_MATCH;
					model = candidate;
				}
			}
		} 
		
		if (score == BEST_MATCH) {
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
	public PrinterDriver createDriverByName(String host, String model, TransportBase transport) {
		if (host.contains(driverId)) {
			return new PaperRasterDriver(host, model, transport, context);
		} else {
			return null;
		}
	}
	
}
