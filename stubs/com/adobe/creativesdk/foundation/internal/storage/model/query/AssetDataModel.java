/* Stand-in for the Adobe Creative SDK's file model (the SDK can't be had): what a listing tells of a file. */
package com.adobe.creativesdk.foundation.internal.storage.model.query;

import java.net.URI;

import org.json.JSONObject;

public class AssetDataModel extends AssetDetails {

	public String assetId;
	public URI href;
	public String path;
	public String name;
	public String created;
	public String modified;
	public String type;
	public Long size;
	private String etag;
	public JSONObject metadata = new JSONObject();

	public static AssetDataModel fromHref(URI href) {
		AssetDataModel model = new AssetDataModel();
		model.href = href;
		return model;
	}

	public JSONObject getMetadata() {
		return metadata;
	}

	public Long getSize() {
		return size;
	}

	public String getEtag() {
		return etag;
	}

	public void setEtag(String etag) {
		this.etag = etag;
	}
}
