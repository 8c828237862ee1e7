/*
 * Signals the end of a folder listing by reporting Status.OK to its listener on the provider's
 * handler.
 */
package com.torrofen.cloudapi.adobe;

import com.torrofen.cloudapi.callback.Status;

final class ListDoneRunnable implements Runnable {

	final FolderListCallback owner;
	
	ListDoneRunnable(FolderListCallback owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.listener.onStatus(Status.OK);
	}
	
}
