/* Stand-in for the Adobe Creative SDK's failure callback (the SDK can't be had). */
package com.adobe.creativesdk.foundation;

public interface FailureCallback<T> {

	void onError(T error);
}
