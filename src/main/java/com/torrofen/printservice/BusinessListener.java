package com.torrofen.printservice;

import java.util.Map;

/**
 * Follows a business print server discovery; onMessage carries the server's message, onResults
 * the values a full registration returns.
 */
public interface BusinessListener extends PrinterCallback {

	void onMessage(String message);

	void onResults(Map results);

}
