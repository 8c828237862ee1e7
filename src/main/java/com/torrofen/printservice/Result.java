package com.torrofen.printservice;

/*
 * Keeps information about internal job and printer state and error details
 */
public enum Result {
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
	ERROR_N5_PRINTER_NOT_READY, ERROR_WIFIDIRECT;

	/* Keep message here */
	private String message = "";
	
	/**
	 * Set the message for this state; null is ignored.
	 * @param message
	 */
	public void setMessage(String message) {
		// Each constant is one shared instance, so a message set here is seen by every holder of
		// this constant and stays until replaced; null keeps the previous one.
		if (message != null) {
			this.message = message;
		}
	}
	
	/**
	 * Return state related information as message
	 */
	public String getMessage() {
		String result = "";
		// OK always reports "OK"; a message set on it is never returned.
		switch (this) {
		case OK:
			result = "OK";
			break;

		default:
			result = message;
			break;
		}
		return result;
	}
}
