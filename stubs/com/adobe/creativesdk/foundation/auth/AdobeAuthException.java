/* Stand-in for the Adobe Creative SDK's sign-in exception (the SDK can't be had). */
package com.adobe.creativesdk.foundation.auth;

public class AdobeAuthException extends Exception {

	public AdobeAuthException(Throwable cause) {
		super(cause);
	}
}
