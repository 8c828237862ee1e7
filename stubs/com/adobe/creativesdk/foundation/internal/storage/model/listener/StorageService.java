/*
 * Stand-in for the Adobe Creative SDK's storage service (the SDK can't be had): it pages folders
 * and downloads files over HTTP, each request on its own thread, from the server named by the
 * system property "cloudapi.server", with the token of the sign-in stand-in (auth.e).
 */
package com.adobe.creativesdk.foundation.internal.storage.model.listener;

import com.adobe.creativesdk.foundation.auth.e;
import com.adobe.creativesdk.foundation.internal.network.RequestHandle;
import com.adobe.creativesdk.foundation.internal.storage.model.query.AssetDataModel;
import com.adobe.creativesdk.foundation.internal.storage.model.query.AssetDetails;
import com.adobe.creativesdk.foundation.internal.storage.model.query.AssetLinkModel;
import com.adobe.creativesdk.foundation.internal.storage.model.query.PageLoadMode;
import com.adobe.creativesdk.foundation.storage.AdobeAssetException;
import com.adobe.creativesdk.foundation.storage.AssetErrorCode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StorageService {

	private static HttpURLConnection open(URI href, String query) throws IOException {
		String server = System.getProperty("cloudapi.server", "https://cc-api-storage.adobe.io");
		HttpURLConnection connection = (HttpURLConnection) new URL(server + href.getRawPath() + query).openConnection();
		connection.setRequestProperty("Authorization", "Bearer " + e.a().getAccessToken());
		return connection;
	}

	private static AdobeAssetException error(Exception cause, int statusCode) {
		if (Thread.currentThread().isInterrupted()) {
			return new AdobeAssetException(AssetErrorCode.AdobeAssetErrorCancelled);
		}
		HashMap<String, Object> data = new HashMap<>();
		data.put("statusCode", statusCode);
		return new AdobeAssetException(cause != null ? AssetErrorCode.AdobeAssetErrorNetworkFailure : AssetErrorCode.AdobeAssetErrorUnexpectedResponse, data, cause);
	}

	public RequestHandle loadPage(final AssetLinkModel model, final PageLoadMode mode, final ModelListener listener) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				int start = mode == PageLoadMode.AdobeStorageFirstPage ? 0 : model.nextStart;
				try {
					HttpURLConnection connection = open(model.assetUri, "?start=" + start + "&limit=" + (model.pageOffset > 0 ? model.pageOffset : 20));
					if (connection.getResponseCode() != 200) {
						listener.onError(error(null, connection.getResponseCode()));
						return;
					}
					JSONObject page = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
					JSONArray items = page.getJSONArray("children");
					ArrayList<AssetDetails> children = new ArrayList<>();
					for (int i = 0; i < items.length(); i++) {
						JSONObject item = items.getJSONObject(i);
						String type = item.getString("type");
						if (type.equals("application/vnd.adobe.directory+json")) {
							// filled the way AssetFolder reads a folder's model
							AssetLinkModel link = AssetLinkModel.fromUri(new URI(item.getString("path")));
							link.assetName = item.getString("id");
							link.parentUri = item.getString("name");
							link.ownerName = item.getString("path");
							link.collaborationId = item.optString("created", null);
							link.eTag = item.optString("modified", null);
							children.add(link);
						} else {
							AssetDataModel data = AssetDataModel.fromHref(new URI(item.getString("path")));
							data.assetId = item.getString("id");
							data.name = item.getString("name");
							data.path = item.getString("path");
							data.type = type;
							data.thumbnailUrl = type;
							data.size = item.getLong("length");
							data.created = item.optString("created", null);
							data.modified = item.optString("modified", null);
							data.setEtag(item.optString("etag", null));
							children.add(data);
						}
					}
					model.children = children;
					model.totalCount = page.getInt("total_children");
					model.nextStart = start + children.size();
					listener.onSuccess(model);
				} catch (Exception ex) {
					listener.onError(error(ex, 0));
				}
			}
		});
		thread.start();
		return new RequestHandle(thread);
	}

	/** Writes the file to localPath; progress in percent. */
	public RequestHandle getData(final AssetDataModel model, final PageDataListener listener, final String localPath) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = open(model.href, "");
					if (connection.getResponseCode() != 200) {
						listener.onError(error(null, connection.getResponseCode()));
						return;
					}
					long length = connection.getContentLengthLong();
					long done = 0;
					byte[] buffer = new byte[8192];
					try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(localPath)) {
						for (int n; (n = in.read(buffer)) != -1; ) {
							if (Thread.currentThread().isInterrupted()) {
								throw new IOException("cancelled");
							}
							out.write(buffer, 0, n);
							done += n;
							if (length > 0) {
								listener.onProgress(done * 100.0 / length);
							}
						}
					}
					listener.onPageLoaded(model);
				} catch (Exception ex) {
					listener.onError(error(ex, 0));
				}
			}
		});
		thread.start();
		return new RequestHandle(thread);
	}

	public void cancelRequest(RequestHandle handle) {
		if (handle != null) {
			handle.cancel();
		}
	}
}
