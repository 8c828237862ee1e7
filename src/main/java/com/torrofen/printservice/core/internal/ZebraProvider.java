/*
 * Recognizes Zebra and Zicox CPCL printers and serves all of them through PhotoPrinterDriver.
 * detectDrivers compares the printer's model, its title and a manufacturer-plus-model name built
 * from capabilities. It gives one generic Zebra entry for a Zebra prefix, or one entry per Zicox
 * model code it finds. listDrivers offers the Zebra entry and every Zicox model, all under one
 * driverId.
 */
package com.torrofen.printservice.core.internal;

import com.torrofen.printservice.core.Printer;
import android.content.Context;

import com.torrofen.printservice.core.DriverEntry;
import com.torrofen.printservice.core.driver.PhotoPrinterDriver;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class ZebraProvider extends InternalDriver {
	
	/**
	 * Codes are matched as lowercased substrings, so "HDT322" also matches a name containing
	 * "hdt322a".
	 */
	protected static String[] zicoxModels = { "XT4131A", "HDT312A", "HDM322A", "HDT322" };
	
	public ZebraProvider(Context context) {
		super(context, "internal|||generic_zebra", "Internal generic Zebra", "", "");
	}
	
	@Override
	public List<DriverEntry> detectDrivers(Printer printer) {
		List<DriverEntry> drivers = new ArrayList<DriverEntry>();
		String model = printer.model.toLowerCase().trim();
		String title = printer.title.toLowerCase().trim();
		String fullname = null;
		// usb_MFG/usb_MDL win over MFG/MDL. For example, MFG "Zicox" with MDL "XT4131A" gives
		// "zicox xt4131a", which passes the zicox prefix test and then matches the "xt4131a" code.
		if (printer.capabilities != null) {
			String mfg = printer.capabilities.get("usb_MFG");
			if (mfg == null) mfg = printer.capabilities.get("MFG");
			String mdl = printer.capabilities.get("usb_MDL");
			if (mdl == null) mdl = printer.capabilities.get("MDL");
			if (mfg != null) {
				if (mfg.equalsIgnoreCase("Hewlett-Packard")) mfg = "HP";
				else if (mfg.equalsIgnoreCase("Hewlett Packard")) mfg = "HP";
				mfg = mfg.toLowerCase();
			}
			if (mdl != null) {
				fullname = mdl.toLowerCase();
				if (mfg != null) { // let's always prepend mfg name unless mdl name starts with mfg manne
					if (!(mfg.length() > 0 &&  fullname.startsWith(mfg))) {
						fullname = mfg + " " + fullname;
					}
				}
			} else {
				fullname = mfg;
			}
		}
		// The Zebra test is checked first, so a printer matching both prefixes gets only the Zebra
		// entry.
		if ((model != null && model.startsWith("zebra")) || 
				(title != null && title.startsWith("zebra")) || 
				(fullname != null && fullname.startsWith("zebra"))) {
			// let's use generic zebra for zebra
			drivers.add(new DriverEntry(driverId, "Zebra (CPCL)", false, this));
		} else	if (
				model.startsWith("zicox") || 
				title.startsWith("zicox") || 
				(fullname != null && fullname.startsWith("zicox"))) {
			// There is no break here, so a name containing several codes yields several entries,
			// and one containing none yields an empty list.
			for (String m : zicoxModels) {
				String code = m.toLowerCase();
				if (
						model.contains(code) ||
						title.contains(code) || 
						(fullname != null && fullname.contains(code)
						)) {
					String name = "Zicox " + m + " (CPCL)";
					drivers.add(new DriverEntry(driverId, name, false, this));
				}
			}
		}
		return drivers;
	}

	@Override
	public List<DriverEntry> listDrivers() {
		List<DriverEntry> drivers = new ArrayList<DriverEntry>();
		// The Zebra entry comes first, then the four Zicox entries, all flagged true.
		drivers.add(new DriverEntry(driverId, "Zebra Mobile printer (CPCL)", true, this));
		for (String m : zicoxModels) {
			drivers.add(new DriverEntry(driverId, "Zicox " + m + " (CPCL)", true, this));
		}
		return drivers;
	}

	@Override
	public PrinterDriver createDriver(DriverEntry driverEntry, TransportBase transport) {
		return new PhotoPrinterDriver(driverEntry.getId(), driverEntry.getName(), transport, context);
	}

	@Override
	public PrinterDriver createDriverByName(String driverId, String driverName, TransportBase transport) {
		return (driverId.contains(this.driverId)) ? new PhotoPrinterDriver(driverId, driverName, transport, context) : null;
	}

}
