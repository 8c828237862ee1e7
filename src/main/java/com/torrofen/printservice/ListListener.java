package com.torrofen.printservice;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Receives the drivers found for a printer, by connection.
 */
public interface ListListener {

	void onStart();

	void onResults(LinkedHashMap<ConnectionSpec, List<DriverHandleInfo>> drivers);

}
