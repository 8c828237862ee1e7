package com.torrofen.printservice.core.internal;

import com.torrofen.printservice.core.Printer;
import android.content.Context;

import com.torrofen.printservice.core.DriverEntry;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.driver.RollPrinterDriver;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class InternalPrtDriver extends InternalDriver {
	
	protected static String mptModels[] = {"MPT-II", "MPT-III"};
	
	public InternalPrtDriver(Context context) {
		super(context, "internal|||prt_mpt", "Internal PRT driver", "", "");
	}

	/**
	 * device.model must be non-null. "prt" and "mpt" may appear anywhere, in any case, so "PRT
	 * MPT-II" matches. The entry uses the bare driverId as id and keeps device.model as its title.
	 */
	@Override
	public List<DriverEntry> detectDrivers(Printer device) {
		List<DriverEntry> result = new ArrayList<DriverEntry>();
		int match = NO_MATCH;
		String deviceModel = device.model.toLowerCase().trim();
		if (deviceModel.contains("prt") && deviceModel.contains("mpt")) {
			match = BEST_MATCH;
		}
		if (match == BEST_MATCH) {
			result.add(new DriverEntry(driverId, device.model, false, this));
		}
		return result;
	}

	/**
	 * These titles, such as "PRT MPT-III", would also pass the detectDrivers test.
	 */
	@Override
	public List<DriverEntry> listDrivers() {
		List<DriverEntry> result = new ArrayList<DriverEntry>();
		for (int i = 0; i < mptModels.length; i++) {
			result.add(new DriverEntry(driverId, "PRT " + mptModels[i], false, this));
		}
		return result;
	}

	@Override
	public PrinterDriver createDriver(DriverEntry entry, TransportBase transport) {
		return new RollPrinterDriver(entry.getId(), entry.getName(), transport, context);
	}

	@Override
	public PrinterDriver createDriverByName(String id, String title, TransportBase transport) {
		if (id.contains(driverId)) {
			return new RollPrinterDriver(id, title, transport, context);
		}
		return null;
	}

}
