/*
 * Delivers one whole-number progress value to the download's listener on the provider's handler;
 * DownloadCallback posts only increasing values.
 */
package com.torrofen.cloudapi.adobe;

final class DownloadProgressRunnable implements Runnable {

	final DownloadCallback owner;
	final int progress;
	
	DownloadProgressRunnable(DownloadCallback owner, int progress) {
		this.owner = owner;
		this.progress = progress;
	}

	@Override
	public void run() {
		owner.callback.onProgress(progress);
	}
	
}
