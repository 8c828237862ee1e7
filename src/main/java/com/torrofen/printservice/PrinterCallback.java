package com.torrofen.printservice;

import java.util.List;

/**
 * Follows a printer search: its start, each update of the printers found so far, and its end.
 */
public interface PrinterCallback {

	void onStart();

	void onPrintersUpdated(List<Printer2> printers);

	void onFinished(PrintResult result);

}
