package com.adobe.creativesdk.foundation.internal.storage.model.query;

import com.adobe.creativesdk.foundation.adobeinternal.cloud.CloudService;
import com.adobe.creativesdk.foundation.adobeinternal.cloud.CloudServiceManager;
import com.adobe.creativesdk.foundation.storage.CollaborationType;

import java.net.URI;

/**
 * A simple holder class for details of an asset.
 */
public class AssetDetails {

    /**
     * The asset name.
     */
    public String assetName;

    /**
     * The uri of the asset.
     */
    public URI assetUri;

    /**
     * The parent uri of the asset.
     */
    public String parentUri;

    /**
     * The thumbnail url of the item.
     */
    public String thumbnailUrl;

    /**
     * The name of the owner.
     */
    public String ownerName;

    /**
     * The collaboration id of the asset.
     */
    public String collaborationId;

    /**
     * Indicates if this item is a directory.
     */
    public boolean isDirectory;

    /**
     * The time the asset was modified.
     */
    public long modifiedTime;

    /**
     * The ETag of the asset.
     */
    public String eTag;

    /**
     * New details count as private until this field is set otherwise.
     */
    public CollaborationType collaborationType = CollaborationType.ADOBE_COLLABORATION_TYPE_PRIVATE;

    /**
     * The cloud associated with the current asset instance.
     */
    protected CloudService cloud;

    /**
     * Returns the cloud, falling back to the default cloud when none is set.
     */
    public CloudService getCloud() {
        // The default cloud is looked up on the first call and then stored, so later changes to
        // the manager's default do not affect this instance. Calling setCloud(null) brings the
        // fallback back.
        if (cloud == null) {
            cloud = CloudServiceManager.getInstance().getDefaultCloud();
        }
        return this.cloud;
    }

    public void setCloud(CloudService cloud) {
        this.cloud = cloud;
    }
}
