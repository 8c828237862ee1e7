/*
 * Implements the Box cloud client on top of AbstractCloudClient, keeping tokens in shared
 * preferences under box_ keys. Folder listing and downloads run on new threads that are tracked in
 * activeThreads, and results reach listeners through handler posts. Tokens first arrive through
 * onActivityResult. refreshAccessToken then uses BoxAuth to swap the stored refresh token for a
 * new pair.
 */
package com.torrofen.cloudapi.box;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.util.Pair;

import com.torrofen.cloudapi.AbstractCloudClient;
import com.torrofen.cloudapi.AppCredentials;
import com.torrofen.cloudapi.CloudFile;
import com.torrofen.cloudapi.R;
import com.torrofen.cloudapi.callback.DownloadCallback;
import com.torrofen.cloudapi.callback.ErrorType;
import com.torrofen.cloudapi.callback.FileListener;
import com.torrofen.cloudapi.callback.Status;
import com.torrofen.cloudapi.exception.CloudException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BoxProvider extends AbstractCloudClient {

	public BoxProvider(AppCredentials appCredentials, Context context) {
		super(appCredentials, context, "box");
	}

	@Override
	public CloudFile getRootFolder() {
		// Id "0" is used as the folder id in the items URL, and path "/" lets child paths be built
		// by appending names.
		return new BoxFile("", "/", CloudFile.FileType.FOLDER, "0");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 14 with RESULT_OK stores tokens; any other result is ignored. commit
		// writes the preferences synchronously.
		if (requestCode == 14) {
			if (resultCode == Activity.RESULT_OK) {
				Editor editor = preferences.edit();
				editor.putString("box_access_token", data.getStringExtra("access_token"));
				editor.putString("box_refresh_token", data.getStringExtra("refresh_token"));
				editor.commit();
			}
		}
	}

	@Override
	public void listFiles(final CloudFile file, final FileListener listener) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Validation runs on the worker thread, so a bad argument is still reported
				// through the handler, as an error followed by Status.ERROR.
				if (!file.isFolder() || !(file instanceof BoxFile)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onError(ErrorType.ERROR, new CloudException(new IllegalArgumentException()));
							listener.onStatus(Status.ERROR);
						}
					});
				} else {
					BoxFile folder = (BoxFile) file;
					int offset = 0;
					boolean done = false;
					// Page through the folder's items until all of them have been reported
					while (!done) {
						// Thread.interrupted clears the flag, and it is checked only before each
						// page request, so a cancel is noticed between pages, not during one.
						if (Thread.interrupted()) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onStatus(Status.CANCEL);
								}
							});
							break;
						}
						// offset advances by the number of entries actually returned. For example,
						// with total_count 250 the pages are fetched at offsets 0, 100 and 200;
						// after the third page offset is 250 >= 250, so the loop ends and OK is
						// posted.
						String url = String.format(Locale.US, "https://api.box.com/2.0/folders/%1$s/items?limit=100&offset=%2$d", folder.itemId, offset);
						// A null response ends the loop, and this method posts no further status
						// in that case.
						String response = fetchWithRetry(url, listener, 0);
						if (response == null) {
							done = true;
						} else {
							try {
								JSONObject responseJson = new JSONObject(response);
								int totalCount = responseJson.getInt("total_count");
								JSONArray entries = responseJson.getJSONArray("entries");
								int numberOfEntries = entries.length();
								offset += numberOfEntries;
								for (int i = 0; i < numberOfEntries; i++) {
									JSONObject jsonObject = entries.getJSONObject(i);
									String type = jsonObject.getString("type");
									final String name = jsonObject.getString("name");
									String itemId = jsonObject.getString("id");
									// Any type other than "folder" becomes a file. Folder paths
									// end with "/" so that their children's paths can be
									// concatenated directly.
									if (type.equals("folder")) {
										final BoxFile boxFile = new BoxFile(name, file.getPath() + name + "/", CloudFile.FileType.FOLDER, itemId);
										handler.post(new Runnable() {
											@Override
											public void run() {
												listener.onFile(boxFile);
											}
										});
									} else {
										final BoxFile boxFile = new BoxFile(name, file.getPath() + name, CloudFile.FileType.FILE, itemId);
										handler.post(new Runnable() {
											@Override
											public void run() {
												listener.onFile(boxFile);
											}
										});
									}
								}
								if (offset >= totalCount) {
									done = true;
									handler.post(new Runnable() {
										@Override
										public void run() {
											listener.onStatus(Status.OK);
										}
									});
								}
							} catch (final JSONException e) {
								// A parse error stops paging after posting an error and then
								// ERROR; entries already posted from earlier pages stay delivered.
								done = true;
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
				}
				// In listFiles every path reaches this line, so the worker always deregisters
				// itself.
				activeThreads.remove(Thread.currentThread());
			}
		});
		// The thread is added before start so that its own remove cannot run before the add.
		activeThreads.add(thread);
		thread.start();
	}

	@Override
	public void download(final CloudFile file, final File output, final DownloadCallback callback) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Only the invalid-argument and cancelled branches remove the thread here; the
				// download branch passes control to downloadToFile.
				if (!file.isFile() || !(file instanceof BoxFile)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onError(ErrorType.ERROR, new CloudException(new IllegalArgumentException()));
							callback.onStatus(Status.ERROR);
						}
					});
					activeThreads.remove(Thread.currentThread());
				} else if (Thread.interrupted()) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onStatus(Status.CANCEL);
						}
					});
					activeThreads.remove(Thread.currentThread());
				} else {
					try {
						// The item id is URL-encoded before it goes into the path, unlike in
						// listFiles.
						String fileId = URLEncoder.encode(((BoxFile) file).itemId, "UTF-8");
						String url = String.format("https://api.box.com/2.0/files/%1$s/content", fileId);
						downloadToFile(url, output, callback, 0, true);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		});
		activeThreads.add(thread);
		thread.start();
	}

	@Override
	public boolean isLoggedIn() {
		// Login state depends only on the refresh token, so a stored access token alone does not
		// count.
		return (preferences.getString("box_refresh_token", null) != null);
	}

	@Override
	public void logout() {
		Editor editor = preferences.edit();
		editor.remove("box_refresh_token");
		editor.remove("box_access_token");
		editor.commit();
	}

	@Override
	public String getAccountName() {
		return context.getString(R.string.cloudapi_box);
	}

	@Override
	public boolean refreshAccessToken() {
		// The token request runs on the caller's thread. On success both stored tokens are
		// overwritten and true is returned; when BoxAuth returns null the preferences stay
		// unchanged and the result is false.
		BoxAuth boxAuth = new BoxAuth(context, transportProvider, credentials);
		String refreshToken = preferences.getString("box_refresh_token", null);
		Pair<String, String> tokens = boxAuth.refreshTokens(refreshToken);
		if (tokens != null) {
			Editor editor = preferences.edit();
			editor.putString("box_access_token", tokens.first);
			editor.putString("box_refresh_token", tokens.second);
			editor.commit();
			return true;
		}
		return false;
	}

	@Override
	public String getAccessToken() {
		// Null before the first login or after logout.
		return preferences.getString("box_access_token", null);
	}
}
