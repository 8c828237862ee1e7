package com.torrofen.cloudapi.adobe;

import com.adobe.creativesdk.foundation.storage.a_2;

final class ListItemAddRunnable implements Runnable {

	final FolderListCallback owner;
	final a_2 asset;
	
	ListItemAddRunnable(FolderListCallback owner, a_2 asset) {
		this.owner = owner;
		this.asset = asset;
	}

	@Override
	public void run() {
		owner.listener.onItem(new AdobeCloudFile(asset));
	}
	
}
