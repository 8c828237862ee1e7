/*
 * Passes an SDK download failure to the listener on the provider's handler. It calls onError with
 * the exception wrapped in a CloudException and then reports Status.ERROR, the same pair the
 * provider sends for a bad argument.
 */
package com.torrofen.cloudapi.adobe;

import com.adobe.creativesdk.foundation.storage.AdobeAssetException;
import com.torrofen.cloudapi.exception.CloudException;
import com.torrofen.cloudapi.callback.ErrorType;
import com.torrofen.cloudapi.callback.Status;

final class DownloadErrorRunnable implements Runnable {

	final DownloadCallback owner;
	final AdobeAssetException error;
	
	DownloadErrorRunnable(DownloadCallback owner, AdobeAssetException error) {
		this.owner = owner;
		this.error = error;
	}

	@Override
	public void run() {
		owner.callback.onError(ErrorType.ERROR, new CloudException(error));
		owner.callback.onStatus(Status.ERROR);
	}
	
}
