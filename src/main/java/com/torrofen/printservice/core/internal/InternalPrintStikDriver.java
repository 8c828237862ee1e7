/*
 * Recognizes PlanOn PrintStik printers from device.model alone and builds RasterPrinterDriver2
 * instances for them. Detection and the single listed entry both use the bare driverId, so either
 * create method gets the same id.
 */
package com.torrofen.printservice.core.internal;

import com.torrofen.printservice.core.Printer;
import android.content.Context;

import com.torrofen.printservice.core.DriverEntry;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.driver.RasterPrinterDriver2;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class InternalPrintStikDriver extends InternalDriver {
	
	public InternalPrintStikDriver(Context context) {
		super(context, "internal|||planon_printstik", "Internal PrintStik driver", "", "");
	}

	/**
	 * device.model must be non-null. A match yields one entry whose id is the bare driverId and whose
	 * title is device.model as given.
	 */
	@Override
	public List<DriverEntry> detectDrivers(Printer device) {
		List<DriverEntry> result = new ArrayList<DriverEntry>();
		int match = NO_MATCH;
		String deviceModel = device.model.toLowerCase().trim();
		// The test runs on the lowercased, trimmed model and needs "planon" plus one of four
		// spellings; for example "PlanOn PrinterStick 900" lowers to text containing "planon" and
		// "printerstick", so it matches.
		if (deviceModel.contains("planon") && (deviceModel.contains("printstik") || deviceModel.contains("printstick") || deviceModel.contains("printerstik") || deviceModel.contains("printerstick"))) {
			match = BEST_MATCH;
		}
		if (match == BEST_MATCH) {
			result.add(new DriverEntry(driverId, device.model, false, this));
		}
		return result;
	}
	
	@Override
	public List<DriverEntry> listDrivers() {
		List<DriverEntry> result = new ArrayList<DriverEntry>();
		// This fixed title would itself pass the detectDrivers test.
		result.add(new DriverEntry(driverId, "PlanOn PrintStik", false, this));
		return result;
	}
	
	@Override
	public PrinterDriver createDriver(DriverEntry entry, TransportBase transport) {
		return new RasterPrinterDriver2(entry.getId(), entry.getName(), transport, context);
	}
	
	@Override
	public PrinterDriver createDriverByName(String id, String title, TransportBase transport) {
		// Any id containing "internal|||planon_printstik" yields a driver, and other ids give
		// null.
		if (id.contains(driverId)) {
			return new RasterPrinterDriver2(id, title, transport, context);
		}
		return null;
	}

}
