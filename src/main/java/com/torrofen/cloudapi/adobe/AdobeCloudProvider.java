package com.torrofen.cloudapi.adobe;

import android.content.Context;
import android.content.Intent;

import com.adobe.creativesdk.foundation.storage.c;
import com.adobe.creativesdk.foundation.storage.d;
import com.torrofen.cloudapi.AppCredentials;
import com.torrofen.cloudapi.CloudFile;
import com.torrofen.cloudapi.CloudResources;
import com.torrofen.cloudapi.CloudService;
import com.torrofen.cloudapi.exception.CloudException;
import com.torrofen.cloudapi.listener.DownloadListener;
import com.torrofen.cloudapi.listener.ErrorType;
import com.torrofen.cloudapi.listener.FileListener;
import com.torrofen.cloudapi.listener.Status;

import java.io.File;
import java.util.Vector;

public final class AdobeCloudProvider extends CloudService {

	Vector<c> downloads = new Vector<c>();
	Vector<d> folders = new Vector<d>();

	public AdobeCloudProvider(AppCredentials credentials, Context context) {
		super(credentials, context, "adobe");
		
		initSdk();
	}

	@Override
	public String getAccountName() {
		return context.getString(CloudResources.Strings.cloudapi_adobe);
	}

	@Override
	public CloudFile getRootFolder() {
		return new AdobeCloudFile(d.h());
	}
	
	private void initSdk() {
		com.adobe.creativesdk.foundation.a_2.a(new AdobeAppContext(context, credentials));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	@Override
	public void listFiles(final CloudFile directory, final FileListener listener) {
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

		d assetFolder = (d) ((AdobeCloudFile) directory).asset;
		
		folders.add(assetFolder);
		
		assetFolder.g();
		if (assetFolder.f()) {
			assetFolder.a(20, new FolderListCallback(this, listener, assetFolder));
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
	public void download(final CloudFile source, File destination, DownloadListener l) {
		if (!source.isFile()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					l.onError(ErrorType.ERROR, new CloudException(new IllegalArgumentException()));
					l.onStatus(Status.ERROR);
				}
			});
			return;
		}

		c assetFile = (c) ((AdobeCloudFile) source).asset;
		long size = assetFile.f();
		
		downloads.add(assetFile);
		
		assetFile.a(destination.toURI(), new DownloadCallback(this, assetFile, l, size));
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
	public void authorize() {
		// cancels running downloads and stops further folder paging
		for (c assetFile : downloads) {
			assetFile.g();
		}

		folders.clear();
	}
	
}
