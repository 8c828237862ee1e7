/*
 * Reports progress 100 to the listener; DownloadCallback posts this for downloads whose size is
 * zero.
 */
package com.torrofen.cloudapi.adobe;

final class DownloadStartRunnable implements Runnable {

	final DownloadCallback owner;
	
	DownloadStartRunnable(DownloadCallback owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.callback.onProgress(100);
	}
	
}
