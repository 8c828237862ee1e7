package com.torrofen.cloudapi.callback;

import com.torrofen.cloudapi.exception.CloudException;

/**
 * Calls arrive on the main thread: zero or more onError, then one onStatus.
 */
public interface CloudCallback {

	void onError(ErrorType type, CloudException error);

	void onStatus(Status status);
}
