package com.torrofen.printservice.core.scan;

/**
 * A scanner the SANE library reports during device discovery; the native code fills the fields
 * by these names.
 */
public class SANEDevice {

	public String name;
	public String vendor;
	public String model;

}
