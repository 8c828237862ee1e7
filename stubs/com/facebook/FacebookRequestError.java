/*
 * Stand-in for the Facebook SDK (it can't be had: its packages need repositories this build
 * can't reach), under the names its callers use. A failed Graph request.
 */
package com.facebook;

public class FacebookRequestError {

	private final String message;
	private final String detail;

	FacebookRequestError(String message, String detail) {
		this.message = message;
		this.detail = detail;
	}

	/** The error's message. */
	public String d() {
		return message;
	}

	/** The error's detail. */
	public String e() {
		return detail;
	}
}
