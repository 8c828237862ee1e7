package com.starmicronics.stario;

/**
 * Stand-in for the StarIO device SDK's printer status: only the flags its callers read.
 */
public class StarPrinterStatus {

	public boolean offline;
	public boolean coverOpen;
	public boolean receiptPaperEmpty;
}
