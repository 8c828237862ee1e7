package com.torrofen.printservice;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Receives the drivers offered for a printer, by each of its connections.
 */
public interface ListListener {

	void onStart();

	void onResults(LinkedHashMap<ConnectionSpec, List<DriverHandleInfo>> drivers);

}
