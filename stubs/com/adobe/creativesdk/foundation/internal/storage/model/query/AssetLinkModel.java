/*
 * Stand-in for the Adobe Creative SDK's folder model (the SDK can't be had): a folder's href and
 * the last page of children that StorageService loaded into it.
 */
package com.adobe.creativesdk.foundation.internal.storage.model.query;

import java.net.URI;
import java.util.ArrayList;

public class AssetLinkModel extends AssetDetails {

	/** Children asked for per page. */
	public int pageOffset;
	/** Index of the first child of the next page. */
	public int nextStart;
	public int totalCount;
	public ArrayList<AssetDetails> children;
	private SortField sortField;
	private SortDirection sortDirection;

	public static AssetLinkModel fromUri(URI uri) {
		AssetLinkModel model = new AssetLinkModel();
		model.assetUri = uri;
		return model;
	}

	public void setPageOffset(int pageOffset) {
		this.pageOffset = pageOffset;
	}

	public boolean isComplete() {
		return nextStart >= totalCount;
	}

	public ArrayList<AssetDetails> getChildren() {
		return children;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public SortField getSortField() {
		return sortField;
	}

	public void setSortField(SortField sortField) {
		this.sortField = sortField;
	}

	public SortDirection getSortDirection() {
		return sortDirection;
	}

	public void setSortDirection(SortDirection sortDirection) {
		this.sortDirection = sortDirection;
	}
}
