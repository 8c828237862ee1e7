package com.torrofen.printservice;

import java.util.List;

/**
 * A printer or scanner option with its list of values.
 */
public interface PrinterOption2 {

	String getId();

	String getName();

	List<ParameterValue> getValuesList();

	ParameterValue getValue();

}
