package com.torrofen.printservice;

/**
 * Outcome of an engine operation; the names mirror printingsdk.Result, and the detail is a
 * Result code. The detail is stored on the shared constant, as in printingsdk.Result.
 */
public enum PrintResult {
	OK,
	CANCEL,
	DISCOVER_ERROR,
	PRINTING_ERROR,
	SETUP_ERROR,
	LICENSE_ERROR,
	SCAN_ERROR;

	private Result detail = Result.EMPTY;

	public void setDetail(Result detail) {
		this.detail = detail;
	}

	/**
	 * OK always reports Result.OK, whatever setDetail stored.
	 */
	public Result getType() {
		return this == OK ? Result.OK : detail;
	}
}
