/*
 * Shows the images of one MediaStore bucket as a grid of thumbnails the user can mark, and the
 * print button sends the marked ids to ActivityPreviewImages. newInstance stores the bucket id,
 * media type and tablet flag as arguments. reloadImages starts an asynchronous MediaStore query,
 * and ImageQueryHandler then hands the cursor to ThumbnailCursorAdapter, re-marks saved ids and
 * restores the grid's scroll state. onSaveInstanceState stores the marked ids, the grid state and
 * its focus, and onCreateView reads them back and holds them until the next query completes. The
 * toolbar exists as a vertical and a horizontal copy; updateToolbar shows one for the orientation
 * and points the shared button fields at it, and updateMarkedState refreshes its count and
 * mark-all button.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.AppState;
import com.torrofen.printhand.ui.widget.ThumbnailCursorAdapter;
import com.torrofen.printhand.util.ListFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

/** 
 * Manages and displays thumbnails of local images and unmanaged images on a server.
 *
 */
public class ImageGridFragment extends Fragment {

	/**
	 * Taken from the "type" argument and passed on to the preview activity.
	 */
	private String mediaType;
	
	View rootView;
	GridView grid;
	/**
	 * True only on a non-tablet in landscape.
	 */
	boolean verticalToolbar;
	boolean isTablet;
	ImageButton sortButton;
	ImageButton markAllButton;
	TextView markedCountText;
	/**
	 * Read from the activity preferences with true as the default; it selects the DATE_TAKEN order
	 * in reloadImages.
	 */
	boolean sortDescending;

	/**
	 * Read from the print thread as well as from the UI thread.
	 */
	volatile ThumbnailCursorAdapter adapter;
	private ImageQueryHandler queryHandler;
	/**
	 * Ids to mark again once the next query result arrives; refreshed from the adapter before
	 * saving state and before a re-sort.
	 */
	private ArrayList<Long> checkedIds;
	private boolean listFocused;

	/**
	 * Arguments are kept when the fragment is recreated, which is why getBucketId and isTablet
	 * read them rather than fields.
	 */
	public static ImageGridFragment newInstance(String mediaType, int bucketId, boolean isTablet) {
		ImageGridFragment f = new ImageGridFragment();
		Bundle args = new Bundle();
		args.putInt("bucket_id", bucketId);
		args.putString("type", mediaType);
		args.putBoolean("is_tablet", isTablet);
		f.setArguments(args);
		return f;
	}
	
	public boolean isTablet() {
		return getArguments().getBoolean("is_tablet");
	}

	public int getBucketId() {
		return getArguments().getInt("bucket_id");
	}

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
		
		if (savedInstanceState != null) {
			listState = savedInstanceState.getParcelable("liststate");
			listFocused = savedInstanceState.getBoolean("focused");
			// toLongList gives an empty list when no array was saved.
			checkedIds = toLongList(savedInstanceState.getLongArray("checked"));
		}
		else
			checkedIds = ListFactory.newList();
		mediaType = getArguments().getString("type");
		// Inflated without a parent, so the layout params are set explicitly on the next line.
		rootView = inflater.inflate(R.layout.fragment_details_gallery_details, null);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		grid = (GridView)rootView.findViewById(R.id.images);
		// 95 dp scaled by density; for example density 2.0 gives 190 px columns, and AUTO_FIT fits
		// as many as the width allows.
		grid.setColumnWidth((int)(95 * AppState.density));
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setClipToPadding(false);
		adapter = new ThumbnailCursorAdapter(this, grid);
		grid.setAdapter(adapter);
		// The adapter tracks the scroll state it receives here, which onResume resets.
		grid.setOnScrollListener(adapter);
		grid.setOnItemClickListener(new ItemClickListener());
		//grid state is saved and restored by this fragment itself
		grid.setSaveEnabled(false);

		// Created before updateToolbar, whose sort button calls reloadImages.
		queryHandler = new ImageQueryHandler(this);
		
		rootView.findViewById(R.id.button_print_v).setOnClickListener(printClickListener);
		rootView.findViewById(R.id.button_print_h).setOnClickListener(printClickListener);
		
		rootView.findViewById(R.id.button_mark_all_v).setOnClickListener(markAllClickListener);
		rootView.findViewById(R.id.button_mark_all_h).setOnClickListener(markAllClickListener);
		
		isTablet = isTablet();
		
		sortDescending = getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean("sort_direction_desc", true);
		
		// Has to run after rootView, isTablet and sortDescending are set, because updateToolbar
		// reads all three.
		updateToolbar(getResources().getConfiguration().orientation);
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (adapter != null)
			//needs to reset to go through to force visible thumbnail load
			adapter.scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
		// Queries again on every resume, so the grid reflects images added or removed while the
		// fragment was paused.
		reloadImages();
	}
	
	/**
	 * Grid state waiting to be applied; the first completed query applies it once and then clears
	 * it.
	 */
	private Parcelable listState = null;
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (grid != null) {
			outState.putParcelable("liststate", grid.onSaveInstanceState());
			outState.putBoolean("focused", grid.hasFocus());
		}
		if (checkedIds != null && adapter != null) {
			// Takes the adapter's current marks, so marks made since the last query are saved too.
			checkedIds = adapter.getSelectedIds();
			outState.putLongArray("checked", toLongArray(checkedIds));
		}
	}
	
	/**
	 * A null list gives an empty array; each Long is unboxed.
	 */
	public static long[] toLongArray(ArrayList<Long> list) {
		int size = list != null ? list.size() : 0;
		long[] res = new long[size];
		for (int i = 0; i < size; i++) {
			res[i] = list.get(i);
		}
		return res;
	}
	
	public static ArrayList<Long> toLongList(long[] array) {
		ArrayList<Long> res = new ArrayList<Long>(0);
		if (array != null) {
			for (long i : array) {
				res.add(i);
			}
		}
		return res;
	}
	
	/**
	 *  Requests list refresh with adapter - reloads list contents.
	 */
	public void reloadImages() {
		// setEmptyHidden(true) here and setEmptyHidden(false) in onQueryComplete bracket the time
		// a query is in flight.
		if (adapter != null)
			adapter.setEmptyHidden(true);
		if (queryHandler == null) queryHandler = new ImageQueryHandler(this);
		// Drops a queued query with this token that has not run yet, so an earlier sort order or
		// bucket is not delivered later.
		queryHandler.cancelOperation(FILE_QUERY_TOKEN);
		String[] projection = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.DATE_TAKEN };
        Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String orderBy = MediaStore.Images.Media.DATE_TAKEN + (sortDescending ? " DESC" : " ASC");
        // The bucket id is passed as a bound argument to the "=?" selection.
        queryHandler.startQuery(FILE_QUERY_TOKEN, null, contentUri, projection,
				MediaStore.Images.Media.BUCKET_ID + "=?",
				new String[] {String.valueOf(getBucketId())},
				orderBy
				);
	}
	
	private static final int FILE_QUERY_TOKEN = 41;
	
	public static ExecutorService executor;
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (adapter == null)
			return;
		adapter.setEmptyHidden(true);
		// Detaches the cursor from the adapter before the view goes away.
		adapter.changeCursor(null);
		adapter.cancelLoading();
	}

	/**
	 * Static and holding only a weak reference, so a query still in progress does not keep the
	 * fragment alive.
	 */
	private static class ImageQueryHandler extends AsyncQueryHandler {

		protected final WeakReference<ImageGridFragment> fragmentRef;
		public ImageQueryHandler(ImageGridFragment f) {
			super(f.getActivity().getContentResolver());
			fragmentRef = new WeakReference<ImageGridFragment>(f);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor c) {
			ImageGridFragment f = fragmentRef.get();
			// The cursor is closed when no fragment will take it. Otherwise changeCursor hands it to
			// the adapter, which reads its ids from it.
			if (f == null || f.isRemoving() || f.adapter == null) {
				c.close();
			}
			else {
				f.adapter.setEmptyHidden(false);
				f.adapter.changeCursor(c);
				// The new cursor brings no marks of its own, so the saved ids are applied again
				// after the swap.
				f.adapter.selectIds(f.checkedIds);
			// Grid state is restored only once rows exist, so the scroll position has content to
			// apply to.
			if (f.listState != null) {
				f.grid.onRestoreInstanceState(f.listState);
				if (f.listFocused)
					f.grid.requestFocus();
				f.listFocused = false;
				f.listState = null;
			}
			f.updateMarkedState();
			}
			if (f != null && f.grid != null && f.adapter != null)
				f.grid.setVisibility(f.adapter.isEmpty() ? View.GONE : View.VISIBLE);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Tablets always use the horizontal toolbar, so a rotation changes nothing for them.
		if (!isTablet)
			updateToolbar(newConfig.orientation);
	}
	
	private void updateToolbar(int orientation) {
		verticalToolbar = !isTablet && orientation == Configuration.ORIENTATION_LANDSCAPE;
		View vertical = rootView.findViewById(R.id.image_toolbar_v);
		View horizontal = rootView.findViewById(R.id.image_toolbar_h);
		if (verticalToolbar) {
			vertical.setVisibility(View.VISIBLE);
			horizontal.setVisibility(View.GONE);
			// The shared fields are pointed at the visible copy, so updateMarkedState and the sort
			// listener work on the toolbar that is shown.
			markedCountText = (TextView)rootView.findViewById(R.id.text_marked_v);
			markAllButton = (ImageButton)rootView.findViewById(R.id.button_mark_all_v);
			sortButton = (ImageButton)rootView.findViewById(R.id.button_sort_v);
		}
		else {
			vertical.setVisibility(View.GONE);
			horizontal.setVisibility(View.VISIBLE);
			markedCountText = (TextView)rootView.findViewById(R.id.text_marked_h);
			markAllButton = (ImageButton)rootView.findViewById(R.id.button_mark_all_h);
			sortButton = (ImageButton)rootView.findViewById(R.id.button_sort_h);
		}
		sortButton.setImageResource(sortDescending ? R.drawable.icon_sort_desc : R.drawable.icon_sort);
		sortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sortDescending = !sortDescending;
				sortButton.setImageResource(sortDescending ? R.drawable.icon_sort_desc : R.drawable.icon_sort);
				//persist sort settings
				getActivity().getPreferences(Context.MODE_PRIVATE).edit().putBoolean("sort_direction_desc", sortDescending).commit();
				// The reload replaces the cursor, so current marks are kept in checkedIds for
				// onQueryComplete to restore.
				checkedIds = adapter.getSelectedIds();
				reloadImages();
			}
		});
		updateMarkedState();
	}
	
	private View.OnClickListener printClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final Activity activity = getActivity();
			((HostActivity)activity).showProgress(getResources().getString(R.string.label_processing));
			// The selection is read on this thread, and all UI work is posted back with
			// runOnUiThread.
			Thread t = new Thread() {
				public void run() {
					final ArrayList<Long> selectedIds = adapter.getSelectedIds();
					if (selectedIds.size() == 0) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((HostActivity)activity).dismissDialogs();
								Toast.makeText(activity, R.string.toast_nothing_selected, Toast.LENGTH_LONG).show();
							}
						});
					}
					else {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Intent intent = new Intent();
								intent.setClass(activity, ActivityPreviewImages.class);
								intent.putExtra("type", mediaType);
								// The ArrayList of Long ids is passed as a Serializable extra.
								intent.putExtra("image_id", selectedIds);
								activity.startActivity(intent);
								((HostActivity)activity).dismissDialogs();
							}
						});
					}
				}
			};
			t.start();
		}
	};

	private View.OnClickListener markAllClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			adapter.selectAll(true);
			// Redraws the visible cells so their marks change without a new cursor.
			grid.invalidateViews();
			updateMarkedState();
		}
	};
	
	private View.OnClickListener unmarkAllClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			adapter.selectAll(false);
			grid.invalidateViews();
			updateMarkedState();
		}
	};
	
	private class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Toggles the mark at the clicked position; notifyDataSetChanged redraws the cell.
			adapter.toggle(position);
			adapter.notifyDataSetChanged();
			updateMarkedState();
		}
	}
	
	/**
	 * Shows "marked of total" and switches the mark-all button between marking and unmarking. For
	 * example, 3 of 3 sets the unmark listener and the ok icon, while 0 of 0 sets the unmark
	 * listener but the not-ok icon because count is 0.
	 */
	private void updateMarkedState() {
		try {
			if (markedCountText != null) {
				int markedCount = adapter.getCheckedCount();
				int count = grid.getCount();
				markedCountText.setText(String.format(
						getResources().getString(R.string.label_marked),
						markedCount, count));
				boolean allMarked = markedCount == count;
				markAllButton.setOnClickListener(allMarked ? unmarkAllClickListener : markAllClickListener);
				markAllButton.setImageResource((count != 0 && allMarked) ? R.drawable.icon_ok3 : R.drawable.icon_not_ok3);
			}
		} catch (Exception e) {
			CrashReporter.logException(e);
			e.printStackTrace();
		}
	}
	
}
