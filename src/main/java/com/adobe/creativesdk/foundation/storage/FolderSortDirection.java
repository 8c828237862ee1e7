package com.adobe.creativesdk.foundation.storage;

/**
 * enum for the sort direction values
 */
public enum FolderSortDirection{
	/**
	 * AssetFolder.mapSortDirection maps these, with ascending as the fallback.
	 */
	ADOBE_ASSET_FOLDER_ORDER_ASCENDING,
	ADOBE_ASSET_FOLDER_ORDER_DESCENDING
}
