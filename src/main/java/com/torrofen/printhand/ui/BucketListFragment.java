/*
 * Shows each image bucket (folder) found in MediaStore as a dashboard button and opens the images
 * of the bucket the user picks. onActivityCreated queries MediaStore once, keeping the first row
 * of each bucket as its name and cover image. refreshBuckets then builds one button per bucket and
 * starts a thread that queues a cover thumbnail load for each. Finished bitmaps go through
 * iconHandler, which is bound to the thread that constructed the fragment. selectBucket either
 * swaps the ImageGridFragment in the details pane when that pane is visible, or starts
 * ActivityGalleryDetails. currentBucket is kept across recreation through the saved-state bundle.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.AppState;
import com.torrofen.printhand.services.BitmapLoader;
import com.torrofen.printhand.ui.phone.ActivityGalleryDetails;
import com.torrofen.printhand.ui.widget.DashboardButton;
import com.torrofen.printhand.util.ListFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class BucketListFragment extends Fragment {
	
	/**
	 * Bucket id of the selected button; 0 means none is selected yet, and onActivityCreated
	 * replaces it with the first button's id in the two-pane layout.
	 */
	int currentBucket = 0;
	View dashboardView;
	/**
	 * Set in onActivityCreated from the visibility of the details view; it decides whether
	 * selectBucket swaps a fragment in place or starts an activity.
	 */
	boolean detailsVisible;
	/**
	 * Stays null until the first onActivityCreated, so the MediaStore query runs once per fragment
	 * instance even when the view is recreated.
	 */
	ArrayList<BucketInfo> buckets;
	ArrayList<DashboardButton> bucketViews;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (container == null) {
			// We have different layouts, and in one of them this fragment's containing frame doesn't exist.  The
			// fragment may still be created from its saved state, but there is no reason to try to create its
			// view hierarchy because it won't be displayed.  Note this is not needed -- we could just run the
			// code below, where we would create and return the view hierarchy; it would just never be used.
			return null;
		}
		
		dashboardView = inflater.inflate(R.layout.fragment_details_gallery_dashboard, container, false);
		return dashboardView;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// With no container no view was inflated, and refreshBuckets dereferences dashboardView.
		if (dashboardView == null)
			return;
		refreshBuckets();
	}
	
	/**
	 * Clears the contents of bucket selection list and refreshes it with {@link #buckets}
	 */
	private void refreshBuckets() {
		LinearLayout holder = (LinearLayout) dashboardView.findViewById(R.id.buckets_holder);
		holder.removeAllViews();
		// bucketViews is created together with buckets in onActivityCreated; clearing it keeps it
		// matched to the holder's children, so selectBucket's check loop only touches live
		// buttons.
		bucketViews.clear();
		for (final BucketInfo bucket : buckets) {
			try {
				String name = bucket.name;
				DashboardButton button = new DashboardButton(getActivity(), 0, name, "printer_dashboard");
				button.setChecked(currentBucket == bucket.bucketId);
				// The tag is the boxed bucket id; iconHandler and selectBucket find the button by
				// it, and bucketClickListener casts it back to Integer.
				button.setTag(bucket.bucketId);
				holder.addView(button);
				bucketViews.add(button);
				button.setOnClickListener(bucketClickListener);
			} catch (Exception e) {
				// A bucket whose button fails is logged and skipped, so the rest of the list is
				// still built.
				CrashReporter.logException(e);
			}
		}
		Thread t = new Thread() {
				public void run() {
					for (final BucketInfo bucket : buckets) {
						try {
							// Checked on every pass, so if the fragment detaches part-way through
							// the loop, the remaining loads are not queued.
							FragmentActivity activity = getActivity();
							if (activity != null) {
								AppState.getBitmapLoader().queueThumbnailLoad(bucket.coverImageId, activity, new BitmapLoader.LoadCallback() {
										@Override
										public void onLoaded(BitmapLoader.LoadResult result) {
											if (result.bitmap != null) {
												// The bitmap goes through showBucketIcon, so the
												// button is changed from iconHandler and not from
												// whichever thread runs this callback.
												showBucketIcon(result.bitmap, bucket.bucketId);
											}
										}
									});
							}
						} catch (Exception e) {
							CrashReporter.logException(e);
						}
					}
				}
			};
		t.start();		
	}
	
	private void showBucketIcon(Bitmap img, int bucketId) {
		// The bitmap travels in obj and the bucket id under "bucket_id" in the data bundle;
		// handleMessage reads both.
		Message msg = iconHandler.obtainMessage();
		Bundle b = new Bundle();
		msg.obj = img;
		b.putInt("bucket_id", bucketId);
		msg.setData(b);
		iconHandler.sendMessage(msg);
	}
	
	/**
	 * Handles image loaded for thumbnail event and puts image in button. 
	 */
	private Handler iconHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				Bundle b = msg.getData();
				// getInt is boxed to Integer, which equals the Integer tag by value; if the button
				// is gone, the exception is logged and the icon is dropped.
				DashboardButton btn = (DashboardButton) dashboardView.findViewWithTag(b.getInt("bucket_id"));
				btn.setBitmapIcon((Bitmap) msg.obj);
			} catch (Exception e) {
				CrashReporter.logException(e);
			}
		}
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		if (buckets == null) {
			buckets = ListFactory.<BucketInfo>newList();
			bucketViews = ListFactory.<DashboardButton>newList();
			// All external images, sorted by bucket display name so that rows of one bucket mostly
			// arrive together.
			Cursor cur = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
			if (cur != null) {
				// Set of bucket ids already added
				Set<Integer> addedBucketIds = new HashSet<Integer>();
				if (cur.moveToFirst()) {
					int colId = cur.getColumnIndex(MediaStore.Images.Media._ID);
					int colBucketId = cur.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
					int colBucketName = cur.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
					// lastBucketId holds the last bucket added, and the set also catches ids that reappear
					// after other buckets. The first row seen for a bucket supplies its name and
					// cover image id.
					int lastBucketId = 0;
					do {
						int rowBucketId = cur.getInt(colBucketId);
						// Example: bucket ids 7, 7, 3, 7 give buckets 7 then 3; lastBucketId skips
						// the second 7 and the set skips the last one.
						if (lastBucketId != rowBucketId && !addedBucketIds.contains(rowBucketId)) {
							lastBucketId = rowBucketId;
							addedBucketIds.add(lastBucketId);
							buckets.add(new BucketInfo(lastBucketId, cur.getString(colBucketName), cur.getInt(colId)));
						}
					} while(cur.moveToNext());
				}
				cur.close();
			}
		}
		
		if (dashboardView != null)
			refreshBuckets();
		
		View details = getActivity().findViewById(R.id.details);
		detailsVisible = details != null && details.getVisibility() == View.VISIBLE;
		if (savedInstanceState != null) {
			// A restored selection takes precedence over the first-bucket default set below.
			currentBucket = savedInstanceState.getInt("curBucket");
		}
		// A bucket is selected automatically only when the details pane is showing; in the
		// single-pane layout nothing launches until a click.
		if (detailsVisible && bucketViews != null && bucketViews.size() > 0) {
			//select first bucket if none is selected yet
			if (currentBucket == 0)
				currentBucket = (Integer) bucketViews.get(0).getTag();
			if (dashboardView != null)
				selectBucket(currentBucket);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("curBucket", currentBucket);
	}
	
	/**
	 * Records the choice, then either shows the grid in the details pane or opens a separate
	 * activity for the bucket.
	 */
	void selectBucket(int bucketId) {
		currentBucket = bucketId;
		if (detailsVisible) {
			// For id 0 the check marks are left as they are, but the grid is still shown for that
			// id.
			if (bucketId != 0) {
				DashboardButton toSelect = (DashboardButton) dashboardView.findViewWithTag(bucketId);
				for (DashboardButton button : bucketViews)
					button.setChecked(toSelect == button);
			}
			ImageGridFragment fragment = (ImageGridFragment) getFragmentManager().findFragmentById(R.id.gallery_details2);
			// The grid is not replaced when it already shows this bucket, for example after the
			// fragment manager has restored it.
			if (fragment == null || fragment.getBucketId() != bucketId) {
				fragment = ImageGridFragment.newInstance("gallery", bucketId, detailsVisible);
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				// Replace the fragment
				ft.replace(R.id.gallery_details2, fragment);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commit();
			}
		} else {
			Intent intent = new Intent();
			intent.setClass(getActivity(), ActivityGalleryDetails.class);
			intent.putExtra("type", "gallery");
			DashboardButton selectedBucket = (DashboardButton) dashboardView.findViewWithTag(bucketId);
			// The button text becomes the bucket title when a button with this id exists.
			if (selectedBucket != null)
				intent.putExtra("bucket", selectedBucket.getText());
			intent.putExtra("bucket_id", bucketId);
			startActivity(intent);
		}
	}
	
	/**
	 * One bucket: its MediaStore id, its display name, and the id of the first image row seen for
	 * it, which serves as the cover thumbnail.
	 */
	public class BucketInfo {
		public int bucketId;
		public String name;
		public int coverImageId;
		
		public BucketInfo(int bucketId, String name, int coverImageId) {
			this.bucketId = bucketId;
			this.name = name;
			this.coverImageId = coverImageId;
		}
	}
	
	private View.OnClickListener bucketClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag was set to the bucket id in refreshBuckets.
			selectBucket(((Integer) v.getTag()).intValue());
		}
	};

}
