/*
 * Matches Datamax O'Neil label printers by their model, title or device-id manufacturer and model,
 * and offers one ThermalPrinterDriver entry under the family's fixed driverId. Detection builds
 * its own lowercased names here instead of calling prepare.
 */
package com.torrofen.printservice.core.internal;

import com.torrofen.printservice.core.Printer;
import android.content.Context;

import com.torrofen.printservice.core.DriverEntry;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.driver.ThermalPrinterDriver;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class DatamaxPrinterFamily extends InternalDriver {
	
    public DatamaxPrinterFamily(Context context) {
        super(context, "internal|||generic_datamax", "Internal generic Datamax O'Neil", "", "");
    }

	@Override
	public List<DriverEntry> detectDrivers(Printer printer) {
		List<DriverEntry> result = new ArrayList<DriverEntry>();
		
		// These locals hide any inherited fields of the same names. printer.model and
		// printer.title must not be null.
		String model = printer.model.toLowerCase().trim();
		String title = printer.title.toLowerCase().trim();
		String combined = null;
		if (printer.capabilities != null) {
			// Prefers the USB device-id keys and falls back to the plain MFG and MDL keys.
			String mfg = printer.capabilities.get("usb_MFG");
			if (mfg == null) {
				mfg = printer.capabilities.get("MFG");
			}
			String mdl = printer.capabilities.get("usb_MDL");
			if (mdl == null) {
				mdl = printer.capabilities.get("MDL");
			}
			// Both Hewlett-Packard spellings are shortened to "HP" before lowercasing.
			mfg = (mfg != null ? mfg.equalsIgnoreCase("Hewlett-Packard") || mfg.equalsIgnoreCase("Hewlett Packard") ? "HP" : mfg : null);
			mfg = (mfg != null ? mfg.toLowerCase() : null);
			combined = mdl;
			if (combined != null) {
				combined = combined.toLowerCase();
				// Prefixes the manufacturer unless the model already starts with it. For example,
				// mfg "datamax" and mdl "E-4205" give "datamax e-4205".
				if (mfg != null && (mfg.length() <= 0 || !combined.startsWith(mfg))) combined = mfg + " " + combined;
			} else {
				combined = mfg;
			}
		}
		// Both branches add the same entry. The second one catches "datamax" anywhere in the title
		// or combined text.
		if (model != null && model.startsWith("generic datamax") || model.indexOf("o'neil") >= 0 ||
		    model.indexOf("datamax") >= 0 || title != null && title.startsWith("generic datamax") || combined != null &&
		    combined.startsWith("generic datamax")) {
			result.add(new DriverEntry(driverId, "Datamax O'Neil microFlash", false, this));	
		} else if (model != null && model.toLowerCase().contains("datamax") || title != null && title.toLowerCase().contains("datamax") ||
                   combined != null && combined.toLowerCase().contains("datamax")) {
			result.add(new DriverEntry(driverId, "Datamax O'Neil microFlash", false, this));
		}
		return result;
	}

	@Override
	public List<DriverEntry> listDrivers() {
		List<DriverEntry> result = new ArrayList<DriverEntry>();
		// The listed entry passes true, while detected entries pass false.
		result.add(new DriverEntry(driverId, "Datamax O'Neil microFlash", true, this));
		return result;
	}

	@Override
	public PrinterDriver createDriver(DriverEntry driverEntry, TransportBase transport) {
		return new ThermalPrinterDriver(driverEntry.getId(), driverEntry.getName(), transport, context);
	}

	@Override
	public PrinterDriver createDriverByName(String id, String name, TransportBase transport) {
		// Accepts any id that contains this family's driverId.
		if (id.contains(driverId)) {
			return new ThermalPrinterDriver(id, name, transport, context);
		}
		return null;
	}	
}
