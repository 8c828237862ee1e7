package com.torrofen.cloudapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;

import com.torrofen.cloudapi.adobe.AdobeCloudProvider;
import com.torrofen.cloudapi.box.BoxProvider;
import com.torrofen.cloudapi.callback.DownloadCallback;
import com.torrofen.cloudapi.callback.FileListener;
import com.torrofen.cloudapi.dropbox.DropboxService;
import com.torrofen.cloudapi.http.DefaultHttpTransportProvider;
import com.torrofen.cloudapi.http.IHttpTransportProvider;
import com.torrofen.cloudapi.onedrive.OneDriveProvider;

import java.io.File;

/**
 * Base class for cloud providers. It holds the context, a Handler whose posts run on the main
 * thread, and the private "CLOUD" preferences.
 */
public abstract class CloudService {

	public Context context;
	public Handler handler;
	public SharedPreferences preferences;

	public AppCredentials credentials;
	public IHttpTransportProvider transportProvider;
	protected String serviceName;

	public CloudService(AppCredentials credentials, Context context, String serviceName) {
		this(credentials, context, new DefaultHttpTransportProvider(), serviceName);
	}

	public CloudService(AppCredentials credentials, Context context, 
			IHttpTransportProvider transportProvider, String serviceName) {
		this.context = context;
		this.transportProvider = transportProvider;
		this.handler = new Handler(context.getMainLooper());
		this.preferences = context.getSharedPreferences("CLOUD", Context.MODE_PRIVATE);
		this.credentials = credentials;
		this.serviceName = serviceName;
	}

	/**
	 * Factory for creating services providers
	 * @param serviceName valid values: "dropbox", "adobe", "onedrive", "box"
	 * @param credentials valid AppCredentials for requested serviceName
	 * @param context context of application (or Activity)
	 * @return CloudService that can manipulate cloud files, or null if this serviceName is not supported
	 */
	public static CloudService create(String serviceName, AppCredentials credentials, Context context) {
		CloudService service = null;
		// A null serviceName throws NullPointerException from the String switch. Unknown names
		// return null.
		switch (serviceName) {
			case "dropbox":
				service = new DropboxService(credentials, context);
				break;
			case "adobe":
				service = new AdobeCloudProvider(credentials, context);
				break;
			case "onedrive":
				service = new OneDriveProvider(credentials, context);
				break;
			case "box":
				service = new BoxProvider(credentials, context);
				break;
		}
		return service;
	}

	/**
	 * Checks device for prerequisite for providing serviceName
	 * @param serviceName name of service, i.e. "dropbox"
	 * @return true if serviceName supported
	 */
	public static boolean isSupported(String serviceName) {
		boolean supported = false;
		// "adobe" requires API level 16 or later. Unknown names return false; a null name throws.
		switch (serviceName) {
			case "dropbox":
				supported = true;
				break;
			case "adobe":
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					supported = true;
				}
				break;
			case "onedrive":
				supported = true;
				break;
			case "box":
				supported = true;
				break;
		}
		return supported;
	}

	/**
	 * The request code passed to startActivityForResult: 11 to 14 for the known services, 0
	 * otherwise. onActivityResult receives it as requestCode.
	 */
	private int getServiceId() {
		int serviceId = 0;
		switch (serviceName) {
			case "dropbox":
				serviceId = 11;
				break;
			case "adobe":
				serviceId = 12;
				break;
			case "onedrive":
				serviceId = 13;
				break;
			case "box":
				serviceId = 14;
				break;
		}
		return serviceId;
	}

	public abstract void cancel();

	public void startAuthActivity(Fragment t) {
		Intent i = new Intent(t.getActivity(), AuthActivity.class);
		// The keys "service", "credentials" and "transport_provider" must match those read in
		// AuthActivity.onCreate.
		i.putExtra("service", serviceName);
		i.putExtra("credentials", credentials);
		i.putExtra("transport_provider", transportProvider);

		t.startActivityForResult(i, getServiceId());
	}

	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

	/**
	 * Checks if user already logged in and app authorized
	 * @return true if user logged in and app has access to user's cloud
	 */
	public abstract boolean isLoggedIn();

	public abstract CloudFile getRootFolder();

	public abstract String getAccountName();

	public abstract void listFiles(CloudFile root, FileListener listener);

	public abstract void download(CloudFile file, File dir, DownloadCallback callback);

	public abstract void logout();
	
}
