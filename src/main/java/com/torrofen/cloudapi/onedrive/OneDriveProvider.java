/*
 * Connects the shared cloud client to OneDrive: it keeps OAuth tokens in preferences, lists
 * folders and downloads files through the OneDrive REST API. listFiles and download each run on a
 * new thread registered in activeThreads, and the listener and callback calls made here are posted
 * through handler. Folder paths end in '/', and encodePath turns paths into URL segments.
 */
package com.torrofen.cloudapi.onedrive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.torrofen.cloudapi.AbstractCloudClient;
import com.torrofen.cloudapi.AppCredentials;
import com.torrofen.cloudapi.CloudFile;
import com.torrofen.cloudapi.CloudFile.FileType;
import com.torrofen.cloudapi.CloudResources;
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

public final class OneDriveProvider extends AbstractCloudClient {

	public OneDriveProvider(AppCredentials credentials, Context context) {
		super(credentials, context, "onedrive");
	}

	@Override
	public final CloudFile getRootFolder() {
		// Child paths are built by appending names to this path, so the root must be "/" with its
		// trailing slash.
		return new CloudFile("", "/", FileType.FOLDER);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 13 is the request code of the OneDrive sign-in activity
		if (requestCode == 13) {
			if (resultCode == Activity.RESULT_OK) {
				// Both tokens come from the intent extras; a cancelled sign-in stores nothing.
				preferences.edit().putString("microsoft_access_token", data.getStringExtra("access_token")).putString("microsoft_refresh_token", data.getStringExtra("refresh_token")).commit();
			}
		}
	}

	@Override
	public final void listFiles(final CloudFile dir, final FileListener listener) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (!dir.isFolder()) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onError(ErrorType.ERROR, new CloudException(new IllegalArgumentException()));
							listener.onStatus(Status.ERROR);
						}
					});
				} else {
					String response = null;
					try {
						String selectQuery = "select=name,folder";
						String url = String.format("https://api.onedrive.com/v1.0/drive/root:%1$s:/children?%2$s", encodePath(dir.getPath()), selectQuery);
						response = fetchWithRetry(url, listener, 0);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					if (response != null) {
						try {
							JSONArray array = new JSONObject(response).getJSONArray("value");
							if (array != null) {
								for (int i = 0; i < array.length(); i++) {
									JSONObject item = array.getJSONObject(i);
									final String name = item.getString("name");
									// an item is a folder when it has a "folder" facet
									boolean isFolder = false;
									try {
										item.getJSONObject("folder");
										isFolder = true;
									} catch (JSONException e) {
									}
									if (isFolder) {
										// Folders get a trailing '/' so their children concatenate
										// correctly: /Docs/ plus Sub gives /Docs/Sub/, while a
										// file gives /Docs/a.txt.
										final CloudFile file = new CloudFile(name, dir.getPath() + name + "/", FileType.FOLDER);
										handler.post(new Runnable() {
											@Override
											public void run() {
												listener.onFile(file);
											}
										});
									} else {
										final CloudFile file = new CloudFile(name, dir.getPath() + name, FileType.FILE);
										handler.post(new Runnable() {
											@Override
											public void run() {
												listener.onFile(file);
											}
										});
									}
								}
							}
							// Posted after every onFile post, and handler runs posts in order, so
							// OK arrives only after all entries.
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onStatus(Status.OK);
								}
							});
						} catch (final JSONException e) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onError(ErrorType.ERROR, new CloudException(e));
									listener.onStatus(Status.ERROR);
								}
							});
						}
					}
				}
				// Reached after the error branches too, so a finished listing leaves
				// activeThreads.
				activeThreads.remove(Thread.currentThread());
			}
		});
		// Registered before start so the thread's own removal cannot run before this add.
		activeThreads.add(thread);
		thread.start();
	}

	@Override
	public final void download(final CloudFile file, final File dst, final DownloadCallback callback) {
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
				// Thread.interrupted also clears the flag, so a cancel requested before the
				// download starts is reported as CANCEL once.
				if (Thread.interrupted()) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onStatus(Status.CANCEL);
						}
					});
					activeThreads.remove(Thread.currentThread());
					return;
				}
				try {
					String url = String.format("https://api.onedrive.com/v1.0/drive/root:%1$s:/content", encodePath(file.getPath()));
					downloadToFile(url, dst, callback, 0, true);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
		activeThreads.add(thread);
		thread.start();
	}

	@Override
	public final boolean isLoggedIn() {
		// Login depends on the refresh token alone, since refreshAccessToken can rebuild a missing
		// access token from it.
		return preferences.getString("microsoft_refresh_token", null) != null;
	}

	@Override
	public final void logout() {
		// The refresh token is removed before revoke is called, so isLoggedIn turns false before
		// revocation.
		preferences.edit().remove("microsoft_refresh_token").remove("microsoft_access_token").commit();
		new OneDriveAuth(context, transportProvider, credentials).revoke();
	}

	@Override
	public final String getAccountName() {
		// Returns the localized service name, not the user's account.
		return context.getString(CloudResources.Strings.cloudapi_onedrive);
	}

	// Obtains new tokens with the stored refresh token and stores them; returns whether it succeeded.
	@Override
	public final boolean refreshAccessToken() {
		boolean ret = false;
		Pair<String, String> token = new OneDriveAuth(context, transportProvider, credentials).refreshTokens(preferences.getString("microsoft_refresh_token", null));
		if (token != null) {
			// Both stored tokens are replaced, because the token reply carries a new refresh token
			// as well.
			preferences.edit().putString("microsoft_access_token", token.first).putString("microsoft_refresh_token", token.second).commit();
			ret = true;
		}
		return ret;
	}

	@Override
	public final String getAccessToken() {
		return preferences.getString("microsoft_access_token", null);
	}

	// Percent-encodes a path for use in a URL, keeping "/" separators and encoding spaces as %20.
	private static String encodePath(String path) throws UnsupportedEncodingException {
		// Example: /My Docs/a+b encodes to %2FMy+Docs%2Fa%2Bb, then '+' becomes %20 and %2F
		// becomes '/', giving /My%20Docs/a%2Bb; the literal '+' was already %2B, so it never turns
		// into a space.
		return URLEncoder.encode(path, "UTF-8").replace("+", "%20").replace("%2F", "/");
	}

}
