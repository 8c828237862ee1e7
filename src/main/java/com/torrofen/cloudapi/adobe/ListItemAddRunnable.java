/*
 * Wraps one listed asset in an AdobeCloudFile and hands it to the listener. The wrapping happens
 * when the handler runs the task, not when the page arrives.
 */
package com.torrofen.cloudapi.adobe;

import com.adobe.creativesdk.foundation.storage.AssetBase;

final class ListItemAddRunnable implements Runnable {

	final FolderListCallback owner;
	final AssetBase asset;
	
	ListItemAddRunnable(FolderListCallback owner, AssetBase asset) {
		this.owner = owner;
		this.asset = asset;
	}

	@Override
	public void run() {
		owner.listener.onFile(new AdobeCloudFile(asset));
	}
	
}
