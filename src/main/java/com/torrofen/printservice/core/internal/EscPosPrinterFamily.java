/*
 * Recognises Epson ESC/POS receipt printers, mainly the TM-P80, from the names that prepare sets
 * up, and returns a single EscPosDriver entry under the fixed driverId.
 */
package com.torrofen.printservice.core.internal;

import com.torrofen.printservice.core.Printer;
import android.content.Context;

import com.torrofen.printservice.core.DriverEntry;
import com.torrofen.printservice.core.driver.EscPosDriver;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class EscPosPrinterFamily extends InternalDriver {
	
    public EscPosPrinterFamily(Context context) {
        super(context, "internal|||generic_escpos", "Internal generic Epson ESC/POS", "", "");
    }

	@Override
	public List<DriverEntry> detectDrivers(Printer printer) {
		prepare(printer);
		List<DriverEntry> result = new ArrayList<DriverEntry>();

		// Matches when the model contains "ESC/POS", or when the model, title or combined text
		// names the TM-P80 in one of the two spellings tested.
		if (model != null && model.startsWith("Epson TM-P80") || model.indexOf("ESC/POS") > 0 ||
		    model.indexOf("ESC/POS") >= 0 || model.indexOf("epson tm-p80") >= 0 ||
		    title != null && title.startsWith("epson tm-p80") || combined != null &&
		    combined.indexOf("epson tm-p80") >= 0) {
			result.add(new DriverEntry(driverId, "Internal Generic Epson ESC/POS", false, this));
		} else {
			return result;
		}
		return result;
	}

	@Override
	public List<DriverEntry> listDrivers() {
		List<DriverEntry> result = new ArrayList<DriverEntry>();
		// The listed entry passes true, while the detected entry passes false.
		result.add(new DriverEntry(driverId, "Internal generic Epson ESC/POS", true, this));
		return result;
	}

	@Override
	public PrinterDriver createDriver(DriverEntry driverEntry, TransportBase transport) {
		return new EscPosDriver(driverEntry.getId(), driverEntry.getName(), transport, context);
	}

	@Override
	public PrinterDriver createDriverByName(String id, String name, TransportBase transport) {
		// Returns null for an id that does not contain this family's driverId.
		if (id.contains(driverId)) {
			return new EscPosDriver(id, name, transport, context);
		}
		return null;
	}
}
