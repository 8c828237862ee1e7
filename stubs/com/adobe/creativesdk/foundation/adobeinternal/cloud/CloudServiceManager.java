/* Stand-in for the Adobe Creative SDK's cloud manager (the SDK can't be had): one default cloud. */
package com.adobe.creativesdk.foundation.adobeinternal.cloud;

public final class CloudServiceManager {

	private static final CloudServiceManager INSTANCE = new CloudServiceManager();
	private final CloudService defaultCloud = new CloudService();

	public static CloudServiceManager getInstance() {
		return INSTANCE;
	}

	public CloudService getDefaultCloud() {
		return defaultCloud;
	}
}
