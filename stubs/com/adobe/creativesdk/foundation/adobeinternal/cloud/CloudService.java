/* Stand-in for the Adobe Creative SDK's cloud (the SDK can't be had): it offers the storage service. */
package com.adobe.creativesdk.foundation.adobeinternal.cloud;

import com.adobe.creativesdk.foundation.internal.storage.model.listener.StorageService;

import java.io.Serializable;

public final class CloudService implements Serializable {

	private transient StorageService storage;

	public synchronized Object getServiceForType(CloudServiceType type) {
		if (storage == null) {
			storage = new StorageService();
		}
		return type == CloudServiceType.AdobeCloudServiceTypeStorage ? storage : null;
	}
}
