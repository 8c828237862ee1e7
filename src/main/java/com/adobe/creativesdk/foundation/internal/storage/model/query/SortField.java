package com.adobe.creativesdk.foundation.internal.storage.model.query;

/**
 * This enum defines the sort fields.
 */
public enum SortField {
    /** Order by the asset name */
    ADOBE_STORAGE_ORDER_BY_NAME,

    /** Order by the asset modified time */
    ADOBE_STORAGE_ORDER_BY_MODIFIED,

    /** Order by the asset ordinal */
    ADOBE_STORAGE_ORDER_BY_ORDINAL;
}
