/*
 * Receives storage SDK events for one download and passes them to the library's DownloadCallback
 * by posting small Runnables to the provider's handler, so listener calls run on the handler's
 * thread. Cancellation, completion and error each remove the file from provider.downloads before
 * posting, so cancel() no longer reaches finished downloads.
 */
package com.torrofen.cloudapi.adobe;

import com.adobe.creativesdk.foundation.storage.AdobeAssetException;
import com.adobe.creativesdk.foundation.storage.AssetFile;
import com.adobe.creativesdk.foundation.storage.StorageCallback;

final class DownloadCallback implements StorageCallback<Boolean, AdobeAssetException> {

	final AdobeCloudProvider provider;
	final AssetFile assetFile;
	final com.torrofen.cloudapi.callback.DownloadCallback callback;
	
	final long size;

	/**
	 * The highest whole value posted so far. It starts at 0, so a value of 0 is never posted.
	 */
	int lastProgress;

	DownloadCallback(AdobeCloudProvider provider, AssetFile assetFile, com.torrofen.cloudapi.callback.DownloadCallback callback, long size) {
		this.provider = provider;
		this.assetFile = assetFile;
		this.callback = callback;
		this.size = size;
		
		lastProgress = 0;
	}

	@Override
	public void onCancellation() {
		provider.downloads.remove(assetFile);
		provider.handler.post(new DownloadCancelRunnable(this));
	}

	@Override
	public void onProgress(double value) {
		// without a known size, progress is reported as complete
		if (size != 0) {
			// Truncating and then testing for an increase posts each integer step once: the values
			// 12.3, 12.9 and 13.1 post only 12 and 13.
			int progress = (int) value;
			
			if (progress > lastProgress) {
				lastProgress = progress;
				provider.handler.post(new DownloadProgressRunnable(this, progress));
			}
		} else {
			// Every progress event of a zero-size download posts another 100.
			provider.handler.post(new DownloadStartRunnable(this));
		}
	}

	@Override
	public void onCompletion(Boolean result) {
		provider.downloads.remove(assetFile);
		provider.handler.post(new DownloadDoneRunnable(this));
	}

	@Override
	public void onError(AdobeAssetException error) {
		provider.downloads.remove(assetFile);
		provider.handler.post(new DownloadErrorRunnable(this, error));
	}

	@Override
	public void refresh() {
		// a download has nothing to refresh
	}

}
