package com.torrofen.cloudapi.dropbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.torrofen.cloudapi.AbstractCloudClient;
import com.torrofen.cloudapi.AppCredentials;
import com.torrofen.cloudapi.CloudFile;
import com.torrofen.cloudapi.CloudFile.FileType;
import com.torrofen.cloudapi.R;
import com.torrofen.cloudapi.callback.DownloadCallback;
import com.torrofen.cloudapi.callback.ErrorType;
import com.torrofen.cloudapi.callback.FileListener;
import com.torrofen.cloudapi.callback.Status;
import com.torrofen.cloudapi.exception.CloudException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dropbox through its core HTTP API with the OAuth2 token that the Dropbox sign-in activity hands
 * AuthActivity. That token has no refresh token, so a 401 ends in an AUTH error.
 */
public final class DropboxService extends AbstractCloudClient {

	public DropboxService(AppCredentials credentials, Context context) {
		super(credentials, context, "dropbox");
	}

	@Override
	public CloudFile getRootFolder() {
		return new CloudFile("", "/", FileType.FOLDER);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 11 is the request code of the Dropbox sign-in
		if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
			preferences.edit().putString("dropbox_access_token", data.getStringExtra("access_token")).commit();
		}
	}

	/**
	 * Encodes each segment of a path, keeping its slashes.
	 */
	private static String encodePath(String path) throws UnsupportedEncodingException {
		return URLEncoder.encode(path, "UTF-8").replace("%2F", "/").replace("+", "%20");
	}

	@Override
	public void listFiles(final CloudFile dir, final FileListener listener) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				String response = null;
				try {
					if (!dir.isFolder()) {
						throw new IllegalArgumentException();
					}
					response = fetchWithRetry("https://api.dropbox.com/1/metadata/auto" + encodePath(dir.getPath()) + "?list=true", listener, 0);
					if (response != null) {
						JSONArray contents = new JSONObject(response).getJSONArray("contents");
						for (int i = 0; i < contents.length(); i++) {
							JSONObject entry = contents.getJSONObject(i);
							String path = entry.getString("path");
							String name = path.substring(path.lastIndexOf('/') + 1);
							// Folder paths end in "/", as with the other services
							final CloudFile file = entry.getBoolean("is_dir") ? new CloudFile(name, path + "/", FileType.FOLDER) : new CloudFile(name, path, FileType.FILE);
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onFile(file);
								}
							});
						}
						handler.post(new Runnable() {
							@Override
							public void run() {
								listener.onStatus(Status.OK);
							}
						});
					}
				} catch (final JSONException | IllegalArgumentException | UnsupportedEncodingException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onError(ErrorType.ERROR, new CloudException(e));
							listener.onStatus(Status.ERROR);
						}
					});
				}
				activeThreads.remove(Thread.currentThread());
			}
		});
		activeThreads.add(thread);
		thread.start();
	}

	@Override
	public void download(final CloudFile file, final File dst, final DownloadCallback callback) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (!file.isFile()) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onError(ErrorType.ERROR, new CloudException(new IllegalArgumentException()));
							callback.onStatus(Status.ERROR);
						}
					});
					activeThreads.remove(Thread.currentThread());
					return;
				}
				try {
					downloadToFile("https://api-content.dropbox.com/1/files/auto" + encodePath(file.getPath()), dst, callback, 0, true);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
		activeThreads.add(thread);
		thread.start();
	}

	@Override
	public boolean isLoggedIn() {
		return getAccessToken() != null;
	}

	@Override
	public void logout() {
		preferences.edit().remove("dropbox_access_token").commit();
	}

	@Override
	public String getAccountName() {
		return context.getString(R.string.cloudapi_dropbox);
	}

	@Override
	public boolean refreshAccessToken() {
		return false;
	}

	@Override
	public String getAccessToken() {
		return preferences.getString("dropbox_access_token", null);
	}
}
