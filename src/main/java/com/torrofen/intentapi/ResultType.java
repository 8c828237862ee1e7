package com.torrofen.intentapi;

/**
 * Detail of a result as the intent API's client sees it: the engine's result codes under the same
 * names (PrintingService maps them by name), plus those of the licence check and the renderer.
 * Each constant carries the last message set on it.
 */
public enum ResultType {
	OK,
	CANCEL,
	EMPTY,
	ERROR_EXCEPTION,
	ERROR_ETHERNET,
	ERROR_BLUETOOTH,
	ERROR_CLOUD,
	ERROR_CLOUD_AUTHORIZATION_FAILED,
	ERROR_SMB,
	ERROR_BUSINESS_PRINTERS,
	ERROR_TRANSPORT,
	ERROR_DRIVER,
	ERROR_LIBRARY_PACK_NOT_INSTALLED,
	ERROR_LIBRARY_PACK_INSTALLATION,
	ERROR_INTERNAL,
	ERROR_UNAUTHORIZED,
	ERROR_PRINTER_UNSUPPORTED,
	ERROR_PRINTER_OFF_NETWORK_UNREACHABLE,
	ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE,
	ERROR_FREE_VERSION,
	ERROR_NO_CONNECTION,
	ERROR_SCANNING,
	ERROR_N5_PRINTER_NOT_READY,
	ERROR_WIFIDIRECT,
	ERROR_LICENSE_CHECK,
	ERROR_PASSWORD,
	ERROR_PRINTER_NOT_INSTALLED;

	private String message = "";

	/**
	 * Null keeps the previous message.
	 */
	public void setMessage(String message) {
		if (message != null) {
			this.message = message;
		}
	}

	public String getMessage() {
		return message;
	}
}
