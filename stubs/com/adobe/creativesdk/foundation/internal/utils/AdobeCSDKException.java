/* Stand-in for the Adobe Creative SDK's base exception (the SDK can't be had); the data is its message. */
package com.adobe.creativesdk.foundation.internal.utils;

import java.util.HashMap;

public class AdobeCSDKException extends Exception {

	public AdobeCSDKException(HashMap<String, Object> data, Exception cause) {
		super(data == null ? null : data.toString(), cause);
	}
}
