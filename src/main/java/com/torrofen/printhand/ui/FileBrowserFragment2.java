/*
 * A list fragment base class that browses a remote folder tree, loads folder listings as XML
 * through fetchDocument, and downloads a picked file into the cache directory before opening a
 * preview activity. The static currentDir and rootDir are set by create before any instance
 * exists, changed by folder clicks, and saved and restored with the rest of the state through a
 * Bundle. Network methods report failures by writing hasError, errorResId and errorMessage, and
 * the download thread's final UI task reads and clears them. Subclasses supply folder navigation
 * by overriding navigateUp and onDirectoryChanged.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.XFile;
import com.torrofen.printhand.services.PrintServiceDefaults;
import com.torrofen.printhand.ui.dialog.SugarSyncAuthDialog;
import com.torrofen.printhand.ui.widget.ExplorerRow;
import com.dynamixsofthui.printhandhui.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import java.net.HttpURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;

public class FileBrowserFragment2 extends ListFragment {
	
	/**
	 * Entries are lowercase and carry no leading dot.
	 */
	static public final String[] imageExtensions = { "jpg", "png", "gif", "bmp", "jpe", "jpeg" };
	static public final String[] documentExtensions = { "pdf", "doc", "xls", "txt", "ppt", "docx", "xlsx", "pptx", "hwp" };
	
	/**
	 * Passed to the token store that supplies the Authorization header for both the listing and
	 * the download requests.
	 */
	protected HostActivity host;
	
	/**
	 * Static, so every instance shares one current folder, and a later call to create overwrites
	 * it for fragments already shown.
	 */
	protected static String currentDir="";
	protected static String rootDir="";
	
	protected boolean ready;
	protected ArrayList<XFile> files; 
	
	protected ArrayList<XFile> folders;
	/**
	 * Volatile so that cancelLoading, called from another thread, sees the latest thread
	 * reference.
	 */
	public volatile CancellableThread loadThread;
	
	/**
	 * Snapshot of the filter's static values taken when the instance is built; onActivityCreated
	 * replaces it with the saved values after a restore.
	 */
	protected int filter=CloudFilterFragment.filterIndex;
	protected String textFilter=CloudFilterFragment.filterText;
	
	protected String currentDirName="/";
	
	/**
	 * Cancellation is cooperative: cancel only sets a flag, so a subclass's run loop must poll
	 * cancelled and stop by itself.
	 */
	protected class CancellableThread extends Thread {
		
		protected boolean cancelled;
		
		public void cancel() {
			cancelled = true;
		}
		
	}
	
	/**
	 * The default handles nothing and reports false; subclasses that support going up return their
	 * own result.
	 */
	public boolean navigateUp() {
		return false;
	}
	
	/**
	 * Folder links are normalised to end in "/contents": a link ".../folder" gives
	 * ".../folder/contents", and a link already ending in "/contents" is kept as is. Type 1 builds
	 * a DeviceBrowseFragment and any other value builds a SugarSyncFileBrowser.
	 */
	public static FileBrowserFragment2 create(int type, String link, boolean isTablet) {
		
		
		if (link!=null && link.endsWith("/contents")) {
			currentDir = link;
			rootDir = link;
		} else {
			currentDir = link+"/contents";
			rootDir = currentDir;
		}
		
		FileBrowserFragment2 fragment;
		switch (type) {
		case 1 : fragment = new DeviceBrowseFragment(); break;
		default : fragment = new SugarSyncFileBrowser();
		}
		
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		bundle.putString("link", link);
		bundle.putBoolean("is_tablet", isTablet);
		
		fragment.setArguments(bundle);
		return fragment;
	}
	
	/**
	 * Reads the flag that create stored, so it needs the fragment to have been built through
	 * create.
	 */
	protected boolean isTablet() {
		return getArguments().getBoolean("is_tablet");
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes files directly, so the list adapter must be backed by that same
		// list in the same order.
		XFile file = files.get(position);
		if (file.type == 9) { // back to the parent folder
			navigateUp();
		} else if (file.type == 0) { // folder
			// A folder click makes the folder's url the new current directory and its title plus
			// "/" the display name, then asks the subclass to reload.
			currentDir = file.url;
			currentDirName = file.title+"/";
			onDirectoryChanged(true);
		} else {
			downloadFile(file);
		}
	}
	
	protected void onDirectoryChanged(boolean reload) {
		// nop
	}
	
	/**
	 * Does nothing when the fragment is detached, the activity is finishing, or the layout has no
	 * scanning view.
	 */
	protected void setScanning(boolean scanning) {
		Activity activity = getActivity();
		if (activity!=null && !activity.isFinishing()) {
			View scanningMessage = activity.findViewById(R.id.scanning);
			if (scanningMessage!=null) {
				scanningMessage.setVisibility(scanning ? View.VISIBLE : View.GONE);
			}
		}
	}

	
	/**
	 * Shows a cancellable progress dialog, then streams the file on a new thread into the cache
	 * directory and, unless cancelled, starts the preview activity that matches the file type.
	 */
	private void downloadFile(XFile file) {
		final XFile xFile = file;
		
		final HostActivity hostActivity = (HostActivity) getActivity();
		hostActivity.showCancellableProgress(getResources().getString(R.string.label_loading), 2);
		new Thread() {
			
			public void run() {
				if (!(hostActivity.cancelRequested)) {
					BufferedOutputStream output = null;
					HttpURLConnection urlConnection = null;
					
					try {
						// getName keeps only the last path part of the title, so a title "a/b.pdf"
						// is written as "b.pdf" directly inside the cache directory.
						File cache = new File (PrintHand.getCacheDirectory(true), new File(xFile.title).getName());
						
						output = new BufferedOutputStream(new FileOutputStream(cache));
						
						URL url = new URL (xFile.url + "/data");
						urlConnection = (HttpURLConnection)url.openConnection();  
		  			
						urlConnection.setConnectTimeout(30000);
						urlConnection.setReadTimeout(30000);
						urlConnection.setDoInput(true);
						urlConnection.setUseCaches (false);
						urlConnection.setAllowUserInteraction(false);
						urlConnection.setRequestMethod("GET");
		  			
						
						SugarSyncAuthDialog.TokenStore storage = new SugarSyncAuthDialog.TokenStore(host);
						String authorizationHeader = storage.getAccessToken();
						urlConnection.setRequestProperty("Authorization", authorizationHeader);

						
						// An authentication failure is copied into this fragment's error fields
						// and cleared on the store, so the store starts clean for its next use;
						// the request is still sent.
						if (storage.authFailed) {
							hasError = storage.authFailed;
							errorResId = storage.errorResId;
							errorMessage = storage.errorMessage;
							
							storage.authFailed = false;
							storage.errorResId = 0;
							storage.errorMessage = null;
						}
						
						try {
							int responseCode = urlConnection.getResponseCode();
							if (responseCode>=200 && responseCode<=299) {
								
								InputStream in = new BufferedInputStream (urlConnection.getInputStream());
							
								// getContentLength returns -1 when the size is unknown, and in
								// that case the loop below writes data but reports no progress.
								int totalSize = urlConnection.getContentLength();
								byte[] data = new byte[4096];
								int count;
								int countAll = 0;
								int lastPercent = 0;
								// The loop ends at end of stream or as soon as the user cancels,
								// leaving a partial file behind on cancel.
								while((count = in.read(data))!=-1 && !hostActivity.cancelRequested){
									output.write(data, 0, count);
									countAll +=count;
									if (totalSize>0) {
										// The long multiply keeps large files from overflowing:
										// 30,000,000 bytes times 100 exceeds the int range. For
										// example, 1,500 of 4,000 bytes gives 37.
										int percent = (int) (countAll*100L/totalSize);  
										// Posting only when the percent rises limits the UI
										// updates to about one hundred per download.
										if (percent>lastPercent) {
											lastPercent=percent;
											final int shownPercent = lastPercent; 
											hostActivity.runOnUiThread(new Runnable() {
												
												public void run() {
													hostActivity.showProgressPercent(shownPercent);
												}
											});
										}
									}
								}
							
								// The cancel flag is consumed here so that the next download does
								// not start already cancelled.
								if (hostActivity.cancelRequested) {
									hostActivity.cancelRequested = false;
								} else {
									output.flush(); // the preview reads the whole file
									Intent intent = new Intent();
				  			
									if (xFile.type == 2) { // Image
										intent.setClass (hostActivity, ActivityPreviewImages.class);	
									} else if (PrintServiceDefaults.isNativePdfRender() && xFile.type == 3) { // PDF
										intent.setClass (hostActivity, ActivityPreviewFilesPDF.class);
										hostActivity.showProgress(getResources().getString(R.string.label_processing));
									} else {
										intent.setClass (hostActivity, ActivityPreviewFiles.class);
										hostActivity.showProgress(getResources().getString(R.string.label_processing));
									} 
										
									intent.putExtra("doc_type", "");
									intent.putExtra("doc_title", xFile.title);
									// The preview reads the downloaded copy from this absolute
									// cache path.
									intent.putExtra("path", cache.getAbsolutePath());
									intent.putExtra("type", "sugarsync");
									startActivity(intent);
								}
							}
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
							hasError = true;
							errorResId = R.string.error_authorization_network;
							errorMessage = null;
						} finally {
							if (output != null) {
							    try {
							        output.close();
							    } catch (IOException e) {
								// Ignore
							    }
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						CrashReporter.logException(e);
					} finally {
						if (urlConnection != null)
							urlConnection.disconnect();
						if (output != null) {
						    try {
						        output.close();
						    } catch (IOException e) {
							// Ignore
						    }
						}
					}
				} else {
					hostActivity.cancelRequested = false;
				}
				
				// Always posted, so the progress dialog is dismissed on every path. Any recorded
				// error is shown by resource id alone, or with detail text when a message exists,
				// and the fields are then reset for the next operation.
				hostActivity.runOnUiThread(new Runnable() {
					
					public void run() {
						hostActivity.dismissDialogs();
						if (hasError) {
							if (errorMessage == null) {
								hostActivity.showErrorById(errorResId);
							}
							else {
								hostActivity.showErrorWithDetail(errorResId, errorMessage);
							}
							hasError=false;
							errorResId = 0;
							errorMessage = null;							
						}
						
					}
				});
				

			};
			
		}.start();
	}
	
	/**
	 * Only flags the running loader; if no thread exists or it has finished, the call has no
	 * effect.
	 */
	public void cancelLoading() {
		if (loadThread!=null && loadThread.isAlive())
			
			loadThread.cancel();
		
		
	}
	/**
	 * Written on background threads by fetchDocument and the download thread, and read and reset
	 * on the UI thread.
	 */
	protected boolean hasError = false;
	protected int errorResId = 0;
	protected String errorMessage = null;

	
	/**
	 * Wraps the list it is given without copying it, so changes to that list show up once the view
	 * refreshes.
	 */
	protected static class FileAdapter extends BaseAdapter {
		
		private Context context;
		
		private List<XFile> items;  
		
		public FileAdapter (Context context, List<XFile> files) {
			this.context = context;
			items = files;
		}
		
		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			// The position doubles as the row id, so ids are not stable when the list contents
			// change.
			return position;
		}

		public boolean isEnabled(int position) {
			return items.get(position).type != 1; // message rows are not clickable
		}
		
		/**
		 * Recycled rows get their name, description and type reset. The icon is replaced only when
		 * extra is greater than zero.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			XFile file = items.get(position);
			ExplorerRow row;
			if (convertView==null) {
				row = new ExplorerRow(context, file.title, file.type, file.info);
			} else {
				row = (ExplorerRow)convertView;
				row.setName(file.title);
				row.setDescription(file.info);
				row.setType(file.type);
			}
			if (file.extra>0) {
				row.setIcon(file.extra);
			}
			return row;
		}
		
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		
		// Restores every field that onSaveInstanceState writes, including the shared static
		// folders, which take the saved values.
		if (savedInstanceState != null) {
			if (savedInstanceState != null) {
				files = savedInstanceState.getParcelableArrayList("file_list");
				folders = savedInstanceState.getParcelableArrayList("folders_list");
				currentDir = savedInstanceState.getString("current_dir");
				rootDir = savedInstanceState.getString("m_root");
				currentDirName = savedInstanceState.getString("current_dir_name");
				filter = savedInstanceState.getInt("m_filter");
				textFilter = savedInstanceState.getString("m_text_filter");
			}
		}
		
	}


	/**
	 * The keys must match those read in onActivityCreated; renaming one side silently drops that
	 * value on restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelableArrayList("file_list", files);
		outState.putParcelableArrayList("folders_list", folders);
		outState.putString("current_dir", currentDir);
		outState.putString("m_root", rootDir);
		outState.putString("current_dir_name", currentDirName);
		outState.putInt("m_filter", filter);
		outState.putString("m_text_filter", textFilter);
	}

	/**
	 * Performs a blocking network request, so it must run off the main thread. It returns null on
	 * any failure, on a non-2xx status, or when no token is available.
	 */
	public Document fetchDocument(String link) {
		Document xml = null;
		
		HttpURLConnection urlConnection = null;
		
		
		try {
			URL url = new URL (link);
			urlConnection = (HttpURLConnection)url.openConnection();

			urlConnection.setConnectTimeout(30000);
			urlConnection.setReadTimeout(30000);
			urlConnection.setDoInput(true);
			urlConnection.setUseCaches (false);
			urlConnection.setAllowUserInteraction(false);
			urlConnection.setRequestMethod("GET");

			SugarSyncAuthDialog.TokenStore storage = new SugarSyncAuthDialog.TokenStore(host);
			String authorizationHeader = storage.getAccessToken();
			
			if (storage.authFailed) {
				hasError = storage.authFailed;
				errorResId = storage.errorResId;
				errorMessage = storage.errorMessage;
				
				storage.authFailed = false;
				storage.errorResId = 0;
				storage.errorMessage = null;
			}
			
			// Without a token no request is made and null is returned, with any authentication
			// error left in the fields.
			if (authorizationHeader != null) {
				urlConnection.setRequestProperty("Authorization", authorizationHeader);
	
				int responseCode = urlConnection.getResponseCode();
				if (responseCode>=200 && responseCode<=299) {
	
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					// Do not resolve external entities from the server response
					factory.setExpandEntityReferences(false);
					try {
						factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (ParserConfigurationException e) {
						// Feature not supported by this parser
					}
					DocumentBuilder builder = factory.newDocumentBuilder();
					InputStream input = new BufferedInputStream (urlConnection.getInputStream());
					xml = builder.parse(input);
				}
				else if (responseCode>=400 && responseCode<=499){
					hasError = true;
					errorResId = R.string.error_http;
					errorMessage = urlConnection.getResponseMessage();
				}
				else if (responseCode>=500 && responseCode<=599){
					hasError = true;
					errorResId = R.string.error_sugarsync;
					errorMessage = urlConnection.getResponseMessage();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			
			hasError = true;
			errorResId = R.string.error_authorization_network;
			errorMessage = null;
		} catch (Exception e) {
			e.printStackTrace();
			CrashReporter.logException(e);
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		return xml;
	}

	
}
