package com.torrofen.printservice;

import java.util.List;

/**
 * Follows a printer discovery: started, the printers found so far, finished with a result.
 */
public interface PrinterCallback {

	void onStart();

	void onPrintersUpdated(List<Printer2> printers);

	void onFinished(PrintResult result);

}
