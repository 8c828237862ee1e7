package com.torrofen.cloudapi.adobe;

import com.adobe.creativesdk.foundation.storage.AdobeAssetException;
import com.adobe.creativesdk.foundation.storage.a_2;
import com.adobe.creativesdk.foundation.storage.c;
import com.adobe.creativesdk.foundation.storage.d;
import com.adobe.creativesdk.foundation.storage.q;
import com.torrofen.cloudapi.listener.FileListener;

import java.util.ArrayList;

final class FolderListCallback implements q {

	final AdobeCloudProvider provider;
	final FileListener listener;
	final d folder;
	
	FolderListCallback(AdobeCloudProvider provider, FileListener listener, d folder) {
		this.provider = provider;
		this.listener = listener;
		this.folder = folder;
	}

	@Override
	public void a(ArrayList<a_2> assets, int count) {
		for (a_2 assetBase : assets) {
			if (assetBase instanceof c || assetBase instanceof d) {
				provider.handler.post(new ListItemAddRunnable(this, assetBase));
			}
		}
		
		// keeps paging only while the listing has not been cancelled
		if (folder.f()) {
			if (provider.folders.contains(folder)) {
				folder.a(20, this);
			}
		} else {
			provider.folders.remove(folder);
			
			provider.handler.post(new ListDoneRunnable(this));
		}
	}

	@Override
	public void b(Object failure) {
		final AdobeAssetException error = (AdobeAssetException) failure;

		provider.folders.remove(folder);
		
		provider.handler.post(new ListErrorRunnable(this, error));
	}
	
}
