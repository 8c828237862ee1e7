package com.adobe.creativesdk.foundation.storage;

import java.util.ArrayList;

import com.adobe.creativesdk.foundation.FailureCallback;

/**
 * Protocol for clients that are interested in being notified of the result of paging an AssetFolder.
 */
public interface PageListener extends FailureCallback<AdobeAssetException> {

    /**
     * Callback when results have returned from page loading
     * @param result  list of loaded assets and folders
     * @param totalItems the number of items available
     */
    public void onPageLoaded(ArrayList<AssetBase> result, int totalItems);
}
