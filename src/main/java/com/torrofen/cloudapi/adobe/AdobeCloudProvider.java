/*
 * Implements CloudService over the storage SDK, wrapping the root folder and listed items as
 * AdobeCloudFile. listFiles and download start asynchronous SDK requests whose callbacks,
 * FolderListCallback and DownloadCallback, post results through the inherited handler. The two
 * vectors record work in progress, and those callbacks remove entries when they finish. cancel()
 * uses the vectors to abort downloads and stop further paging.
 */
package com.torrofen.cloudapi.adobe;

import android.content.Context;
import android.content.Intent;

import com.adobe.creativesdk.foundation.storage.AssetFile;
import com.adobe.creativesdk.foundation.storage.AssetFolder;
import com.torrofen.cloudapi.AppCredentials;
import com.torrofen.cloudapi.CloudFile;
import com.torrofen.cloudapi.CloudResources;
import com.torrofen.cloudapi.CloudService;
import com.torrofen.cloudapi.exception.CloudException;
import com.torrofen.cloudapi.callback.ErrorType;
import com.torrofen.cloudapi.callback.FileListener;
import com.torrofen.cloudapi.callback.Status;

import java.io.File;
import java.util.Vector;

public final class AdobeCloudProvider extends CloudService {

	/**
	 * Downloads in flight. cancel() locks this vector while it iterates, because callbacks remove
	 * entries from it.
	 */
	Vector<AssetFile> downloads = new Vector<AssetFile>();
	/**
	 * Folders still being listed. FolderListCallback loads the next page only while its folder is
	 * in this vector.
	 */
	Vector<AssetFolder> folders = new Vector<AssetFolder>();

	public AdobeCloudProvider(AppCredentials credentials, Context context) {
		super(credentials, context, "adobe");
		
		// Runs in the constructor, so the SDK has the context and credentials before any listing
		// or download.
		initSdk();
	}

	@Override
	public String getAccountName() {
		return context.getString(CloudResources.Strings.cloudapi_adobe);
	}

	@Override
	public CloudFile getRootFolder() {
		return new AdobeCloudFile(AssetFolder.createRoot());
	}
	
	private void initSdk() {
		com.adobe.creativesdk.foundation.a_2.a(new AdobeAppContext(context, credentials));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	@Override
	public void listFiles(final CloudFile directory, final FileListener listener) {
		// Rejection goes through the handler, so the listener gets onError and then Status.ERROR
		// asynchronously, the same way as real results.
		if (!directory.isFolder()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onError(ErrorType.ERROR, new CloudException(new IllegalArgumentException()));
					listener.onStatus(Status.ERROR);
				}
			});
			return;
		}

		// The cast assumes the CloudFile came from this provider; any other CloudFile type throws
		// ClassCastException.
		AssetFolder assetFolder = (AssetFolder) ((AdobeCloudFile) directory).asset;
		
		folders.add(assetFolder);
		
		// Paging restarts from the first page on every call, 20 items per page. If no page is
		// available, the folder is removed and the listener gets only Status.OK.
		assetFolder.resetPaging();
		if (assetFolder.hasMorePages()) {
			assetFolder.loadPage(20, new FolderListCallback(this, listener, assetFolder));
		} else {
			folders.remove(assetFolder);
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onStatus(Status.OK);
				}
			});
		}
	}
	
	@Override
	public void download(final CloudFile source, File destination, final com.torrofen.cloudapi.callback.DownloadCallback callback) {
		if (!source.isFile()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onError(ErrorType.ERROR, new CloudException(new IllegalArgumentException()));
					callback.onStatus(Status.ERROR);
				}
			});
			return;
		}

		AssetFile assetFile = (AssetFile) ((AdobeCloudFile) source).asset;
		// DownloadCallback uses this size to choose between posting percentages and posting a
		// single 100.
		long size = assetFile.getSize();
		
		downloads.add(assetFile);
		
		assetFile.loadFirstPage(destination.toURI(), new DownloadCallback(this, assetFile, callback, size));
	}
	
	@Override
	public boolean isLoggedIn() {
		return com.adobe.creativesdk.foundation.auth.e.a().d();
	}

	@Override
	public void logout() {
		com.adobe.creativesdk.foundation.auth.e.a().b();
	}

	@Override
	public void cancel() {
		// cancels running downloads and stops further folder paging
		synchronized (downloads) {
			for (AssetFile assetFile : downloads) {
				assetFile.cancelRequest();
			}
		}

		// A page already loading still delivers its items. If more pages remain, no further page
		// is requested and no final status is posted.
		folders.clear();
	}
	
}
