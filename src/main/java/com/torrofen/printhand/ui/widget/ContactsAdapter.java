/*
 * Shows contacts from a cursor as list rows, each with a name, a check mark taken from the
 * ListView's checked state, an optional photo and an alphabet section header. Section starts come
 * from an AlphabetIndexer that is rebuilt on every changeCursor and cached lazily in
 * sectionPositions; getView binds a row and then uses those starts to decide whether its header
 * shows. Photos load on a shared three-thread pool held in ContactsFragment.executor and go into a
 * map of soft references keyed by the column-3 id. They return to the handler's thread as
 * messages. A fling tears the pool down, and once scrolling settles every icon still waiting for a
 * photo is queued again.
 */
package com.torrofen.printhand.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.ui.ContactsFragment;
import com.torrofen.printhand.util.ContactsUtil;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Executors;

public class ContactsAdapter extends android.support.v4.widget.ResourceCursorAdapter implements OnScrollListener, SectionIndexer {

	private Activity activity;

	private ContactsFragment host;
	private AvatarLoader currentLoader;
	private ListView listView;
	private AvatarHandler handler;

	private String alphabet;
	private SectionIndexer indexer;
	/**
	 * Holds one cached start position per section, -1 until first asked for; rebuildIndex resets
	 * it for each new cursor.
	 */
	private int[] sectionPositions;

	private CharSequence unknownName;

	/**
	 * Starts true, so the empty view stays hidden until the host calls setLoading(false).
	 */
	private boolean loading = true;

	public int scrollState;
	/**
	 * Synchronized because loader threads put bitmaps while bindView and the handler read and
	 * remove them. Soft references let the collector reclaim photos, and a cleared entry is
	 * dropped when it is next found.
	 */
	public Map<Long, SoftReference<Bitmap>> bitmapCache = null;
	/**
	 * Holds icons bound while their photo was not cached; an entry leaves only when the handler
	 * sets a bitmap on it.
	 */
	private HashSet<ImageView> pendingViews = null;

	public ContactsAdapter(ContactsFragment host, ListView listView) {
		super(host.getActivity(), R.layout.row_contact, null, false);

		this.host = host;
		this.activity = host.getActivity();
		this.listView = listView;

		handler = new AvatarHandler();
		alphabet = host.getActivity().getString(R.string.fast_scroll_alphabet);

		unknownName =  host.getActivity().getText(android.R.string.unknownName);

		setViewResource(R.layout.row_contact);

		bitmapCache = Collections.synchronizedMap(new HashMap<Long, SoftReference<Bitmap>>());
        pendingViews = new HashSet<ImageView>();
	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		// During a fling, queued and running loads are cancelled and bindView starts none; any
		// other state retries every pending icon.
		if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
			cancelPendingLoads();
		} else {
			loadVisibleAvatars(view);
		}
	}

	private void loadVisibleAvatars(AbsListView view) {
		for (ImageView pendingView: pendingViews) {
			loadAvatar(pendingView);
		}
	}

	// ========== SectionIndexer ========================================

	@Override
	public int getPositionForSection(int section) {
		// sectionPositions must already exist, and changeCursor sets it up. Out-of-range
		// sections give -1.
		if (section < 0 || section >= sectionPositions.length) {
			return -1;
		}
		// Rebuilds the indexer lazily if it is missing; with no cursor there is nothing to index,
		// so 0 is returned.
		if (indexer == null) {
			Cursor cursor = getCursor();
			if (cursor == null) {
				return 0;
			}
			indexer = createIndexer(cursor);
		}
		int position = sectionPositions[section];
		// Caching the indexer's answer avoids repeating its search over the cursor on every bind.
		if (position == -1) {
			position = sectionPositions[section] = indexer.getPositionForSection(section);
		}
		return position;
	}

	private SectionIndexer createIndexer(Cursor cursor) {
		int sortKeyIndex;
		// Sort order 1 indexes column 2 and anything else indexes column 1; AlphabetIndexer
		// assumes the cursor is sorted on the column it is given.
		if (host.getSortOrder() == 1) {
			sortKeyIndex = 2;
		} else {
			sortKeyIndex = 1;
		}
		return new AlphabetIndexer(cursor, sortKeyIndex, alphabet);
	}

	@Override
	public int getSectionForPosition(int position) {
		int start = 0;
		int end = sectionPositions.length;

		// Finds the last section whose start is at or before position by narrowing [start, end)
		// with a pivot a quarter of the way in. Example with starts A=0, B=5, C=12 and position 7:
		// pivot 0 (0<=7) gives start 1, pivot 1 (5<=7) gives start 2, pivot 2 (12>7) gives end 2,
		// so the result is 1, section B. An empty section shares its start with the next one, so
		// taking the last match picks the letter that has rows.
		while (start != end) {
			int pivot = start + (end - start) / 4;
			if (getPositionForSection(pivot) <= position) { // Move down
				start = pivot + 1;
			} else { // Move up
				end = pivot;
			}
		}
		return start - 1;
	}

	@Override
	public Object[] getSections() {
		return indexer.getSections();
	}

	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		// The indexer is rebuilt after the swap, so it reads the new cursor.
		rebuildIndex(cursor);
	}

	private void rebuildIndex(Cursor cursor) {
		indexer = createIndexer(cursor);
		int length = indexer.getSections().length;
		// The array is reallocated only when the section count changes; the loop below resets
		// every entry to -1 either way.
		if (sectionPositions == null || sectionPositions.length != length) {
			sectionPositions = new int[length];
		}
		for (int i = 0; i < length; i++) {
			sectionPositions[i] = -1;
		}
	}

	// ========== ListAdapter ========================================

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	@Override
	public boolean isEmpty() {
		if (loading) {
			// We don't want the empty state to show when loading.
			return false;
		} else {
			return super.isEmpty();
		}
	}

	@Override
	protected void onContentChanged() {
		// Content changes from the cursor are handed to the host to reload.
		host.reloadContacts();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Cursor cursor = getCursor();

		// Rows are bound from the current cursor row, so a position the cursor cannot reach throws
		// instead of showing a blank row.
		if (!cursor.moveToPosition(position)) {
			throw new IllegalStateException("couldn't move cursor to position " + position);
		}

		View v;
		if (convertView == null) {
			v = newView(activity, cursor, parent);
		} else {
			v = convertView;
		}
		bindView(v, activity, cursor);
		// Runs after bindView because a recycled view may still show a header from its previous
		// position.
		bindSectionHeader(v, position);

		return v;
	}

	private void bindSectionHeader(View view, int position) {
		ContactViewHolder holder = (ContactViewHolder) view.getTag();
		int section = getSectionForPosition(position);

		// The header shows only on the first row of its section, and only if the section label is
		// not blank after trimming.
		if (getPositionForSection(section) == position) {
			String title = indexer.getSections()[section].toString().trim();
			if (!TextUtils.isEmpty(title)) {
				holder.headerText.setText(title);
				holder.header.setVisibility(View.VISIBLE);
			} else {
				holder.header.setVisibility(View.GONE);
			}
		} else {
			holder.header.setVisibility(View.GONE);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = super.newView(context, cursor, parent);

		ContactViewHolder holder = new ContactViewHolder();

		holder.header = view.findViewById(R.id.header);
		holder.headerText = (TextView) view.findViewById(R.id.header_text);

		holder.itemName = (TextView) view.findViewById(R.id.item_name);
		holder.itemIcon = (ImageView) view.findViewById(R.id.item_icon);
		holder.itemChecked = (ImageView) view.findViewById(R.id.item_checked);

		// bindView and bindSectionHeader read this holder back, which saves repeating findViewById
		// on each bind.
		view.setTag(holder);

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final ContactViewHolder holder = (ContactViewHolder) view.getTag();

		// Display order 1 reads the name from column 2 and any other order reads column 1; if no
		// characters are copied, the platform's unknown-name text is shown.
		final int columnIndex = (host.getDisplayOrder() == 1 ? 2 : 1);
		cursor.copyStringToBuffer(columnIndex, holder.nameBuffer);
		final int size = holder.nameBuffer.sizeCopied;
		if (size != 0) {
			holder.itemName.setText(holder.nameBuffer.data, 0, size);
		} else {
			holder.itemName.setText(unknownName);
		}

		// The check mark follows the ListView's own checked state for this cursor position, so it
		// stays correct on recycled rows.
		holder.itemChecked.setImageDrawable(activity.getResources().getDrawable(listView.isItemChecked(cursor.getPosition()) ? R.drawable.icon_ok3 : R.drawable.icon_not_ok3));

		long photoId = 0;
		final ImageView itemIcon = holder.itemIcon;
		itemIcon.setVisibility(View.VISIBLE);
		// The tag is replaced on every bind, recycled or not, so the handler always reads the id
		// this icon now shows. A null column 3 is stored as 0.
		itemIcon.setTag(new ContactTag(cursor.getPosition(), (cursor.isNull(3) ? 0 : cursor.getLong(3))));
		if (!cursor.isNull(3)) {
			photoId = cursor.getLong(3);
		}
		// An id of 0 or below means no photo: the default contact image is shown and no load is
		// started.
		if (photoId <= 0) {
			itemIcon.setImageResource(R.drawable.contact);
		} else {
			SoftReference<Bitmap> ref = bitmapCache.get(photoId);
			Bitmap photo = null;
			if (ref != null) {
				photo = ref.get();
				// The collector cleared this reference, so the stale entry is dropped and the
				// photo is loaded again.
				if (photo == null) {
					bitmapCache.remove(photoId);
				}
			}
			if (photo != null) {
				itemIcon.setImageBitmap(photo);
			} else {
				itemIcon.setImageResource(R.drawable.contact);
				pendingViews.add(itemIcon);
				// During a fling the icon only waits in pendingViews; onScrollStateChanged loads
				// it once the fling ends.
				if (scrollState != OnScrollListener.SCROLL_STATE_FLING) {
					loadAvatar(itemIcon);
				}
			}
		}
	}

	private void loadAvatar(ImageView itemIcon) {
		final ContactTag contactTag = (ContactTag) itemIcon.getTag();
		if (contactTag != null) {
			long photoId = contactTag.contactId;
			if (photoId > 0) {
				currentLoader = new AvatarLoader(photoId, itemIcon);
				// Locking on the activity keeps creating, using and shutting down the static
				// executor from interleaving; a pool torn down by cancelPendingLoads is recreated
				// here on the next load.
				synchronized (activity) {
					if (ContactsFragment.executor == null) {
						ContactsFragment.executor = Executors.newFixedThreadPool(3);
					}
					ContactsFragment.executor.execute(currentLoader);
				}
			}
		}
	}

	public void cancelPendingLoads() {
		synchronized (activity) {
			if (ContactsFragment.executor != null) {
				// shutdownNow drops queued loaders and interrupts running ones, which the
				// Thread.interrupted checks in AvatarLoader pick up.
				ContactsFragment.executor.shutdownNow();
				ContactsFragment.executor = null;
			}
		}
		// Also drops completion messages that were posted but not yet handled.
		handler.cancelMessages();
	}

	/**
	 * Loads one photo off the handler's thread. If the activity is finishing, the thread is
	 * interrupted, or the bitmap comes back null or runs out of memory, it stops early and leaves
	 * the icon in pendingViews with its default image.
	 */
	private class AvatarLoader implements Runnable {

		long contactId;
		private ImageView target;

		public AvatarLoader(long contactId, ImageView target) {
			this.contactId = contactId;
			this.target = target;
		}

		@Override
		public void run() {

			if (activity.isFinishing()) {
				return;
			}
			if (Thread.interrupted()) {
				return;
			}

			Bitmap bitmap = null;
			try {
				bitmap = ContactsUtil.loadPhoto(activity, contactId, null);
			} catch (OutOfMemoryError oome) {}

			if (bitmap != null) {
				// The photo is cached before the interrupt check, so a finished load still serves
				// later binds even if it was cancelled.
				bitmapCache.put(contactId, new SoftReference<Bitmap>(bitmap));
			} else {
				return;
			}

			if (Thread.interrupted()) {
				return;
			}

			Message message = new Message();
			message.what = AvatarHandler.AVATAR_LOAD_COMPLETED;
			message.obj = target;
			handler.sendMessage(message);

		}

	}

	/**
	 * Handler() binds to the looper of the thread that constructs the adapter, so handleMessage
	 * runs there and may touch views.
	 */
	private class AvatarHandler extends Handler {

		public static final int AVATAR_LOAD_COMPLETED = 1;

		@Override
		public void handleMessage(Message msg) {

			if (activity.isFinishing()) {
				return;
			}

			switch (msg.what) {

				case AVATAR_LOAD_COMPLETED: {

					ImageView itemIcon = (ImageView) msg.obj;
					if (itemIcon != null) {
						// The id comes from the view's current tag, not from the loader. A view
						// rebound since the load started shows only a photo already cached for its
						// new id.
						final ContactTag contactTag = (ContactTag) itemIcon.getTag();
						if (contactTag != null) {
							long photoId = contactTag.contactId;
							if (photoId > 0) {
								SoftReference<Bitmap> ref = bitmapCache.get(photoId);
								if (ref != null) {
									Bitmap photo = ref.get();
									if (photo != null) {
										synchronized (itemIcon) {
											if (((ContactTag) itemIcon.getTag()).contactId == photoId) {
												itemIcon.setImageBitmap(photo);
												pendingViews.remove(itemIcon);
											}
										}
									} else {
										bitmapCache.remove(photoId);
									}
								}
							}
						}
					}
				}

				default:
					break;

			}

		}

		void cancelMessages() {
			removeMessages(AvatarHandler.AVATAR_LOAD_COMPLETED);
		}

	}

	/**
	 * Stored as the tag on each photo view: the cursor position and the column-3 value that
	 * bindView and the loaders use as the photo id.
	 */
	static final class ContactTag {
		public int position;
		public long contactId;

		public ContactTag(int position, long contactId) {
			this.position = position;
			this.contactId = contactId;
		}

	}

}
