package com.adobe.creativesdk.foundation.storage;

/**
 * enum for the sort field values
 */
public enum FolderSortField {
	/**
	 * AssetFolder.mapSortField maps these, with name as the fallback.
	 */
	ADOBE_ASSET_FOLDER_ORDER_BY_NAME,
	ADOBE_ASSET_FOLDER_ORDER_BY_MODIFIED
}
