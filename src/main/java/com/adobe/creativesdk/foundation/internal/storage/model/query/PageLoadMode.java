package com.adobe.creativesdk.foundation.internal.storage.model.query;

/**
 * Defines how the next page retrieval should be processed.
 */
public enum PageLoadMode {
    /**
     * The first page of a result
     */
    AdobeStorageFirstPage,

    /**
     * The next page of a result, append the data source with the newly
     * retrieved items
     */
    AdobeStorageNextPageAppend,

    /**
     * The next page of a result, replace all data source items with the newly
     * retrieved items
     */
    AdobeStorageNextPageReplace;
}
