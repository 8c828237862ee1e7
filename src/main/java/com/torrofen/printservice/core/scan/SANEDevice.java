package com.torrofen.printservice.core.scan;

/**
 * A scanner found by the SANE library; the native side fills the fields by these names.
 */
public class SANEDevice {

	public String name;
	public String vendor;
	public String model;

}
