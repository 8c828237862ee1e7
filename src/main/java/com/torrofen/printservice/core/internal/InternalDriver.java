package com.torrofen.printservice.core.internal;

import android.content.Context;

import com.torrofen.printservice.core.DriverEntry;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.List;
import java.util.Map;

/**
 * Base of the driver families (driver packs). A family detects the drivers that fit a printer,
 * lists all of its drivers and creates a driver for an entry or a saved driver id. Families whose
 * work lies in a downloaded pack name its key, version and check file.
 */
public abstract class InternalDriver {

	public static final int NO_MATCH = 0;
	public static final int DEFAULT_MATCH = 1;
	public static final int GOOD_MATCH = 2;
	public static final int BEST_MATCH = 3;

	/** Kyocera models offered with the generic PCL lines of a data file. */
	protected static final String[] kyoceraPcl5eModels = { "FS-1020D", "FS-1120D", "FS-2020D", "FS-4020DN" };
	protected static final String[] kyoceraPcl5cModels = { "FS-C5100DN", "FS-C5200DN", "FS-C5300DN" };

	protected Context context;
	protected String driverId;
	protected String vendor;
	protected String family;
	protected String group;
	private String packName;
	private String version;
	private String fileName;

	// Readings of the printer last passed to prepare(), lowercased unless said otherwise.
	protected String model;
	protected String alternateModel;
	protected String title;
	protected String combined;
	/** Name of the driver saved with the printer, preferred when the printer had one set up. */
	protected String name;
	protected boolean preferred;
	protected String ippModel;
	protected String usbModel;
	protected String lprModel;
	protected String uriModel;
	protected String makeAndModel;
	protected String modelName;
	protected String deviceType;
	protected String productName;
	protected String lowerModel;
	protected String lowerMfg;
	protected String lowerMdl;
	/** Document formats ("pdl") and command set ("CMD") as the printer reports them. */
	protected String mimetypes;
	protected String documentFormats;
	protected String prnModels;
	protected String commandSet;

	public InternalDriver(Context context, String driverId, String packName, String version, String fileName) {
		this.context = context;
		this.driverId = driverId;
		this.packName = packName;
		this.version = version;
		this.fileName = fileName;
	}

	public abstract List<DriverEntry> detectDrivers(Printer printer);

	public abstract List<DriverEntry> listDrivers();

	public abstract PrinterDriver createDriver(DriverEntry entry, TransportBase transport);

	public abstract PrinterDriver createDriverByName(String driverId, String driverName, TransportBase transport);

	/**
	 * Reads the printer's model, title and IEEE 1284 device id (MFG, MDL, CMD) and its document
	 * formats into the fields the families match against.
	 */
	protected void prepare(Printer printer) {
		Map<String, String> capabilities = printer.capabilities;
		String mfg = capability(capabilities, "usb_MFG", "MFG");
		String mdl = capability(capabilities, "usb_MDL", "MDL");
		if (mfg != null && (mfg.equalsIgnoreCase("Hewlett-Packard") || mfg.equalsIgnoreCase("Hewlett Packard"))) {
			mfg = "HP";
		}
		lowerMfg = lower(mfg);
		lowerMdl = lower(mdl);
		combined = lowerMdl;
		if (combined != null && lowerMfg != null && !combined.startsWith(lowerMfg)) {
			combined = lowerMfg + " " + combined;
		} else if (combined == null) {
			combined = lowerMfg;
		}
		model = printer.model != null ? printer.model.toLowerCase().trim() : "";
		title = lower(printer.title);
		String product = capability(capabilities, "product", null);
		if (product != null) {
			product = product.replace("(", "").replace(")", "");
		}
		alternateModel = lower(product);
		name = printer.driverReadableName;
		preferred = printer.driverName != null && printer.driverName.length() > 0;

		ippModel = model;
		lowerModel = model;
		makeAndModel = model;
		usbModel = combined;
		deviceType = combined;
		lprModel = title;
		modelName = title;
		uriModel = alternateModel;
		productName = alternateModel;

		String pdl = capability(capabilities, "pdl", null);
		mimetypes = pdl != null ? pdl : "";
		documentFormats = mimetypes;
		String cmd = capability(capabilities, "usb_CMD", "CMD");
		prnModels = cmd != null ? cmd : "";
		commandSet = prnModels;
	}

	private static String capability(Map<String, String> capabilities, String key, String otherKey) {
		if (capabilities == null) {
			return null;
		}
		String value = capabilities.get(key);
		if (value == null && otherKey != null) {
			value = capabilities.get(otherKey);
		}
		return value;
	}

	private static String lower(String value) {
		return value != null ? value.toLowerCase().trim() : null;
	}

	/** The family's name, or for a data-file family the vendor of its header. */
	public String getName() {
		return packName.length() > 0 ? packName : vendor;
	}

	/**
	 * The pack's key: its preference key, folder and first field of its pack file name; for a
	 * data-file family, the first field of its header.
	 */
	public String getKey() {
		return vendor != null ? vendor : driverId;
	}

	/** The pack's version; a data-file family's version is the group of its header. */
	public String getVersion() {
		return version.length() > 0 ? version : group;
	}

	/**
	 * The file that shows the pack is installed (made executable after extraction): a data-file
	 * family's executable, the last field of its header. Internal families name none: their id,
	 * which holds "internal", tells the pack manager so.
	 */
	public String getFileName() {
		return fileName.length() > 0 ? fileName : driverId;
	}
}
