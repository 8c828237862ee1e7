/*
 * Stand-in for the Facebook SDK (it can't be had: its packages need repositories this build
 * can't reach), under the names its callers use. A failure of the SDK.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException(String message) {
		super(message);
	}
}
