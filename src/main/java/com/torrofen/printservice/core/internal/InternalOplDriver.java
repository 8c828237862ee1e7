/*
 * Recognizes Kodak OPL printers from the inherited identity fields that prepare fills, and builds
 * OplDriver instances for them. detectDrivers first requires a kodak prefix, the OPL document
 * format or the OPL command set. It then looks for a known model name inside the device strings,
 * preferring espHeroModels (JBIG id suffix) over espModels (gziptok suffix).
 */
package com.torrofen.printservice.core.internal;

import com.torrofen.printservice.core.Printer;
import android.content.Context;

import com.torrofen.printservice.core.DriverEntry;
import com.torrofen.printservice.core.driver.OplDriver;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class InternalOplDriver extends InternalDriver {
	
	/**
	 * A match here gives the gziptok suffix, and this list is searched only when no espHeroModels
	 * entry matched.
	 */
	static String espModels[] = { "5100", "5300", "5500", "ESP-3", "ESP 3200 Series", "ESP 5", "ESP 5200 Series", "ESP 7", "ESP 7200 Series", "ESP 9", "ESP 9200 Series", };
	
	/**
	 * Entries here carry the JBIG suffix and are searched first, so they win over espModels.
	 */
	static String espHeroModels[] = { "ESP 1.2", "ESP 3.2", "ESP C110", "ESP C115", "ESP C310", "ESP C315", "ESP Office 2150 Series", "ESP Office 2170 Series", "ESP Office 4100 Series", "ESP Office 6100 Series", "HERO 2.2", "HERO 3.1", "HERO 4.2", "HERO 5.1", "HERO 7.1", "HERO 9.1", "OFFICE HERO 6.1" };

	public InternalOplDriver(Context context) {
		super(context, "internal|||generic_opl", "Internal OPL driver", "", "");
	}

	@Override
	public List<DriverEntry> detectDrivers(Printer device) {
		prepare(device);
		List<DriverEntry> result = new ArrayList<DriverEntry>();
		// The kodak prefix tests are case-sensitive, and documentFormats and commandSet are read
		// without null checks, so prepare must leave both non-null.
		if (
			((makeAndModel != null && makeAndModel.startsWith("kodak")) || 
			(deviceType != null && deviceType.startsWith("kodak")) || 
			(productName != null && productName.startsWith("kodak")) ||
			(documentFormats.indexOf("application/vnd.ek-opl") >= 0) ||
			(commandSet.indexOf("OPL") >= 0))
		) {
			int match = NO_MATCH;
			String model = null;
			boolean needJbig = false;
			// No loop breaks, so model ends as the last matching candidate in list order.
			for (int i = 0; i < espHeroModels.length; i++) {
				String candidate = espHeroModels[i];
				// "... 2150 Series" is reduced to its prefix before the first '0'
				if (candidate.endsWith("Series")) {
					int index = candidate.indexOf("0");
					if (index > 0) {
						candidate = candidate.substring(0, index);
					}
				}
				// Example: "ESP Office 2150 Series" is cut at index 14 to "ESP Office 215", so the
				// search text is "esp office 215".
				candidate = candidate.toLowerCase().trim();
				if ((makeAndModel != null && makeAndModel.toLowerCase().indexOf(candidate) >= 0) ||
					 (modelName != null && modelName.toLowerCase().indexOf(candidate) >= 0) ||
					 (deviceType != null && deviceType.toLowerCase().indexOf(candidate) >= 0) ||
					 (productName != null && productName.toLowerCase().indexOf(candidate) >= 0)
				) {
					needJbig = true;
					model = candidate;
					match = BEST_MATCH;
				}
			}
			for (int i = 0; i < espHeroModels.length; i++) {
				String candidate = espHeroModels[i];
				if (candidate.endsWith("Series")) {
					int index = candidate.indexOf("0");
					if (index > 0) {
						candidate = candidate.substring(0, index);
					}
				}
				candidate = candidate.toLowerCase().trim();
				// Same test as the loop above, except that the candidate must not start the
				// searched string.
				if ((makeAndModel != null && makeAndModel.toLowerCase().indexOf(candidate) > 0) ||
					 (modelName != null && modelName.toLowerCase().indexOf(candidate) > 0) ||
					 (deviceType != null && deviceType.toLowerCase().indexOf(candidate) > 0) ||
					 (productName != null && productName.toLowerCase().indexOf(candidate) > 0)
				) {
					needJbig = true;
					match = BEST_MATCH;
					model = candidate;
				}
			}
			if (match != BEST_MATCH) {
				// Example: a device reading "kodak esp 5250" contains both "esp 5" and "esp 52"
				// (from "ESP 5200 Series"), and the later one wins, so model is "esp 52".
				for (int i = 0; i < espModels.length; i++) {
					String candidate = espModels[i];
					if (candidate.endsWith("Series")) {
						int index = candidate.indexOf("0");
						if (index > 0) {
							candidate = candidate.substring(0, index);
						}
					}
					candidate = candidate.toLowerCase().trim();
					if ((makeAndModel != null && makeAndModel.toLowerCase().indexOf(candidate) >= 0) ||
							 (modelName != null && modelName.toLowerCase().indexOf(candidate) >= 0) ||
							 (deviceType != null && deviceType.toLowerCase().indexOf(candidate) >= 0) ||
							 (productName != null && productName.toLowerCase().indexOf(candidate) >= 0)
					) {
						match = BEST_MATCH;
						model = candidate;
					}
				}
			}
			if (match == BEST_MATCH) {
				// The title is the lowercased, possibly cut candidate such as "esp 52", not the
				// "Kodak ..." text listDrivers uses; the id becomes driverId plus "|||JBIG" or
				// "|||gziptok".
				result.add(new DriverEntry(needJbig ? driverId + "|||JBIG" : driverId + "|||gziptok", model, false, this));
			}
		}

		return result;
	}

	@Override
	public List<DriverEntry> listDrivers() {
		// Adds espModels entries with gziptok first, then espHeroModels entries with JBIG, using
		// the full model text rather than the cut form that detection matches.
		List<DriverEntry> result = new ArrayList<DriverEntry>();
		
		for (int i = 0; i < espModels.length; i++) {
			result.add(new DriverEntry(driverId + "|||gziptok", "Kodak " + espModels[i], false, this));
		}
		
		for (int i = 0; i < espHeroModels.length; i++) {
			result.add(new DriverEntry(driverId + "|||JBIG", "Kodak " + espHeroModels[i], false, this));
		}
		
		return result;
	}

	/**
	 * The suffix on entry.getId() reaches OplDriver unchanged.
	 */
	@Override
	public PrinterDriver createDriver(DriverEntry entry, TransportBase transport) {
		return new OplDriver(entry.getId(), entry.getName(), transport, context);
	}

	/**
	 * Any name containing driverId maps back to this driver, including the ids with JBIG and gziptok
	 * suffixes. Other names give null.
	 */
	@Override
	public PrinterDriver createDriverByName(String id, String title, TransportBase transport) {
		if (id.contains(driverId)) {
			return new OplDriver(id, title, transport, context);
		}
		return null;
	}

}
