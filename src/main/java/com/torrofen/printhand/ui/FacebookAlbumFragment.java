/*
 * Shows the photos of one Facebook album as a checkable thumbnail grid and sends the checked items
 * to ActivityPreviewImages. newInstance puts album id, title, tablet flag and photo count into the
 * arguments; onCreateView builds the grid and starts a background thread that pages through the
 * album's photos with Graph API requests. Each parsed photo reaches the adapter as a message to
 * uiHandler, and progress is posted with runOnUiThread. The loader thread sits in a static field,
 * so starting a load interrupts any earlier one, even from another instance. A horizontal or
 * vertical toolbar, chosen by orientation, shows the marked count and a mark-all toggle.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.AppState;
import com.torrofen.printhand.ui.widget.CheckableImageView;
import com.torrofen.printhand.ui.widget.ChecklistItem;
import com.torrofen.printhand.ui.widget.ThumbnailAdapter;
import com.dynamixsofthui.printhandhui.R;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookAlbumFragment extends Fragment {
	
	/**
	 * Static so that a new load, from this or any later instance, can interrupt the previous
	 * loader.
	 */
	private static Thread loaderThread;
	
	private HostActivity activity;
	View rootView;
	GridView imageGrid;
	ThumbnailAdapter adapter;
	View progressLayout;
	ProgressBar progressBar;
	TextView loadingText;
	Button reloadButton;
	boolean landscape;
	boolean tabletMode;
	/**
	 * Photo count given by the caller; it bounds the paging loop and is the total used in the
	 * marked-count text and the mark-all test.
	 */
	int imageCount;
	ImageButton markAllButton;
	TextView markedText;
	
	public static FacebookAlbumFragment newInstance(String albumName, Long albumId, boolean isTablet, int count) {
		FacebookAlbumFragment instance = new FacebookAlbumFragment();
		Bundle args = new Bundle();
		args.putLong("albumId", albumId);
		// The album title is stored under the key type.
		args.putString("type", albumName);
		args.putBoolean("is_tablet", isTablet);
		args.putInt("count", count);
		instance.setArguments(args);
		return instance;
	}
	
	public boolean isTablet() {
		return getArguments().getBoolean("is_tablet");
	}
	
	public long getAlbumId() {
		return getArguments().getLong("albumId");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		
		if (container == null) {
			return null;
		}
		
		activity = (HostActivity) getActivity();

		imageCount = getArguments().getInt("count");
		
		rootView = inflater.inflate(R.layout.fragment_details_fb_albums_details, null);
		progressLayout = rootView.findViewById(R.id.progress_bar_fb);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
		loadingText = (TextView) rootView.findViewById(R.id.text_fb_loading);
		reloadButton = (Button) rootView.findViewById(R.id.button_reload);
		reloadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reload discards the old adapter and its checks, binds a fresh one, refreshes the
				// marked count and then restarts loading.
				try {
					adapter.clear();
					adapter = new ThumbnailAdapter(getActivity());
					imageGrid.setAdapter(adapter);
					imageGrid.invalidateViews();
					updateToolbar(getResources().getConfiguration().orientation);
					loadImages();
				} catch (Exception e) {
					CrashReporter.logException(e);
					e.printStackTrace();
				}
			}
		});
		reloadButton.setEnabled(true);

		setupGrid();
		loadImages();
		
		rootView.findViewById(R.id.button_print_v).setOnClickListener(printClickListener);
		rootView.findViewById(R.id.button_print_h).setOnClickListener(printClickListener);

		rootView.findViewById(R.id.button_mark_all_v).setOnClickListener(markAllClickListener);
		rootView.findViewById(R.id.button_mark_all_h).setOnClickListener(markAllClickListener);
		
		// Must be set before updateToolbar below, which reads it to decide between the two
		// toolbars.
		tabletMode = isTablet();
		
		updateToolbar(getResources().getConfiguration().orientation);
		
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		// Clearing the adapter makes uiHandler drop photos that the loader thread still posts
		// after the view is gone.
		adapter = null;
		if (imageGrid != null) {
			imageGrid.setAdapter(null);
		}
		imageGrid = null;
		super.onDestroyView();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// activity is still null here if onCreateView returned early for a missing container.
		if(activity == null) {
			activity = (ActivityFacebook) getActivity();
		}
		// On phones the host activity is closed when there is no access token or when the token
		// has expired.
		if(!tabletMode && (AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().isExpired())){
			activity.finish();
		}
	}
	
	private OnClickListener printClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			((HostActivity) getActivity()).showProgress(getResources().getString(R.string.label_processing));
			// The checked lists are read on a worker thread and the outcome is handled through
			// runOnUiThread; the progress dialog is dismissed in both branches.
			new Thread() {
	        	@Override
	        	public void run() {
	        		
	        		final ArrayList<Long> checkedIds = adapter.getCheckedIds();
	        		final ArrayList<String> checkedNames = adapter.getCheckedNames();
	        		if (checkedIds.size() == 0) {
	        			getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								((HostActivity) getActivity()).dismissDialogs();
								Toast.makeText(getActivity(), R.string.toast_nothing_selected, Toast.LENGTH_LONG).show();
							}
						});	        			
	        		} else {
	        			getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// Stops the album loader before leaving for the preview screen.
								loaderThread.interrupt();
		        				Intent intent = new Intent();
		        				intent.setClass(getActivity(), ActivityPreviewImages.class);
		        				intent.putExtra("type", "facebook");
		        				intent.putExtra("image_url" , checkedNames);
		        				startActivity(intent);
		        				((HostActivity) getActivity()).dismissDialogs();
							}
						});
	        		}
	        	}
	        }.start();
		}
	};
	
	private void updateToolbar(int orientation) {
		// Only phones switch layout: a tablet always gets the horizontal toolbar, a landscape
		// phone the vertical one.
		landscape = (!tabletMode && orientation == Configuration.ORIENTATION_LANDSCAPE);
		View toolbarV = rootView.findViewById(R.id.image_toolbar_v);
		View toolbarH = rootView.findViewById(R.id.image_toolbar_h);
		if (landscape) {
			toolbarV.setVisibility(View.VISIBLE);
			toolbarH.setVisibility(View.GONE);
			// markedText and markAllButton are rebound to the visible toolbar's views so
			// updateMarkedCount writes to the toolbar that is shown.
			markedText = (TextView) rootView.findViewById(R.id.text_marked_v);
			markAllButton = (ImageButton) rootView.findViewById(R.id.button_mark_all_v);
		} else {
			toolbarV.setVisibility(View.GONE);
			toolbarH.setVisibility(View.VISIBLE);
			markedText = (TextView) rootView.findViewById(R.id.text_marked_h);
			markAllButton = (ImageButton) rootView.findViewById(R.id.button_mark_all_h);
		}
		updateMarkedCount();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Tablets keep the toolbar chosen when the view was created.
		if(!tabletMode) {
			updateToolbar(newConfig.orientation);	
		}
	}
	
	private OnClickListener markAllClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			adapter.selectAll(true);
			imageGrid.invalidateViews();
			updateMarkedCount();
		}
	};


	private OnClickListener unmarkAllClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			adapter.selectAll(false);
			imageGrid.invalidateViews();
			updateMarkedCount();
		}
	};

	private class ItemClickListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			CheckableImageView item = (CheckableImageView) view;
			// Both the view and the adapter's item are toggled so the check state kept in the
			// adapter matches what is drawn and what getCheckedIds reports.
			boolean isChecked = !item.isChecked();
			item.setChecked(isChecked);
			ChecklistItem checklistItem = (ChecklistItem) adapter.getItem(position);
			checklistItem.setChecked(isChecked);
			updateMarkedCount();
		}
	}

	private void setupGrid() {
		imageGrid = (GridView) rootView.findViewById(R.id.images);
		// 95 dp scaled by density, e.g. 95 * 2.0 = 190 px per column; AUTO_FIT then fits as many
		// columns as the grid width allows.
		int itemWidthPixels = (int) (FacebookAlbumFragment.THUMBNAIL_SIZE * AppState.density);
		imageGrid.setColumnWidth(itemWidthPixels);
		imageGrid.setNumColumns(GridView.AUTO_FIT);
		imageGrid.setClipToPadding(false);
		imageGrid.setOnItemClickListener(new ItemClickListener());
		adapter = new ThumbnailAdapter(getActivity());
		imageGrid.setAdapter(adapter);
	}
	
	private void loadImages() {
		
		if(reloadButton != null) {
			reloadButton.setEnabled(false);
		}
		
		if(loaderThread != null) {
			// Once interrupted, the old thread parses no more photos, so its batch count is 0 and
			// its loop ends after the request in flight.
			loaderThread.interrupt();
		}
		
		loaderThread = new Thread() {
			public void run() {
				int i = 0;
				// Pages by offset in batches of at most 5: with imageCount 12 the limits are 5, 5,
				// 2 at offsets 0, 5, 10, advancing by the photos actually parsed.
				while (true) {
					// Progress is posted before the end check, so the last pass reports 100% and
					// hides the bar.
					updateProgress(i, imageCount);
					
					if(i >= imageCount)
						break;
					
					Bundle parameters = new Bundle();
					int limit = imageCount - i > 5 ? 5: imageCount - i;
					parameters.putString("limit", Integer.toString(limit));
					parameters.putString("offset", Integer.toString(i));
					parameters.putString("fields", "id,images");
					// photos parsed in this batch
					int count = 0;
					try {
						GraphRequest request = new GraphRequest(
								AccessToken.getCurrentAccessToken(),
								getAlbumId() + "/photos",
								parameters,
								HttpMethod.GET);
						GraphResponse response = request.i();
						if(response.a() != null) {
							// An error response becomes an exception that is shown via
							// showErrorText and leaves count at 0, which ends the loop.
							throw new Exception(response.a().e());
						}

						JSONObject jsonResponse = response.b();
						JSONArray array = jsonResponse.getJSONArray("data");
						for(int j = 0; j < array.length()  && !isInterrupted(); j ++) {
							try {

								JSONObject object = array.getJSONObject(j);
								long id = object.getLong("id");

								String fullUrl = null;
								String previewUrl = null;
								int fullHeight = 0;
								int fullWidth = 0;
								// Preview sizes start at MAX_VALUE and full sizes at 0, so the
								// first image sets both choices.
								int previewHeight = Integer.MAX_VALUE;
								int previewWidth = Integer.MAX_VALUE;

								JSONArray images = object.getJSONArray("images");
								for(int k = 0; k < images.length() ; k ++) {
									JSONObject image = images.getJSONObject(k);
									int height = image.getInt("height");
									int width = image.getInt("width");
									String imageUrl = null;
									// Either dimension is enough: after 720x960, an image of
									// 960x720 replaces the full choice because its width is
									// larger, and also the preview choice because its height is
									// smaller.
									if(height > fullHeight || width > fullWidth) {
										imageUrl = image.getString("source");
										fullHeight = height;
										fullWidth = width;
										fullUrl = imageUrl;
									}
									if(height < previewHeight || width < previewWidth) {
										// The source string is read at most once per image even
										// when it wins both choices.
										if(imageUrl == null) {
											imageUrl = image.getString("source");
										}
										previewHeight = height;
										previewWidth = width;
										previewUrl = imageUrl;
									}
								}
								// Counted before the URL check, so a photo with no usable source
								// still moves the offset on; a photo that throws earlier is not
								// counted.
								count++;

								if(fullUrl == null || previewUrl == null) {
									throw new Exception("source is null");
								}
								postImage(new ChecklistItem(id, fullUrl, previewUrl));

							} catch (Exception e) {
								CrashReporter.logException(e);
								e.printStackTrace();
							}
						}

					} catch(Exception e) {
						e.printStackTrace();
						final Exception cause = e;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								activity.showErrorText(cause.getMessage());
							}
						});
					}
					
					// A batch with nothing parsed, from an error, an empty page or an interrupt,
					// ends the loop instead of retrying the same offset.
					if(count == 0 ) {
						break;
					}
					i += count;
				}
				// Reload is re-enabled however the loop ended.
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						reloadButton.setEnabled(true);
					}
				});
			}
		};
		loaderThread.start();
	}
	
	private void updateProgress(final int loadedCount, final int max) {
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Integer percentage, e.g. 7 of 12 gives 700 / 12 = 58; the bar is shown while
					// below 100 and hidden at exactly 100.
					int progress = loadedCount * 100 / max;
					if(progress < 100 && progressBar.getVisibility() == View.GONE) {
						progressBar.setVisibility(View.VISIBLE);
						loadingText.setVisibility(View.VISIBLE);
					}
					progressBar.setProgress(progress);
					loadingText.setText(String.format(activity.getResources().getString(R.string.label_fb_images_loading), loadedCount, max));
					if(progress == 100) {
						progressBar.setVisibility(View.GONE);
						loadingText.setVisibility(View.GONE);
					}
					progressBar.invalidate();
					loadingText.invalidate();
				} catch (Exception e) {
					CrashReporter.logException(e);
					e.printStackTrace();
				}
			}
		});
	}
	
	private void postImage(ChecklistItem checklistItem) {
		// Adds go through uiHandler so the adapter is changed only on the thread that created the
		// fragment, in posting order.
		Message msg = uiHandler.obtainMessage();
		msg.what = MSG_ADD_IMAGE;
		msg.obj = checklistItem;
		uiHandler.sendMessage(msg);
	}

	// Handler messages

	static final int MSG_ADD_IMAGE = 111;

	public static final int THUMBNAIL_SIZE = 95;

	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_ADD_IMAGE:
					// adapter is null after onDestroyView or before setup, so late messages are
					// dropped.
					if (adapter != null) {
						adapter.addItem((ChecklistItem) msg.obj);
						adapter.notifyDataSetChanged();
					}
					break;
			}
		};
	};

	private void updateMarkedCount() {
		if (markedText != null && adapter != null) {
			int count = adapter.getCheckedCount();
			int ofCount = imageCount;
			markedText.setText(String.format(getResources().getString(R.string.label_marked), count, ofCount));
			// Equality is against imageCount, so if 10 of 12 photos loaded and all 10 are checked,
			// the text reads 10 of 12 and the button still offers mark-all.
			if (count == ofCount) {
				markAllButton.setOnClickListener(unmarkAllClickListener);
				markAllButton.setImageResource(R.drawable.icon_ok3);
			} else {
				markAllButton.setOnClickListener(markAllClickListener);
				markAllButton.setImageResource(R.drawable.icon_not_ok3);
			}
		}
	}
	
	
}
