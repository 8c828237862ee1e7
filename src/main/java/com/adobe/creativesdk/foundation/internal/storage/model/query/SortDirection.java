package com.adobe.creativesdk.foundation.internal.storage.model.query;

/**
 * This enum defines the sort direction.
 */
public enum SortDirection {
    /** Order by asset items in ascending order */
    ADOBE_STORAGE_ORDER_ASCENDING,

    /** Order by asset items in descending order */
    ADOBE_STORAGE_ORDER_DESCENDING;
}
