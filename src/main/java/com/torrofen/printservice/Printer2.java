package com.torrofen.printservice;

import java.util.List;
import java.util.Vector;

/**
 * A printer as the manager and the UI see it; core.Printer implements it.
 */
public interface Printer2 {

	String getReadableName();

	String getTransportTypeName();

	void connectTransport(int number, ProgressListener listener);

	int getType();

	String getOwnerName();

	String getTitle();

	String getDescription();

	void setDescription(String description);

	List<ConnectionSpec> getTransports();

	void submitPrintJob(String jobId, Vector<PrintPage> pages, int copies, PrintProgressListener listener);

	void setContextType(ContextType type);

	PageSetup getParameterGroup();

	void setResolutionFor(int w, int h, ContextType mode);

	List<PrinterOption2> getOptionItems();

	List<ParameterValue> getOptionValues(PrinterOption2 optionItem);

	boolean setOptionValue(PrinterOption2 optionItem, ParameterValue optionValue);

	ParameterValue getOptionValue(PrinterOption2 optionItem);

}
