package com.adobe.creativesdk.foundation.internal.storage;

import com.adobe.creativesdk.foundation.internal.storage.model.query.AssetDataModel;
import com.adobe.creativesdk.foundation.internal.storage.model.query.AssetLinkModel;
import com.adobe.creativesdk.foundation.storage.AssetFile;

/**
 * Storage item entity/DTO class.
 */
public class StorageItem extends AssetFile {

    /**
     * Default constructor.
     */
    public StorageItem() {

    }

    /**
     * Constructor that takes asset data and asset link models.
     *
     * @param data The asset data model.
     * @param link The asset link model.
     */
    public StorageItem(AssetDataModel data, AssetLinkModel link) {
        super(data, link);
    }

    @Override
    public boolean equals(Object o) {
        // Only another StorageItem can be equal, even when a plain AssetFile holds the same data.
        // hashCode stays the parent's, which is consistent because equal items also pass the
        // parent's equals.
        if (o instanceof StorageItem) {
            return super.equals(o);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
