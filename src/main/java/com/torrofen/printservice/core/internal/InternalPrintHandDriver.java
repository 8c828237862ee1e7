/*
 * Offers a PrintHand client driver, backed by XmlPrinterDriver, for any detected device, with the
 * device title folded into the id; it never appears in the full list.
 */
package com.torrofen.printservice.core.internal;

import com.torrofen.printservice.core.Printer;
import android.content.Context;

import com.torrofen.printservice.core.DriverEntry;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.driver.XmlPrinterDriver;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class InternalPrintHandDriver extends InternalDriver {

	public InternalPrintHandDriver(Context context) {
		super(context, "internal|||phClient", "PrintHand client driver", "", "");
	}

	/**
	 * Offers one entry for every device without checking it. The id carries device.title after the
	 * separator, and model is the inherited field, which prepare fills from this device.
	 */
	@Override
	public List<DriverEntry> detectDrivers(Printer device) {
		prepare(device);
		List<DriverEntry> result = new ArrayList<DriverEntry>();
		result.add(new DriverEntry(driverId + "|||" + device.title, model, false, this));
		return result;
	}

	@Override
	public List<DriverEntry> listDrivers() {
		// An empty list means this driver is reachable only through detectDrivers.
		List<DriverEntry> result = new ArrayList<DriverEntry>();
		return result;
	}

	@Override
	public PrinterDriver createDriver(DriverEntry entry, TransportBase transport) {
		// The entry's id and name pass to XmlPrinterDriver as the entry holds them.
		return new XmlPrinterDriver(entry.getId(), entry.getName(), transport, context);
	}

	@Override
	public PrinterDriver createDriverByName(String id, String title, TransportBase transport) {
		// Ids from detectDrivers, such as driverId followed by "|||" and a title, contain driverId
		// and so pass this test.
		if (id.contains(driverId)) {
			return new XmlPrinterDriver(id, title, transport, context);
		}
		return null;
	}

}
