/*
 * Recognizes four Rego thermal models by exact name and builds ThermalPrinterDriver2 instances for
 * them. Detection first needs a rego prefix, then compares "Rego " plus each model name against
 * the device strings; listDrivers offers the same four names, all under the bare driverId.
 */
package com.torrofen.printservice.core.internal;

import com.torrofen.printservice.core.Printer;
import android.content.Context;

import com.torrofen.printservice.core.DriverEntry;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.driver.ThermalPrinterDriver2;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class InternalRegoDriver extends InternalDriver {
	
	protected static String regoModels[] = {"RG-MLP80A", "RG-MDP58B", "RG-MTP58B", "RG-MTP80B"};
	
	public InternalRegoDriver(Context context) {
		super(context, "internal|||rego", "Internal Rego driver", "", "");
	}

	@Override
	public List<DriverEntry> detectDrivers(Printer device) {
		List<DriverEntry> result = new ArrayList<DriverEntry>();
		int match = NO_MATCH;
		String title = null;
		// device.model must be non-null, while the other fields are inherited and may be null.
		String deviceModel = device.model.toLowerCase().trim();
		// Only deviceModel is lowercased here, so the deviceType and productName prefix tests are
		// case-sensitive.
		if (deviceModel.startsWith("rego") || (deviceType != null && deviceType.startsWith("rego")) || (productName != null && productName.startsWith("rego"))) {
			for (int i = 0; i < regoModels.length; i++) {
				String candidate = "Rego " + regoModels[i];
				// Whole strings must match, ignoring case: "REGO RG-MTP80B" matches but "Rego
				// RG-MTP80B v2" does not, and equalsIgnoreCase returns false on a null field.
				if (candidate.equalsIgnoreCase(deviceModel) || candidate.equalsIgnoreCase(modelName) || candidate.equalsIgnoreCase(deviceType) || candidate.equalsIgnoreCase(productName)) {
					match = BEST_MATCH;
					title = candidate;
				}
			}
		}
		if (match == BEST_MATCH) {
			// The title is the canonical candidate text, not the device's own spelling.
			result.add(new DriverEntry(driverId, title, false, this));
		}
		return result;
	}
	
	@Override
	public List<DriverEntry> listDrivers() {
		List<DriverEntry> result = new ArrayList<DriverEntry>();
		for (int i = 0; i < regoModels.length; i++) {
			result.add(new DriverEntry(driverId, "Rego " + regoModels[i], false, this));
		}
		return result;
	}
	
	@Override
	public PrinterDriver createDriver(DriverEntry entry, TransportBase transport) {
		return new ThermalPrinterDriver2(entry.getId(), entry.getName(), transport, context);
	}
	
	@Override
	public PrinterDriver createDriverByName(String id, String title, TransportBase transport) {
		if (id.contains(driverId)) {
			return new ThermalPrinterDriver2(id, title, transport, context);
		}
		return null;
	}

}
