/*
 * Handles page results for one folder listing started by AdobeCloudProvider.listFiles. Each file
 * or folder in a page is posted to the listener as an AdobeCloudFile, and other asset kinds are
 * skipped. After that, the next page of 20 is requested with this same callback; when no pages
 * remain, the folder is removed from provider.folders and Status.OK is posted. An error also
 * removes the folder and then posts the error.
 */
package com.torrofen.cloudapi.adobe;

import com.adobe.creativesdk.foundation.storage.AdobeAssetException;
import com.adobe.creativesdk.foundation.storage.AssetBase;
import com.adobe.creativesdk.foundation.storage.AssetFile;
import com.adobe.creativesdk.foundation.storage.AssetFolder;
import com.adobe.creativesdk.foundation.storage.PageListener;
import com.torrofen.cloudapi.callback.FileListener;

import java.util.ArrayList;

final class FolderListCallback implements PageListener {

	final AdobeCloudProvider provider;
	final FileListener listener;
	final AssetFolder folder;
	
	FolderListCallback(AdobeCloudProvider provider, FileListener listener, AssetFolder folder) {
		this.provider = provider;
		this.listener = listener;
		this.folder = folder;
	}

	@Override
	public void onPageLoaded(ArrayList<AssetBase> assets, int count) {
		for (AssetBase assetBase : assets) {
			if (assetBase instanceof AssetFile || assetBase instanceof AssetFolder) {
				provider.handler.post(new ListItemAddRunnable(this, assetBase));
			}
		}
		
		// keeps paging only while the listing has not been cancelled
		if (folder.hasMorePages()) {
			if (provider.folders.contains(folder)) {
				// Reusing this callback makes every page of one listing share the same listener
				// and folder.
				folder.loadPage(20, this);
			}
		} else {
			provider.folders.remove(folder);
			
			provider.handler.post(new ListDoneRunnable(this));
		}
	}

	@Override
	public void onError(final AdobeAssetException error) {
		// The folder is removed before posting, so provider.folders lists only listings still in
		// progress.
		provider.folders.remove(folder);
		
		provider.handler.post(new ListErrorRunnable(this, error));
	}
	
}
