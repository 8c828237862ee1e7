package com.adobe.creativesdk.foundation.internal.storage.cloud;

import com.adobe.creativesdk.foundation.adobeinternal.cloud.CloudService;

/**
 * Unlike AssetDetails, getCloud here returns the field as it is, possibly null.
 */
public class CloudReference {
    protected CloudService cloud;

    /**
     * The cloud associated with the current asset instance.
     */
    @Deprecated
    public CloudService getCloud() {
        return this.cloud;
    }
}
