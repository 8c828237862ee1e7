/*
 * Reports Status.CANCEL to the download's listener when the provider's handler runs it.
 */
package com.torrofen.cloudapi.adobe;

import com.torrofen.cloudapi.callback.Status;

final class DownloadCancelRunnable implements Runnable {

	final DownloadCallback owner;
	
	DownloadCancelRunnable(DownloadCallback owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.callback.onStatus(Status.CANCEL);
	}
	
}
