/*
 * Shows a Google Drive folder or search result as a list, and downloads a picked file into the
 * cache directory before opening a preview screen for it. loadFiles pages through the Drive v2
 * files endpoint with a query from buildQuery, refreshes the access token once on an authorization
 * failure, and returns the rows to show. onListItemClick either moves into a folder through
 * currentDir and onDirectoryChanged or hands the item to startDownload. The download runs on a
 * CancelableThread that reports progress and errors through the host activity on the UI thread.
 * Folder, filters and lists survive recreation through the saved-state Bundle.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.XFile;
import com.torrofen.printhand.services.PrintServiceDefaults;
import com.torrofen.printhand.ui.widget.ExplorerRow;
import com.torrofen.printhand.util.GoogleOAuth;
import com.torrofen.printservice.security.Request;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleDriveBrowserFragment extends ListFragment {

	HostActivity host;
	String accessToken;
	String refreshToken;

	/**
	 * Volatile because it is set on the UI thread and cleared by the download thread itself when
	 * it finishes.
	 */
	public volatile CancelableThread downloadThread;
	
	protected ArrayList<XFile> files;
	protected ArrayList<XFile> folders;
	
	/**
	 * Initial values come from CloudStorageFragment2's static fields; buildQuery treats 0 as a
	 * folder listing, 1 as images and 2 as documents.
	 */
	protected int filter = CloudStorageFragment2.filterIndex;
	protected String textFilter = CloudStorageFragment2.filterText;
	/**
	 * "root" is placed as a parent id into the Drive query when the filter is 0 and there is no
	 * text filter.
	 */
	protected String currentDir = "root";
	protected String currentDirName = "/";
	
	public static GoogleDriveBrowserFragment newInstance(int type, String accountName, String accessToken, String refreshToken, boolean tablet) {
		// The tokens and account travel in the arguments Bundle and are read back in
		// onActivityCreated.
		GoogleDriveBrowserFragment fragment = new LocalFileBrowser();
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putString("account_name", accountName);
		args.putString("access_token", accessToken);
		args.putString("refresh_token", refreshToken);
		args.putBoolean("is_tablet", tablet);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Also supplies the account to GoogleAuthUtil when loadFiles refreshes a token and no refresh
	 * token was given.
	 */
	protected String getAccountName() {
		return getArguments().getString("account_name");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		accessToken = getArguments().getString("access_token");
		refreshToken = getArguments().getString("refresh_token");
		
		// The activity has to be a HostActivity or this cast throws ClassCastException.
		host = (HostActivity)getActivity();

		// These keys must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			files = savedInstanceState.getParcelableArrayList("file_list");
			folders = savedInstanceState.getParcelableArrayList("folders_list");
			currentDir = savedInstanceState.getString("current_dir");
			currentDirName = savedInstanceState.getString("current_dir_name");
			filter = savedInstanceState.getInt("m_filter");
			textFilter = savedInstanceState.getString("m_text_filter");
		}
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putParcelableArrayList("file_list", files);
		outState.putParcelableArrayList("folders_list", folders);
		outState.putString("current_dir", currentDir);
		outState.putString("current_dir_name", currentDirName);
		outState.putInt("m_filter", filter);
		outState.putString("m_text_filter", textFilter);
	}

	/**
	 * Only raises the thread's flag; the loop notices it after the current read returns, so some
	 * more data may be written first.
	 */
	public void cancelDownload() {
		if (downloadThread != null && downloadThread.isAlive()) {
			downloadThread.cancel();			
		}
	}
	
	/**
	 * No-op here; onListItemClick calls it with true right after currentDir and currentDirName
	 * change.
	 */
	protected void onDirectoryChanged(boolean up) {}

	/**
	 * Returns quietly when detached or finishing; the view is looked up in the activity layout,
	 * not the fragment's.
	 */
	protected void showScanning(boolean flag) {
		Activity activity = getActivity();  
		if (activity == null || activity.isFinishing()) {
			return;
		}
		View scanning = activity.findViewById(R.id.scanning);
		if (scanning != null) scanning.setVisibility(flag ? View.VISIBLE : View.GONE);
	}

	public boolean shouldGoUp() {
		return false;
	}
	
	/**
	 * position is read against files, not folders, so the list's rows have to follow the order of
	 * files.
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
		XFile selection = files.get(position);
		if (selection.type == 9) {
			shouldGoUp();
		} else if (selection.type == 0) {
			currentDir = selection.url;
			currentDirName = selection.title + "/";
			onDirectoryChanged(true);
		} else {
			startDownload(selection);
		}
	}

	protected static class FileListAdapter extends BaseAdapter {

		private Context context;
		private List<XFile> items;
		
		public FileListAdapter(Context context, List<XFile> items) {
			this.context = context;
			this.items = items;
		}
		
		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows whose type is 1 are shown but cannot be clicked.
		 */
		public boolean isEnabled(int position) {
			return items.get(position).type != 1;
		}
		
		/**
		 * A recycled ExplorerRow gets its name, description and type reset, so old values from
		 * another entry never remain.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			
            XFile entry = items.get(position);
            
            ExplorerRow view;
            if (convertView == null) {
				view = new ExplorerRow(context, entry.title, entry.type, entry.info);
            } else {
            	view = (ExplorerRow)convertView;
            	view.setName(entry.title);
            	view.setDescription(entry.info);
            	view.setType(entry.type);
            }
    		
			return view;
		}
		
	}

	/**
	 * A running download is only flagged and dropped from the field, not joined; it finishes its
	 * current read on its own.
	 */
	private void startDownload(final XFile file) {
		if (downloadThread != null && downloadThread.isAlive()) {
			downloadThread.cancel();
			downloadThread = null;
		}
		host.showCancellableProgress(getResources().getString(R.string.label_loading), 2);

		downloadThread = new CancelableThread() {
			
			public void run() {
				String url = file.url;
				Request request = Request.create(getActivity());
				try {
					int progress = 0;
					int progressNew;
					request.setTimeout(15000);
					request.addHeader("Authorization", "Bearer " + accessToken);
					request.addHeader("User-Agent", PrintHand.getUserAgent());
					request.get(url);
					request.logResponse();
					if (request.isSuccessful()) {
						String mimeType = request.getContentType();
						int contentLength = request.getContentLength();
						// Replacing '/' keeps a title from naming a subfolder, e.g. "a/b.pdf" is
						// saved as "a_b.pdf".
						File cacheFile = new File(PrintHand.getCacheDirectory(true), file.title.replace('/', '_'));
						File cacheParent = cacheFile.getParentFile();
						File canonicalParent = cacheFile.getCanonicalFile().getParentFile();
						// Rejects titles whose canonical path leaves the cache directory; a title
						// of ".." resolves to the cache directory's parent, the parents differ,
						// and the thrown IOException ends as an internal error.
						if (cacheParent == null || canonicalParent == null || !canonicalParent.equals(cacheParent.getCanonicalFile())) {
							throw new IOException("Invalid file name: " + file.title);
						}
						BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(cacheFile));
						try {
						InputStream input = request.getResponseStream();
						byte[] data = new byte[4096];
						int count;
						int total = 0;
						while ((count = input.read(data)) != -1) {
							// The loop stops on the host's cancelRequested flag or this thread's
							// cancelled flag. The partial file is still closed below.
							if (host.cancelRequested || cancelled) break;
							total += count;
							output.write(data, 0, count);
							if (contentLength > 0) {
								// The 100L makes the product long so large files do not overflow
								// int; for 2048 bytes of 8192 the percent is 25. The UI is posted
								// only when the whole percent rises.
								if ((progressNew = (int) (total * 100L / contentLength)) > progress) {
									progress = progressNew;
									final int shownProgress = progress;
									host.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											host.showProgressPercent(shownProgress);
										}
									});
								}
							}
						}
						} finally {
							output.close();
						}
						
						// The host flag is cleared here so the next download is not stopped at
						// once; no preview opens after a cancel.
						if (host.cancelRequested || cancelled) {
							host.cancelRequested = false;
						} else {
							Intent intent = new Intent();
							// Checked in order: images, then PDF when native rendering is on, then
							// the V2 preview with the file URI, else the older file preview.
							if (mimeType.startsWith("image/")) {
								intent.setClass(host, ActivityPreviewImages.class);
							} else if (PrintServiceDefaults.isNativePdfRender() && mimeType.equalsIgnoreCase("application/pdf")) {
								intent.setClass(host, ActivityPreviewFilesPDF.class);
							} else if (PrintHand.usePreviewV2) {
								intent.setAction("com.torrofen.printhand.action.printobject");
								intent.setData(Uri.fromFile(cacheFile));
								intent.setClass(host, ActivityPreviewV2.class);
							} else {
								intent.setClass(host, ActivityPreviewFiles.class);
							}
							intent.putExtra("type", "google_docs");
							intent.putExtra("doc_title", file.title);
							intent.putExtra("doc_type", "Google Drive File");
							intent.putExtra("path", cacheFile.getAbsolutePath());
							// An empty cache file is reported as an unloadable document instead of
							// being opened.
							if (cacheFile.length() > 0) {
								startActivity(intent);
							} else {
								hasPendingError = true;
								errorResId = R.string.error_cant_load_document;
							}
						}
					} else {
						hasPendingError = true;
						errorResId = R.string.error_http;
						errorMessage = request.getResponseCode() + ". " + request.getReasonPhrase();
					}
				} catch (Exception e) {
					e.printStackTrace();
					
					hasPendingError = true;
					errorResId = R.string.error_internal;
					errorMessage = e.getMessage();
				} finally {
					if (request != null) {
						request.disconnect();
					}
				}
				
				// Cleared only if no newer download replaced this thread in the meantime.
				if (downloadThread == this) downloadThread = null;
				
				// Dialogs close in every case; an error with no detail text is shown by resource
				// id alone, and the flag and message are reset after showing.
				host.runOnUiThread(new Runnable() {
				
					public void run() {
						host.dismissDialogs();
						if (hasPendingError) {
							if (errorMessage == null) {
								host.showErrorById(errorResId);
							} else {
								host.showErrorWithDetail(errorResId, errorMessage);
								errorMessage = null;
							}
							hasPendingError = false;
						}				
					}
					
				});		
			}		
		};
		
		downloadThread.start();		
	}

	/**
	 * Written by the download thread and read in the Runnable it posts to the UI thread.
	 */
	boolean hasPendingError = false;
	int errorResId;
	String errorMessage = null;
	
	protected class CancelableThread extends Thread {
		
		/**
		 * Volatile so a cancel() from the UI thread is seen by the read loop.
		 */
		protected volatile boolean cancelled;
		
		public void cancel() {
			cancelled = true;
		}
		
	}

	/**
	 * Blocks on the network, and GoogleAuthUtil.getToken refuses the main thread, so this belongs
	 * on a worker thread. Failures do not throw; they end the list with a row holding the error
	 * text, after any rows already collected.
	 */
	protected Vector<XFile> loadFiles(String query) {
		Vector<XFile> files = new Vector<XFile>();
		
		boolean refreshRequested = false;
		String nextPageToken = null;
		
		HttpURLConnection connection = null;
		try {
			do {
				
				String urlString = "https://www.googleapis.com/drive/v2/files?";
				if (nextPageToken != null) {
					// The page token from the previous response is appended as it was received.
					urlString = "https://www.googleapis.com/drive/v2/files?pageToken=" + nextPageToken + "&";
				}
				urlString += buildQuery(query, filter, textFilter);
				urlString += "&maxResults=500";
				// Limits each item to the fields that XFile and the trashed check read, plus the
				// page token.
				urlString += "&fields=items(downloadUrl%2CexportLinks%2Cid%2Clabels%2Ftrashed%2CmimeType%2Cparents(id%2CisRoot)%2Ctitle)%2CnextPageToken";
				
				URL url = new URL(server(urlString));
				
				connection = (HttpURLConnection)url.openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				connection.setDoInput(true);
				connection.setUseCaches(false);
				connection.setAllowUserInteraction(false);
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Authorization", "Bearer " + accessToken);
				connection.setRequestProperty("Content-Type", "application/json");
				connection.setRequestProperty("Accept-Encoding", "gzip");
				connection.setRequestProperty("User-Agent", PrintHand.getUserAgent() + " (gzip)");
				
				int responseCode = connection.getResponseCode();
				
				if (responseCode == 200) {
					
					String payload;
					
					// get data
					InputStream input = new GZIPInputStream(connection.getInputStream());
					BufferedReader reader = new BufferedReader(new InputStreamReader(input));
					StringBuilder builder = new StringBuilder();
					try {
						String line; 
						// readLine drops line breaks, which does not change the parsed JSON.
						while ((line = reader.readLine()) != null) {
							builder.append(line);
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							input.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					payload = builder.toString();
					
					// parse
					JSONObject filesList = new JSONObject(payload);
					JSONArray items = filesList.getJSONArray("items");
					for (int i = 0; i < items.length(); i++) {
						JSONObject item = items.getJSONObject(i);
						// Any trashed value other than the string "false" counts as trashed and
						// the item is skipped.
						boolean trashed = "false".equals(item.getJSONObject("labels").getString("trashed")) ? false : true;
						if (trashed) continue;
						// Both the title and textFilter are lowercased before comparing.
						if (textFilter != null && textFilter.length() > 0 && item.getString("title").toLowerCase().contains(textFilter.toLowerCase())) {
							files.add(new XFile(item));
						} else if (textFilter == null || textFilter.length() == 0) {
							files.add(new XFile(item));
						}
					}
					
					try {
						// A last page has no nextPageToken, so getString throws and the null ends
						// the loop.
						nextPageToken = filesList.getString("nextPageToken");
					} catch (JSONException e) {
						nextPageToken = null;
					}
					
					// Reset after each good page so a later page may refresh the token again.
					refreshRequested = false;
					
				} else {
					// The first failure refreshes the token; since nextPageToken is unchanged and
					// refreshRequested is true, the loop sends the same page again. A second
					// failure in a row adds an error row and stops.
					if (responseCode == 401 || "Token expired".equalsIgnoreCase(connection.getResponseMessage())) {
						// refresh the token once and retry the same request
						if (!refreshRequested) {
							refreshRequested = true;
							if (refreshToken == null) {
								GoogleAuthUtil.invalidateToken(host, accessToken);
								accessToken = GoogleAuthUtil.getToken(host, getAccountName(), "oauth2:https://www.googleapis.com/auth/drive.readonly");
							} else {
								accessToken = GoogleOAuth.refreshAccessToken(refreshToken);
							}
							// Hands the new token to the target fragment so later browsers start
							// with it.
							saveAccessToken(accessToken);
						} else {
							refreshRequested = false;
							files.add(new XFile(
									"", 
									host.getResources().getString(R.string.label_error) + " " + responseCode + ": " + connection.getResponseMessage(), 
									""));
							break;
						}
					} else {
						files.add(new XFile(
								"", 
								host.getResources().getString(R.string.label_error) + " " + responseCode + ": " + connection.getResponseMessage(), 
								""));
						break;
					}
				}
			
			} while (nextPageToken != null || refreshRequested);
		} catch (Exception e) {
			files.add(new XFile(
					"", 
					host.getResources().getString(R.string.error_network), 
					""));
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		
		return files;
	}
	
	/**
	 * With the system property "drive.server" set (e.g. "http://127.0.0.1:8080"), the file lists
	 * come from that server instead of Google's; path and query stay as they are.
	 */
	private static String server(String url) {
		String server = System.getProperty("drive.server");
		// replaceFirst treats the server value as a replacement string, so '$' or '\' in it would
		// be read specially.
		return server == null ? url : url.replaceFirst("^https://www.googleapis.com", server);
	}

	/**
	 * Ignored when no target fragment is set; a target of another class throws ClassCastException.
	 */
	private void saveAccessToken(String accessToken) {
		CloudStorageFragment2 parent = (CloudStorageFragment2)getTargetFragment();
		if (parent != null) parent.setAccessToken(accessToken);
	}

	/**
	 * Returns the already URL-encoded q parameter. A text filter searches the whole drive for
	 * non-folders and drops the folder limit; without one, filter 0 lists children of query, e.g.
	 * "q=('root'+in+parents)". Filters 1 and 2 add a MIME condition, joined with "+and+" only
	 * after a text condition.
	 */
	private String buildQuery(String query, int type, String textFilter) throws UnsupportedEncodingException {
		String out = "q=";
		String operand = "";
		if (textFilter != null && textFilter.length() > 0) {
			// quotes and backslashes must be escaped inside a Drive query string literal
			String escaped = textFilter.replace("\\", "\\\\").replace("'", "\\'");
			out += "(mimeType+!%3D+'application%2Fvnd.google-apps.folder'+and+fullText+contains+'" + URLEncoder.encode(escaped, "UTF-8") + "')";
			operand = "+and+";
		} else {
			if (type == 0) {
				out += "('" + query + "'+in+parents)";
				operand = "";
			}
		}
		if (type == 1) {
			out += operand + "(mimeType+%3D+'application%2Fvnd.google-apps.drawing'+or+mimeType+%3D+'application%2Fvnd.google-apps.photo'+or+mimeType+contains+'image')";
		} else if (type == 2) {
			out += operand + "(mimeType+%3D+'application%2Fpdf'+or+mimeType+%3D+'application%2Fmsword'+or+mimeType+contains+'document'+or+mimeType+%3D+'application%2Fvnd.ms-excel'+and+mimeType+!%3D+'application%2Fvnd.google-apps.form'+or+mimeType+contains+'sheet'+or+mimeType+%3D+'text%2Fplain'+or+mimeType+%3D+'application%2Fvnd.ms-powerpoint'or+mimeType+contains+'presentation')";
		}

		return out;
	}

}
