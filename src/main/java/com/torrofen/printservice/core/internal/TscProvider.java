/*
 * Recognizes TSC Alpha label printers and serves them through TsplPrinterDriver. detectDrivers
 * compares the printer's model, its title and a manufacturer-plus-model name built from the
 * MFG/MDL capabilities against "TSC <model>" names. When the brand matches but no model does, it
 * falls back to a generic TSC entry.
 */
package com.torrofen.printservice.core.internal;

import com.torrofen.printservice.core.Printer;
import android.content.Context;

import com.torrofen.printservice.core.DriverEntry;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.driver.TsplPrinterDriver;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class TscProvider extends InternalDriver {

	protected static String[] alphaModels = { "Alpha-4L", "Alpha-3R", "Alpha-4R" };

	public TscProvider(Context context) {
		super(context, "internal|||tsc_alpha", "Internal TSC driver", "", "");
	}

	@Override
	public List<DriverEntry> detectDrivers(Printer printer) {
		boolean match = false;
		List<DriverEntry> drivers = new ArrayList<DriverEntry>();
		String model = printer.model.toLowerCase().trim();
		String title = printer.title.toLowerCase().trim();
		String fullname = null;
		// usb_MFG/usb_MDL win over MFG/MDL. For example, MFG "TSC" with MDL "Alpha-4L" gives "tsc
		// alpha-4l", while MDL "TSC Alpha-4L" gives the same name without a doubled prefix. With
		// no model key, fullname is just the manufacturer, possibly null.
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
					// An empty manufacturer is still prepended, so MDL "Alpha-4L" becomes "
					// alpha-4l" with a leading space.
					if (!(mfg.length() > 0 &&  fullname.startsWith(mfg))) {
						fullname = mfg + " " + fullname;
					}
				}
			} else {
				fullname = mfg;
			}
		}
		if (model.startsWith("tsc") || title.startsWith("tsc") || (fullname != null && fullname.startsWith("tsc"))) {
			for (String m : alphaModels) {
				final String name = "TSC " + m;
				// equalsIgnoreCase returns false for a null fullname, so no separate null check is
				// needed here.
				if (name.equalsIgnoreCase(model) || name.equalsIgnoreCase(title) || name.equalsIgnoreCase(fullname)) {
					// match is still false when passed here; it is set afterwards only to skip the
					// generic fallback below.
					drivers.add(new DriverEntry(driverId, name, match, this));
					match = true;
					break;
				}
			}
			if (!match) {
				drivers.add(new DriverEntry(driverId, "TSC Generic", match, this));
			}
		}
		return drivers;
	}

	@Override
	public List<DriverEntry> listDrivers() {
		List<DriverEntry> drivers = new ArrayList<DriverEntry>();
		for (String m : alphaModels) {
			drivers.add(new DriverEntry(driverId, "TSC " + m, false, this));
		}
		// The generic entry is listed last and is the only one flagged true.
		drivers.add(new DriverEntry(driverId, "TSC Generic", true, this));
		return drivers;
	}

	@Override
	public PrinterDriver createDriver(DriverEntry driverEntry, TransportBase transport) {
		return new TsplPrinterDriver(driverEntry.getId(), driverEntry.getName(), transport, context);
	}

	@Override
	public PrinterDriver createDriverByName(String driverId, String driverName, TransportBase transport) {
		return (driverId.contains(this.driverId)) ? new TsplPrinterDriver(driverId, driverName, transport, context) : null;
	}

}
