package com.torrofen.cloudapi.adobe;

import com.adobe.creativesdk.foundation.storage.AdobeAssetException;
import com.adobe.creativesdk.foundation.storage.c;
import com.adobe.creativesdk.foundation.storage.s;
import com.torrofen.cloudapi.listener.DownloadListener;

final class DownloadCallback implements s {

	final AdobeCloudProvider provider;
	final c assetFile;
	final DownloadListener callback;
	
	final long size;

	int lastProgress;

	DownloadCallback(AdobeCloudProvider provider, c assetFile, DownloadListener callback, long size) {
		this.provider = provider;
		this.assetFile = assetFile;
		this.callback = callback;
		this.size = size;
		
		lastProgress = 0;
	}

	@Override
	public void a() {
		provider.downloads.remove(assetFile);
		provider.handler.post(new DownloadCancelRunnable(this));
	}

	@Override
	public void a(double value) {
		// without a known size, progress is reported as complete
		if (size != 0) {
			int progress = (int) value;
			
			if (progress > lastProgress) {
				lastProgress = progress;
				provider.handler.post(new DownloadProgressRunnable(this, progress));
			}
		} else {
			provider.handler.post(new DownloadStartRunnable(this));
		}
	}

	@Override
	public void a(Object result) {
		provider.downloads.remove(assetFile);
		provider.handler.post(new DownloadDoneRunnable(this));
	}

	@Override
	public void b(Object failure) {
		AdobeAssetException error = (AdobeAssetException) failure;
		
		provider.downloads.remove(assetFile);
		provider.handler.post(new DownloadErrorRunnable(this, error));
	}

}
