/* Stand-in for the Adobe Creative SDK's success callback (the SDK can't be had). */
package com.adobe.creativesdk.foundation;

public interface SuccessCallback<T> {

	void onCompletion(T result);

	void onCancellation();
}
