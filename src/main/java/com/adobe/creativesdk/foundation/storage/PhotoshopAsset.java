/*
 * Represents a data child with the Photoshop type as a StorageItem whose equality and hash come
 * from StorageItem, with equality narrowed to other PhotoshopAsset objects.
 */
package com.adobe.creativesdk.foundation.storage;

import java.util.LinkedHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import com.adobe.creativesdk.foundation.internal.entries.AssetEntry;
import com.adobe.creativesdk.foundation.internal.storage.StorageItem;
import com.adobe.creativesdk.foundation.internal.storage.model.query.AssetDataModel;
import com.adobe.creativesdk.foundation.internal.storage.model.query.AssetLinkModel;

/**
 * AssetFolder.loadPage creates these for data children whose type matches the Photoshop MIME
 * type value.
 */
public class PhotoshopAsset extends StorageItem
{
	private LinkedHashMap<String, AssetEntry> childrenCache = null;
	private AssetEntry firstEntry = null;
	private final Lock lock = new ReentrantLock();
	private AssetEntry currentEntry = null;
	private AssetEntry nextEntry = null;
	private AssetEntry lastEntry = null;

	protected PhotoshopAsset(AssetDataModel assetData, AssetLinkModel parent)
	{
		super(assetData, parent);
	}
	
	@Override
	public boolean equals(Object item) {
		// Rejecting anything that is not a PhotoshopAsset means this side never reports equality
		// with a plain StorageItem, even one built from the same data.
		if (!(item instanceof PhotoshopAsset)) {
			return false;
		}
		return super.equals(item);
	}
	
	@Override
	public int hashCode() {
		// Delegates unchanged: objects equal here also pass super.equals, so their hash codes
		// still match.
		return super.hashCode();
	}
}
