/*
 * Recognises Canon PIXMA and PIXUS inkjets and routes them to CanonIvecPrinterDriver.
 * detectDrivers first requires a Canon name or an IVEC entry in prnModels. It then reduces each
 * table entry to a lowercase search key and looks for that key inside the model strings read after
 * prepare(printer). Detected and listed entries all share driverId as their id, so the model
 * reaches the driver only through the entry name.
 */
package com.torrofen.printservice.core.internal;

import com.torrofen.printservice.core.Printer;
import android.content.Context;

import com.torrofen.printservice.core.DriverEntry;
import com.torrofen.printservice.core.driver.CanonIvecPrinterDriver;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class CanonIvecDriver extends InternalDriver {

	static String[] pixmaModels = {
		"PIXMA iP8700 Series", "PIXMA iP7200 Series", "PIXMA iP2800 Series", "PIXMA iP2600 Series", "PIXMA iP2500 Series", "PIXMA iP1900 Series", "PIXMA iP1800 Series", "PIXMA iP1700 Series", "PIXMA iP1600 Series", "PIXMA iP1500 Series", "PIXMA iP1300 Series", "PIXMA iP1200 series", "PIXMA iP1100 series", 
		"PIXMA MG8100 Series", 
		"PIXMA MG7100 Series", 
		"PIXMA MG6400 Series", "PIXMA MG6300 Series", "PIXMA MG6200 Series", "PIXMA MG6100 Series", 
		"PIXMA MG5550 Series", "PIXMA MG5500 Series", "PIXMA MG5400 Series", "PIXMA MG5300 Series", "PIXMA MG5200 Series", 
		"PIXMA MG4200 Series", "PIXMA MG4100 Series", 
		"PIXMA MG3500 Series", "PIXMA MG3200 Series", "PIXMA MG3100 Series", 
		"PIXMA MG2900 Series", "PIXMA MG2500 Series", "PIXMA MG2400 Series", "PIXMA MG2200 Series", 
		"PIXMA MX300 Series", "PIXMA MX320 Series", "PIXMA MX340 Series", "PIXMA MX350 Series", "PIXMA MX370 Series", "PIXMA MX390 Series", "PIXMA MX410 Series", "PIXMA MX420 Series", "PIXMA MX430 Series", "PIXMA MX450 Series", "PIXMA MX470 Series", "PIXMA MX510 Series", "PIXMA MX520 Series", "PIXMA MX530 Series", "PIXMA MX710 Series", "PIXMA MX720 Series", "PIXMA MX870 Series", "PIXMA MX880 Series", "PIXMA MX890 Series", "PIXMA MX920 Series", "PIXMA MP110", "PIXMA MP130", "PIXMA MP160", "PIXMA MP230 Series", "PIXMA MP260 Series",
		"PIXMA MP495", "PIXMA MP499",
		"PIXUS MG8230", "PIXUS MG8130", "PIXUS MG6230", "PIXUS MG6130", "PIXUS MG5330", "PIXUS MG5230", "PIXUS MG4130", "PIXUS MG3130",
		"PIXUS MX893", "PIXUS MX883",  "PIXUS MX870", 
		"PIXUS MX513",
		"PIXUS MX420",
		"PIXUS MX350"
	};

	public CanonIvecDriver(Context context) {
		super(context, "internal|||generic_bjnp_jpeg", "Internal IVEC driver", "", "");
	}

	@Override
	public List<DriverEntry> detectDrivers(Printer printer) {
		prepare(printer);
		
		List<DriverEntry> result = new ArrayList<DriverEntry>();

		if (ippModel.startsWith("generic canon pixma") || ippModel.startsWith("canon") || (usbModel != null && usbModel.startsWith("canon")) || (lprModel != null && lprModel.startsWith("canon")) || prnModels.indexOf("IVEC") >= 0) {
			int score = NO_MATCH;
			String model = null;
			
			// An "IVEC" entry in prnModels gives a flagged fallback. A name match below still
			// raises it to BEST_MATCH.
			if (prnModels.indexOf("IVEC") >= 0) {
				score = GOOD_MATCH;
				model = "canon ivec";
			}
	
			// There is no break, so the last matching table entry sets model. That reduced key,
			// e.g. "mg63", is what becomes the entry name.
			for (int i=0; i<pixmaModels.length; i++) {
				String candidate = pixmaModels[i];
				// Names ending in "Series" are cut at their first '0'. "PIXMA MG6300 Series" keeps
				// "PIXMA MG63", which becomes "mg63" and so matches any MG63xx name. The test is
				// case-sensitive, so "PIXMA iP1200 series" stays whole as "ip1200 series". "PIXUS"
				// is never removed, so those keys begin with "pixus".
				if (candidate.endsWith("Series")) {
					int cut = candidate.indexOf("0");
					if (cut > 0) {
						candidate = candidate.substring(0, cut);
					}
				} 
				candidate = candidate.replaceAll("PIXMA", "").toLowerCase().trim();
				// indexOf must exceed 0, so a key found at the very start of a name is ignored.
				// "canon mg6350 series" contains "mg63" at index 6 and matches.
				if ((ippModel != null && ippModel.toLowerCase().indexOf(candidate) > 0) ||
					(uriModel != null && uriModel.toLowerCase().indexOf(candidate) > 0) ||
					(usbModel != null && usbModel.toLowerCase().indexOf(candidate) > 0) ||
					(lprModel != null && lprModel.toLowerCase().indexOf(candidate) > 0)) {
					score = BEST_MATCH;
					model = candidate;
				}
			}
			
			if (score == BEST_MATCH || score == GOOD_MATCH) {
				result.add(new DriverEntry(driverId, model, (score == GOOD_MATCH ? true : false), this));				
			}
		}
		
		return result;
	}

	@Override
	public List<DriverEntry> listDrivers() {
		List<DriverEntry> result = new ArrayList<DriverEntry>();
		
		// The generic entry is flagged and no table entry is. Listed names keep the full table
		// text, e.g. "Canon PIXMA MG6300 Series", unlike the reduced keys that detection returns.
		result.add(new DriverEntry(driverId, "Generic Canon PIXMA/PIXUS (IVEC)", true, this));

		for (int i=0; i<pixmaModels.length; i++) {
			result.add(new DriverEntry(driverId, "Canon " + pixmaModels[i], false, this));
		}
	
		return result;
	}

	@Override
	public PrinterDriver createDriver(DriverEntry entry, TransportBase transport) {
		return new CanonIvecPrinterDriver(entry.getId(), entry.getName(), transport, context);
	}

	@Override
	public PrinterDriver createDriverByName(String id, String model, TransportBase transport) {
		if (id.contains(driverId)) {
			return new CanonIvecPrinterDriver(id, model, transport, context);
		} else {
			return null;
		}
	}
	
}
