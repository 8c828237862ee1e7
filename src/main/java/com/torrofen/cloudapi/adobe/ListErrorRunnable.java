/*
 * Passes a listing failure to the listener on the provider's handler. onError gets the SDK
 * exception wrapped in a CloudException, followed by Status.ERROR, the same pair the provider
 * posts for a non-folder argument.
 */
package com.torrofen.cloudapi.adobe;

import com.adobe.creativesdk.foundation.storage.AdobeAssetException;
import com.torrofen.cloudapi.exception.CloudException;
import com.torrofen.cloudapi.callback.ErrorType;
import com.torrofen.cloudapi.callback.Status;

final class ListErrorRunnable implements Runnable {

	final FolderListCallback owner;
	final AdobeAssetException error;
	
	ListErrorRunnable(FolderListCallback owner, AdobeAssetException error) {
		this.owner = owner;
		this.error = error;
	}

	@Override
	public void run() {
		owner.listener.onError(ErrorType.ERROR, new CloudException(error));
		owner.listener.onStatus(Status.ERROR);
	}
	
}
