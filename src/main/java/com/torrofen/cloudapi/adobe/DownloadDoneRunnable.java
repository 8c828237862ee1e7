/*
 * Reports Status.OK to the download's listener on the provider's handler once the SDK signals
 * completion.
 */
package com.torrofen.cloudapi.adobe;

import com.torrofen.cloudapi.callback.Status;

final class DownloadDoneRunnable implements Runnable {

	final DownloadCallback owner;
	
	DownloadDoneRunnable(DownloadCallback owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.callback.onStatus(Status.OK);
	}
	
}
