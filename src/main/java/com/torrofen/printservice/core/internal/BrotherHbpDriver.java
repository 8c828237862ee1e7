/*
 * Decides whether a Brother inkjet printer should use the HBP JPEG path and, if so, which of three
 * variants applies: BH9, BH11 or BHS13. detectDrivers reads the inherited model and capability
 * fields after prepare(printer) and scores them against the three variant tables. It returns at
 * most one entry, whose id carries both the matched name and the variant. listDrivers turns all
 * four tables into selectable entries. Both factory methods build a JpegPrinterDriver from an id
 * and a name, so the variant is passed on only inside the id string.
 */
package com.torrofen.printservice.core.internal;

import com.torrofen.printservice.core.Printer;
import android.content.Context;

import com.torrofen.printservice.core.DriverEntry;
import com.torrofen.printservice.core.driver.JpegPrinterDriver;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class BrotherHbpDriver extends InternalDriver {

	/**
	 * Only listDrivers reads this table, and its entries get ids with no variant suffix; detection
	 * looks at the three variant tables alone. Some names here also appear in those tables, so one
	 * model can be listed more than once under different ids.
	 */
	static String[] models = {
		"DCP-365CN", "DCP-373CW", "DCP-375CW", "DCP-377CW", "DCP-390CN", "DCP-391CN", "DCP-395CN", "DCP-535CN", "DCP-585CW", "DCP-593CW", "DCP-595CN", "DCP-595CW", "DCP-597CW",
		"DCP-J140W", "DCP-J152W", "DCP-J315W", "DCP-J515N", "DCP-J515W", "DCP-J715N", "DCP-J715W", 
		"MFC-253CW", "MFC-255CW", "MFC-257CW", "MFC-295CN", "MFC-490CN", "MFC-490CW", "MFC-495CN", "MFC-495CW", "MFC-695CDN", "MFC-790CW", "MFC-795CW", "MFC-930CDN", "MFC-935CDN", "MFC-990CW", 
		"MFC-J245", "MFC-J265W", "MFC-J270W", "MFC-J280W", "MFC-J285DW", "MFC-J410W", "MFC-J415W", "MFC-J425W", "MFC-J430W", "MFC-J435W", "MFC-J450DW", "MFC-J470DW", "MFC-J475DW",
		"MFC-J615N", "MFC-J615W", "MFC-J625DW", "MFC-J630W", "MFC-J650DW", "MFC-J825DW", "MFC-J835DW", "MFC-J850DN", "MFC-J870DW", "MFC-J875DW", "MFC-J950DN", 
		"DCP-6690CW", "MFC-5490CN", "MFC-5890CN", "MFC-5895CW", "MFC-6490CN", "MFC-6490CW", "MFC-6890CN", "MFC-6890CDW", 
		"MFC-J4310DW", "MFC-J4410DW", "MFC-J4510DW", "MFC-J4610DW", "MFC-J4710DW", "MFC-J5910DW", "MFC-J6510DW", "MFC-J6520DW", "MFC-J6710DW", "MFC-J6720DW", "MFC-J6910DW", "MFC-J6920DW"
	};

	/**
	 * Models whose exact name selects BH9. A hit is a case-insensitive comparison of "Brother "
	 * plus the entry against each of the four known model names.
	 */
	static String[] modelsBh9 = {
		"DCP-365CN", "DCP-373CW", "DCP-375CW", "DCP-377CW", "DCP-390CN", "DCP-391CN", "DCP-395CN", "DCP-535CN", "DCP-585CW", "DCP-593CW", "DCP-595CN", "DCP-595CW", "DCP-597CW",
		"DCP-J140W", "DCP-J315W", "DCP-J515N", "DCP-J515W", "DCP-J715N", "DCP-J715W",
		
		"MFC-253CW", "MFC-255CW", "MFC-257CW", "MFC-295CN", "MFC-490CN", "MFC-490CW", "MFC-495CN", "MFC-495CW", "MFC-695CDN", "MFC-790CW", "MFC-795CW", "MFC-930CDN", "MFC-935CDN", "MFC-990CW", 
		"MFC-J265W", "MFC-J270W", "MFC-J410W", "MFC-J415W", "MFC-J615N", "MFC-J615W", "MFC-J630W", "MFC-J850DN", "MFC-J885DW", "MFC-J950DN",
		"MFC-5490CN", "DCP-6690CW", "MFC-5890CN", "MFC-5895CW", "MFC-6490CN", "MFC-6490CW", "MFC-6890CN", "MFC-6890CDW", 

		"DCP-135C", "DCP-195C", "DCP-J100", "DCP-J105", "DCP-J125", "DCP-J132W", "DCP-J152W", "DCP-J172W", "DCP-J552DW", "DCP-J752DW", "DCP-T300", "DCP-T500W", "DCP-T700W", "MFC-T800W",
		"MFC-290C", "MFC-870CDN",
		"MFC-J200", "MFC-J220", "MFC-J285DW", "MFC-J450DW", "MFC-J470DW", "MFC-J475DW", "MFC-J650DW", "MFC-J680DW", "MFC-J745DW", "MFC-J870DW", "MFC-J875DW"
	};

	/**
	 * The BH11 and BHS13 tables are scanned after BH9, in that order, and each hit overwrites
	 * model and winner. If a name were in more than one table, the last table to match would
	 * decide the variant.
	 */
	static String[] modelsBh11 = {
		"DCP-J525N", "DCP-J525W", "DCP-J725N", "DCP-J725DW", "DCP-J925N", "DCP-J925DW",
		"MFC-J275W", "MFC-J280W", "MFC-J425W", "MFC-J430W", "MFC-J432W", "MFC-J435W", 
		"MFC-J540N",
		"MFC-J625DW", "MFC-J635DW", "MFC-J705D", "MFC-J740N", 
		"MFC-J810DN", "MFC-J825N", "MFC-J825DW", "MFC-J835DW", 
		"MFC-J840N", "MFC-J860DN", 
		"MFC-J940N", "MFC-J955DN",
		"MFC-J960DN",
		"MFC-J5910DW", "MFC-J5910CDW", 
		"MFC-J6310W", 
		"MFC-J6510DW",
		"MFC-J6710DW",
		"MFC-J6710CDW",
		"MFC-J6910DW",
		"MFC-J6910CDW"
	};

	static String[] modelsBhs13 = {
		"DCP-J4110DW", "DCP-J4120DW", "DCP-J4120N", "DCP-J4210N", "DCP-J4215N", "DCP-J4220N", "DCP-J4225N", 
		"MFC-J2310", "MFC-J2320", "MFC-J2510", "MFC-J2720", "MFC-J3520", "MFC-J3720",
		"MFC-J4305DW", "MFC-J4310DW", "MFC-J4315DW", "MFC-J4320DW",
		"MFC-J4405DW", "MFC-J4410DW", "MFC-J4415DW", "MFC-J4420DW",
		"MFC-J4505DW", "MFC-J4510DW", "MFC-J4515DW", "MFC-J4510N",
		"MFC-J4605DW", "MFC-J4610DW", "MFC-J4615DW", "MFC-J4620DW", "MFC-J4625DW", 
		"MFC-J4710DW", "MFC-J4720N", "MFC-J4725N", "MFC-J4810DN", "MFC-J4910CDW", 
		"MFC-J5320DW", "MFC-J5520DW", "MFC-J5620DW", "MFC-J5620CDW", "MFC-J5625DW", "MFC-J5720DW", "MFC-J5720CDW", "MFC-J5820DN", "MFC-J5920DW",
		"MFC-J6520DW", "MFC-J6720DW", "MFC-J6920DW", "MFC-J6925DW"	
	};

	public BrotherHbpDriver(Context context) {
		super(context, "internal|||generic_hbp_jpeg", "Internal HBP driver", "", "");
	}
	
	@Override
	public List<DriverEntry> detectDrivers(Printer printer) {
		// Runs before any of the inherited model, mimetype and prnModels fields are read below.
		prepare(printer);
		
		List<DriverEntry> result = new ArrayList<DriverEntry>();
		
		// The printer passes when any model name begins with "brother", when it advertises the HBP
		// MIME type, or when prnModels lists HBP. ippModel, mimetypes and prnModels must be
		// non-null here, while usbModel and lprModel may be null.
		if ((
			ippModel.startsWith("generic brother inkjet") || ippModel.startsWith("brother") || (usbModel != null && usbModel.startsWith("brother")) || (lprModel != null && lprModel.startsWith("brother")) || 
			mimetypes.indexOf("application/vnd.brother-hbp") >= 0 || 
			prnModels.indexOf("HBP") >= 0
			)) {
			boolean advertisesHbp = mimetypes.indexOf("application/vnd.brother-hbp") >= 0 || prnModels.indexOf("HBP") >= 0;

			// a model number with fewer than four digits after the dash
			boolean shortModel = false;
			String[] names = {ippModel, usbModel, lprModel, uriModel};
			for (int i=0; i<names.length; i++) {
				String current = names[i];
				if (current != null) {
					// indexOf returns -1 when there is no dash, which makes start 0, so names
					// without a dash are skipped. Otherwise letters after the dash are skipped up
					// to the first digit, and the digit run is measured. "brother mfc-j470dw"
					// gives 470, length 3, so shortModel becomes true; "brother mfc-j4710dw" gives
					// 4710 and leaves it unchanged.
					int start = current.indexOf("-") + 1;
					if (start != 0) {
						while (start < current.length() && (current.charAt(start) < '0' || current.charAt(start) > '9')) {
							start++;
						}
						int end = start;
						while (end < current.length() && current.charAt(end) >= '0' && current.charAt(end) <= '9') {
							end++;
						}
						// shortModel is never reset, so one short name among the four is enough.
						if (end - start < 4) {
							shortModel = true;
						}
						for (; end < current.length(); end++) {
							if (current.charAt(end) == 'd') {
							}
						}
					}
				}
			}

			String model = null;
			String winner = null;
			// A generic IPP name is always BEST_MATCH, and its variant comes from the "(bhs13)" or
			// "(bh11)" suffix, with BH9 as the default. Otherwise the score is GOOD_MATCH when HBP is
			// advertised or the model number is short, and NO_MATCH when not.
			int score = NO_MATCH;

			if (ippModel.startsWith("generic brother inkjet")) {
				score = BEST_MATCH;
				if (ippModel.endsWith("(bhs13)")) {
					model = "BHS13";
				} else {
					if (ippModel.endsWith("(bh11)")) {
						model = "BH11";
					} else {
						model = "BH9";
					}
				}
			} else {
				score = (advertisesHbp || shortModel) ? GOOD_MATCH : NO_MATCH;
			}
			
			// BH9
			for (int i=0; i<modelsBh9.length; i++) {
				String candidate = "Brother " + modelsBh9[i];
				if (candidate.equalsIgnoreCase(ippModel) ||
					candidate.equalsIgnoreCase(uriModel) ||
					candidate.equalsIgnoreCase(usbModel) ||
					candidate.equalsIgnoreCase(lprModel)) {
					model = "BH9";
					score = BEST_MATCH;
					winner = candidate;
					break;
				}
			}

			// BH11
			for (int i=0; i<modelsBh11.length; i++) {
				String candidate = "Brother " + modelsBh11[i];
				if (candidate.equalsIgnoreCase(ippModel) ||
					candidate.equalsIgnoreCase(uriModel) ||
					candidate.equalsIgnoreCase(usbModel) ||
					candidate.equalsIgnoreCase(lprModel)) {
					model = "BH11";
					score = BEST_MATCH;
					winner = candidate;
					break;
				}
			}
			
			// BHS13
			for (int i=0; i<modelsBhs13.length; i++) {
				String candidate = "Brother " + modelsBhs13[i];
				if (candidate.equalsIgnoreCase(ippModel) ||
					candidate.equalsIgnoreCase(uriModel) ||
					candidate.equalsIgnoreCase(usbModel) ||
					candidate.equalsIgnoreCase(lprModel)) {
					model = "BHS13";
					score = BEST_MATCH;
					winner = candidate;
					break;
				}
			}
			// Only BEST_MATCH or GOOD_MATCH is set in this method, so a NO_MATCH score yields an empty list.
			// With no table match, winner is null, and string concatenation writes it into the id
			// as the text "null". The flag is true only for GOOD_MATCH.
			if (score == BEST_MATCH || score == GOOD_MATCH || score == DEFAULT_MATCH) {
				// The id joins driverId, the matched table name and the variant, e.g.
				// "internal|||generic_hbp_jpeg" + "Brother MFC-J470DW" + "BH9". The matched name
				// also becomes the entry name.
				result.add(new DriverEntry(driverId+winner+model, winner, (score == GOOD_MATCH ? true : false), this));				
			}
		}
		
		return result;
	}

	@Override
	public List<DriverEntry> listDrivers() {
		List<DriverEntry> result = new ArrayList<DriverEntry>();
		
		// The generic entry is the only flagged one and the only one whose id is driverId itself.
		// Every model entry gets a "brother_" id, with a BH9, BH11 or BHS13 suffix except for the
		// plain models table.
		result.add(new DriverEntry(driverId, "generic brother inkjet", true, this));
	
		for (int i=0; i<models.length; i++) {
			result.add(new DriverEntry("brother_" + models[i], "Brother " + models[i], false, this));
		}
	
		for (int i=0; i<modelsBh9.length; i++) {
			result.add(new DriverEntry("brother_" + modelsBh9[i] + "BH9", "Brother " + modelsBh9[i], false, this));
		}
	
		for (int i=0; i<modelsBh11.length; i++) {
			result.add(new DriverEntry("brother_" + modelsBh11[i] + "BH11", "Brother " + modelsBh11[i], false, this));
		}
	
		for (int i=0; i<modelsBhs13.length; i++) {
			result.add(new DriverEntry("brother_" + modelsBhs13[i] + "BHS13", "Brother " + modelsBhs13[i], false, this));
		}
	
		return result;
	}

	@Override
	public PrinterDriver createDriver(DriverEntry entry, TransportBase transport) {
		// Builds from whatever id and name the entry holds, without the driverId check that
		// createDriverByName makes.
		return new JpegPrinterDriver(entry.getId(), entry.getName(), transport, context);
	}
	
	@Override
	public PrinterDriver createDriverByName(String id, String model, TransportBase transport) {
		// Returns null unless driverId appears anywhere in id; it does not have to be at the
		// start.
		if (id.contains(driverId)) {
			return new JpegPrinterDriver(id, model, transport, context);
		} else {
			return null;
		}
	}
	
}
