package com.torrofen.cloudapi.exception;

/**
 * The service refused the stored sign-in; callers log the user out.
 */
public class CloudAuthException extends CloudException {

	public CloudAuthException(String message) {
		super(message);
	}
}
