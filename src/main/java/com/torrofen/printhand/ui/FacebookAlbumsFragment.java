/*
 * Lists the signed-in user's Facebook photo albums as dashboard buttons and opens the chosen
 * album's photos. onActivityCreated shows a progress dialog and submits an AlbumLoader to a thread
 * pool. The loader pages through the "me/albums" Graph edge, appending to the shared albums list
 * under that list's lock, then posts message 101, or 102 on an exception, to the handler, which
 * dismisses dialogs and rebuilds the buttons on the handler's thread. A click finds the Album by
 * the button's tag, and selectAlbum either replaces the side photo fragment in two-pane layouts or
 * starts a details activity.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.phone.ActivityGalleryDetails;
import com.torrofen.printhand.ui.widget.DashboardButton;
import com.torrofen.printhand.util.ListFactory;
import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAlbumsFragment extends Fragment {

	/**
	 * Shared between the loader thread and the UI thread; every access locks on the list itself,
	 * so it must exist before the loader is submitted.
	 */
	private ArrayList<Album> albums = null;
	/**
	 * Buttons built by the last showAlbums call, kept so their checked state can be toggled
	 * together.
	 */
	private ArrayList<DashboardButton> albumViews = null;
	private View rootView = null;
	private HostActivity host = null;
	private ExecutorService executor = null;
	/**
	 * True when the activity's details container exists and is visible; selectAlbum uses it to
	 * choose between a fragment swap and a new activity.
	 */
	private boolean twoPane = false;
	/**
	 * Written by the loader thread when a request fails and read on the UI thread when the error
	 * is shown.
	 */
	String errorMessage;
	String errorDetail;
	/**
	 * Last chosen or restored album; showAlbums re-checks its button after every rebuild.
	 */
	private Album selectedAlbum = null;
	
	/**
	 * Cover URL stays null when no cover images were returned; count is 0 when the response has
	 * none, because the loader reads it with optInt.
	 */
	public class Album {
		public long id;
		public String name;
		public String imageUrl;
		public int count;
		
		public Album(long id, String name, String imageUrl, int count) {
			this.id = id;
			this.name = name;
			this.imageUrl = imageUrl;
			this.count = count;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container no view is made, so rootView stays null and onConfigurationChanged
		// skips the rebuild.
		if (container == null) {
			return null;
		}
		rootView = inflater.inflate(R.layout.fragment_details_gallery_dashboard, container, false);
		((TextView)rootView.findViewById(R.id.buckets_text_view)).setText(R.string.btn_fb_albums);
		return rootView;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (rootView != null) {
			showAlbums(selectedAlbum);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		host = (HostActivity) getActivity();
		// Lists and the progress dialog are created only the first time for this instance.
		if (albums == null) {
			albums = ListFactory.newArrayList();
			albumViews = ListFactory.newArrayList();
			host.showProgress(getResources().getString(R.string.label_processing));
		}
		// Reads the same keys that onSaveInstanceState writes.
		if (savedInstanceState != null) {
			long id = savedInstanceState.getLong("id");
			int count = savedInstanceState.getInt("count");
			String name = savedInstanceState.getString("name");
			String imageUrl = savedInstanceState.getString("image_url");
			selectedAlbum = new Album(id, name, imageUrl, count);
		}
		getExecutor().submit(new AlbumLoader());
		View detailsView = getActivity().findViewById(R.id.details);
		twoPane = (detailsView != null && detailsView.getVisibility() == View.VISIBLE);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (selectedAlbum != null) {
			outState.putLong("id", selectedAlbum.id);
			outState.putInt("count", selectedAlbum.count);
			outState.putString("name", selectedAlbum.name);
			outState.putString("image_url", selectedAlbum.imageUrl);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AccessToken token = AccessToken.getCurrentAccessToken();
		// Without a valid token the host activity is closed rather than showing albums.
		if (token == null || token.isExpired()) {
			host.finish();
		}
	}
	
	/**
	 * With a valid token, two-pane mode checks the clicked button and shows the album's photos
	 * beside the list, while single-pane mode starts a details activity with extras "type",
	 * "bucket", "albumId" and "count". Without one, the photo fragment and this fragment are
	 * removed unless the same album is already shown.
	 */
	void selectAlbum(Album album) {
		selectedAlbum = album;
		AccessToken token = AccessToken.getCurrentAccessToken();
		if (token != null && !token.isExpired()) {
			if (twoPane) {
				if (album != null) {
					// showAlbums tags each button with its album id, so the id finds the button,
					// and only that button ends up checked.
					DashboardButton albumView = (DashboardButton)rootView.findViewWithTag(album.id);
					for (DashboardButton button: albumViews) {
						button.setChecked(button == albumView);
					}
					FacebookAlbumFragment photos = (FacebookAlbumFragment)getFragmentManager().findFragmentById(R.id.gallery_details2);
					// Same album already shown means no new transaction, so repeated clicks don't
					// reload the photos.
					if (photos == null || photos.getAlbumId() != album.id) {
						photos = FacebookAlbumFragment.newInstance("gallery", album.id, twoPane, album.count);
						FragmentTransaction transaction = getFragmentManager().beginTransaction();
						transaction.replace(R.id.gallery_details2, photos);
						transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						// Allowing state loss lets the swap go through even after state was saved;
						// the swap may then be lost on restore.
						transaction.commitAllowingStateLoss();
					}
				}
			} else {
				if (album != null) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), ActivityGalleryDetails.class);
					intent.putExtra("type", "fb_albums");
					DashboardButton albumView = (DashboardButton)rootView.findViewWithTag(album.id);
					if (albumView != null) intent.putExtra("bucket", albumView.getText());
					intent.putExtra("albumId", album.id);
					intent.putExtra("count", album.count);
					startActivity(intent);
				}
			}
		} else {
			FacebookAlbumFragment photos = (FacebookAlbumFragment)getFragmentManager().findFragmentById(R.id.gallery_details2);
			if (photos == null || album == null || photos.getAlbumId() != album.id) {
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				if (photos != null) transaction.remove(photos);
				transaction.remove(this);
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				transaction.commitAllowingStateLoss();
			}
		}
	}
	
	private ExecutorService getExecutor() {
		// A new pool of five threads replaces a missing or shut-down one.
		if (executor == null || executor.isShutdown()) {
			executor = Executors.newFixedThreadPool(5);
		}		
		return executor;
	}
	
	/**
	 * Touches views, so it must run on the UI thread; it is called from the handler and on
	 * configuration changes.
	 */
	private void showAlbums(Album selected) {
		LinearLayout holder = (LinearLayout)rootView.findViewById(R.id.buckets_holder);
		holder.removeAllViews();
		albumViews.clear();
		ArrayList<Album> current;
		// The snapshot is taken under the lock so the loader can keep appending while buttons are
		// built.
		synchronized (albums) { current = new ArrayList<Album>(albums); }
		for (Album album : current) {
			try {
				String name = album.name;
				DashboardButton button = new DashboardButton(getActivity(), R.drawable.thumbnail, name, "printer_dashboard");
				button.setTag(album.id);
				holder.addView(button);
				albumViews.add(button);
				button.setOnClickListener(albumClickListener);
				// A failed cover load is logged and the button stays without its image.
				if (album.imageUrl != null) {
					try {
						DashboardButton albumView = (DashboardButton)rootView.findViewWithTag(album.id);
						PrintHand.getSettingsStore().displayImage(album.imageUrl, albumView.getImageView());
					} catch (Exception e) {
						CrashReporter.logException(e);
					}
				}
				if (selected != null && selected.id == album.id) {
					button.setChecked(true);
				}
			} catch (Exception e) {
				CrashReporter.logException(e);
			}
		}
	}
	
	private View.OnClickListener albumClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			ArrayList<Album> current;
			synchronized (albums) { current = new ArrayList<Album>(albums); }
			for (int i = 0; i < current.size(); i++) {
				// The tag is unboxed to a long, so this compares values, not references.
				if ((Long)view.getTag() == current.get(i).id) {
					selectAlbum(current.get(i));
					break;
				}
			}
		}
	};
	
	private class AlbumLoader implements Runnable {
		
		@Override
		public void run() {
			try {
				// Paging: offset starts equal to limit, so the first request sends no offset. Each
				// pass adds 5, so the second request sends 10-5=5 and the third sends 10.
				int limit = 5;
				int offset = limit;
				boolean hasNext = true;
				while (hasNext) {
					Bundle parameters = new Bundle();
					parameters.putString("limit", String.valueOf(limit));
					parameters.putString("fields", "id,name,cover_photo{images},count");
					if (offset != limit) parameters.putString("offset", Integer.toString(offset - limit));
					GraphRequest graphRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/albums", parameters, HttpMethod.GET);
					GraphResponse response = graphRequest.i();
					FacebookRequestError error = response.a();
					// A non-null value here stops paging and records the message and detail for
					// display.
					if (error != null) {
						loadFailed = true;
						errorMessage = error.d();
						errorDetail = error.e();
						hasNext = false;
					} else {
						JSONObject data = response.b();
						if (data != null) {
							try {
								JSONArray jsonAlbums = data.getJSONArray("data");
								// A page shorter than the limit ends the loop. A full page of 5
								// always asks for another page, so an exact multiple of 5 costs
								// one extra request.
								if (jsonAlbums.length() < limit) {
									hasNext = false;
								}
								for (int i = 0; i < jsonAlbums.length(); i++) {
									JSONObject jsonAlbum = jsonAlbums.getJSONObject(i);
									JSONObject coverPhoto = jsonAlbum.optJSONObject("cover_photo");
									String coverPhotoUrl = null;
									// Keeps the smallest image. Starting at MAX_VALUE, the first
									// entry is always taken; later ones replace it if either side
									// is smaller. For example, 720x960 then 130x173 ends with the
									// 130-high source.
									int coverPhotoHeight = Integer.MAX_VALUE;
									int coverPhotoWidth = Integer.MAX_VALUE;
									JSONArray jsonImages = coverPhoto != null ? coverPhoto.getJSONArray("images") : new JSONArray();
									for (int k = 0; k < jsonImages.length(); k++) {
										JSONObject jsonImage = jsonImages.getJSONObject(k);
										int height = jsonImage.getInt("height");
										int width = jsonImage.getInt("width");
										if (height < coverPhotoHeight || width < coverPhotoWidth) {
											coverPhotoUrl = jsonImage.getString("source");
											coverPhotoHeight = height;
											coverPhotoWidth = width;
										}
									}
									// Id and name are required: getLong and getString throw
									// JSONException, which abandons the rest of this page. Paging
									// continues unless the short-page check already ended it.
									synchronized (albums) { albums.add(new Album(jsonAlbum.getLong("id"), jsonAlbum.getString("name"), coverPhotoUrl, jsonAlbum.optInt("count"))); }
								}
							} catch (JSONException e) {
								CrashReporter.logException(e);
								e.printStackTrace();
							}
						}
					}
					offset = offset + limit;
				}
			
				// Sent even after an error, so dialogs close and any albums loaded so far are
				// shown.
				handler.sendEmptyMessage(101);
				if (loadFailed) {
					// The error is shown on the UI thread, and the flag is cleared there after
					// display.
					host.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							host.showErrorMessage(errorMessage, errorDetail);
							loadFailed = false;
						}
					});
				}
			} catch (Exception e) {
				CrashReporter.logException(e);
				e.printStackTrace();
				// An unexpected exception travels to the handler as message 102, with the
				// exception in obj.
				Message message = new Message();
				message.what = 102;
				message.obj = e;
				handler.sendMessage(message);				
			}
		}
	};
	
	/**
	 * Set by the loader thread and cleared on the UI thread once the error has been shown.
	 */
	boolean loadFailed = false;
	
	/**
	 * A no-argument Handler binds to the looper of the thread that constructs this fragment, so
	 * loader messages run there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 101:
				host.dismissDialogs();
				showAlbums(selectedAlbum);
				break;
			case 102:
				host.dismissDialogs();
				if (msg.obj != null) {
					AccessToken token = AccessToken.getCurrentAccessToken();
					// No error text is shown once the token is gone.
					if (token == null || token.isExpired()) {
						return;
					}
					try {
						host.showErrorText(((Exception)msg.obj).getMessage());
					} catch (Exception e) {
						CrashReporter.logException(e);
						e.printStackTrace();
					}
				}
				break;
			}
		}
	};
}
