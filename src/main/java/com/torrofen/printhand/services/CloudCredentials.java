package com.torrofen.printhand.services;

import com.torrofen.cloudapi.AppCredentials;

/**
 * The client id and secret that each cloud service issued to the app. The values are
 * placeholders in the style of GoogleOAuth: a build fills in its own.
 */
public class CloudCredentials {

	public static AppCredentials dropboxCredentials() {
		return new AppCredentials("YOUR_DROPBOX_CLIENT_ID", "YOUR_DROPBOX_CLIENT_SECRET");
	}

	public static AppCredentials adobeCredentials() {
		return new AppCredentials("YOUR_ADOBE_CLIENT_ID", "YOUR_ADOBE_CLIENT_SECRET");
	}

	public static AppCredentials onedriveCredentials() {
		return new AppCredentials("YOUR_ONEDRIVE_CLIENT_ID", "YOUR_ONEDRIVE_CLIENT_SECRET");
	}

	public static AppCredentials boxCredentials() {
		return new AppCredentials("YOUR_BOX_CLIENT_ID", "YOUR_BOX_CLIENT_SECRET");
	}

	/**
	 * By the names CloudService.create takes. Unknown names get null, as create returns null for
	 * them.
	 */
	public static AppCredentials forProvider(String serviceName) {
		if ("dropbox".equals(serviceName)) {
			return dropboxCredentials();
		} else if ("adobe".equals(serviceName)) {
			return adobeCredentials();
		} else if ("onedrive".equals(serviceName)) {
			return onedriveCredentials();
		} else if ("box".equals(serviceName)) {
			return boxCredentials();
		}
		return null;
	}
}
