/*
 * Binds a cursor of image ids to a grid of checkable thumbnails and loads missing thumbnails on a
 * single background thread. changeCursor snapshots the ids in cursor order plus a selection map
 * starting unchecked; bindView finds both by cursor position, paints the check mark, then shows a
 * cached bitmap or a placeholder while queueing a load. A load task caches its bitmap and posts
 * the target view to the handler, which sets the image only if the view's tag still names that id.
 * A fling stops the executor and drops posted results; any other scroll state re-requests every
 * still-pending view.
 */
package com.torrofen.printhand.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.GridView;
import android.widget.ImageView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.AppState;
import com.torrofen.printhand.ui.ImageGridFragment;
import com.torrofen.printhand.util.BitmapCache;
import com.torrofen.printhand.util.ListFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.Executors;

public class ThumbnailCursorAdapter extends android.support.v4.widget.ResourceCursorAdapter implements OnScrollListener {

    private static final int LOAD_FINISHED = 1;

    private ImageGridFragment owner = null;
    private Activity activity = null;
    private ThumbnailHandler handler = null;
    private ThumbnailLoadTask loadTask = null;

    // image views still showing the placeholder thumbnail
    private HashSet<ImageView> pendingViews = null;

    /**
     * Keyed by item id; written by load tasks on the executor thread and read by bindView and the
     * handler.
     */
    public BitmapCache bitmapCache = null;
    /**
     * Item id to checked flag; replaced on each non-null cursor, so selections from an earlier
     * cursor never carry over.
     */
    public LongSparseArray<Boolean> selection = null;
    /**
     * Item ids in cursor order, so an index equals a cursor position; bindView, toggle and
     * getSelectedIds rely on this.
     */
    private ArrayList<Long> ids = null;
    /**
     * Last state reported by onScrollStateChanged; bindView starts no loads while it is a fling.
     */
    public int scrollState;
    public int itemCount;

    /**
     * Starts true, so isEmpty reports false until a caller lets the real emptiness through.
     */
    private boolean emptyHidden = true;

    public ThumbnailCursorAdapter(ImageGridFragment owner, GridView list) {
        super(owner.getActivity(), R.layout.checkable_image_view_2, null, 0);
        this.owner = owner;
        activity = owner.getActivity();
        handler = new ThumbnailHandler();
        setViewResource(R.layout.checkable_image_view_2);
        bitmapCache = new BitmapCache();
        pendingViews = new HashSet<ImageView>();
        selection = new LongSparseArray<Boolean>();
        ids = new ArrayList<Long>();
    }

    @Override
    protected void onContentChanged() {
        // Instead of requerying itself, the adapter asks the owning fragment to reload the images.
        owner.reloadImages();
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);

        // A null cursor leaves the previous ids, selection and itemCount in place.
        if (cursor != null) {

            selection = new LongSparseArray<Boolean>();
            ids = new ArrayList<Long>();

            int i = 0;
            if (cursor.moveToFirst()) {
                do {
                    // Column 0 is read as the item id; e.g. a cursor yielding ids 7, 3, 9 gives
                    // ids [7, 3, 9], selection {3:false, 7:false, 9:false} and itemCount 3.
                    selection.put(cursor.getLong(0), false);
                    ids.add(cursor.getLong(0));
                    i++;
                } while (cursor.moveToNext());
            }
            itemCount = i;
        }
    }

    public void toggle(int position) {
        long itemId = ids.get(position);
        // The position indexes the ids list, so it must be below the row count of the current
        // cursor.
        selection.put(itemId, !selection.get(itemId));
    }

    public void selectAll(boolean selected) {
        try {
            int count = selection.size();
            for (int i = 0; i < count; i++) {
                selection.setValueAt(i, selected);
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    public int getCheckedCount() {
        int checked = 0;
        try {
            int count = selection.size();
            for (int i = 0; i < count; i++) {
                if (selection.valueAt(i)) checked++;
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return checked;
    }

    public void selectIds(ArrayList<Long> ids) {
        // Ids absent from the current cursor are skipped by the indexOfKey check, so restoring a
        // saved selection only checks rows still present.
        if (ids == null || ids.size() == 0) return;
        try {
            for (long id : ids) {
                if (selection.indexOfKey(id) >= 0) {
                    selection.put(id, true);
                }
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    public ArrayList<Long> getSelectedIds() {
        // The result follows cursor order, not the sorted key order of the selection map.
        ArrayList<Long> selected = ListFactory.newArrayList();
        try {
            for (int i = 0, l = ids.size(); i < l; i++) {
                long id = ids.get(i);
                if (selection.get(id)) {
                    selected.add(id);
                }
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return selected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Cursor cursor = getCursor();
        // The cursor is moved first because bindView reads its position to find the id.
        if (cursor == null || !cursor.moveToPosition(position)) {
            throw new IllegalStateException("Couldn't move cursor to position " + position);
        }

        View v;
        if (convertView == null) {
            // Views are created and bound with the activity as context, not the context the list
            // passes in.
            v = newView(activity, cursor, parent);
        } else {
            v = convertView;
        }
        bindView(v, activity, cursor);
        return v;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);

        ThumbnailHolder holder = new ThumbnailHolder();
        holder.thumbView = (ImageView) view.findViewById(R.id.item_image);
        holder.checkView = (ImageView) view.findViewById(R.id.check_image);
        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ThumbnailHolder holder = (ThumbnailHolder) view.getTag();
        int position = cursor.getPosition();
        long itemId = ids.get(position);

        Boolean selected = selection.get(itemId);
        // A missing entry counts as unchecked.
        holder.checkView.setImageDrawable(activity.getResources().getDrawable((selected != null && selected) ? R.drawable.icon_ok4 : R.drawable.icon_not_ok4));

        ImageView imageView = holder.thumbView;
        // The tag records which id this view shows now; loadThumbnail and the handler read it
        // later to decide what to load and whether a result still applies.
        imageView.setTag(new ItemTag(position, itemId));

        // Id 0 always shows the placeholder and is never loaded.
        if (itemId == 0) {
            imageView.setImageResource(R.drawable.thumbnail);
        } else {
            Bitmap bmp = bitmapCache.get(itemId);
            if (bmp != null) {
                imageView.setImageBitmap(bmp);
            } else {
                imageView.setImageResource(R.drawable.thumbnail);
                // The view stays pending until the handler applies its bitmap, so a later
                // non-fling scroll can request it again.
                pendingViews.add(imageView);
                // During a fling the view is only marked pending; loading resumes from
                // onScrollStateChanged.
                if (scrollState != OnScrollListener.SCROLL_STATE_FLING) loadThumbnail(imageView);
            }
        }
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {

        this.scrollState = scrollState;
        if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
            // Stops the running and queued loads and drops posted results, so a fling spends no
            // work on rows scrolled past.
            cancelLoading();
            return;
        }

        loadVisibleThumbnails(view);

    }

    private void loadVisibleThumbnails(AbsListView view) {
        // Walks every pending view regardless of the view argument; each gets a new task for
        // whatever id its tag holds now.
        for (ImageView imageView : pendingViews) {
            loadThumbnail(imageView);
        }
    }

    public void setEmptyHidden(boolean emptyHidden) {
        this.emptyHidden = emptyHidden;
    }

    @Override
    public boolean isEmpty() {
        // E.g. with emptyHidden true and zero rows, isEmpty returns false, so the list's empty
        // view stays hidden.
        return emptyHidden ? false : super.isEmpty();
    }

    private void loadThumbnail(ImageView imageView) {
        ItemTag tag = (ItemTag) imageView.getTag();
        if (tag != null) {
            long itemId = tag.itemId;
            if (itemId != 0) {
                // The task captures the id at this moment; if the view is rebound meanwhile, the
                // handler's tag check discards the stale result.
                loadTask = new ThumbnailLoadTask(itemId, imageView);
                // Locking on the activity makes creating the shared static executor and submitting
                // to it one step with respect to cancelLoading.
                synchronized (activity) {
                    // A single-thread pool, so thumbnails load one at a time; it is rebuilt here
                    // after cancelLoading has shut it down and cleared it.
                    if (ImageGridFragment.executor == null) ImageGridFragment.executor = Executors.newFixedThreadPool(1);
                    ImageGridFragment.executor.execute(loadTask);
                }
            }
        }
    }

    public void cancelLoading() {
        synchronized (activity) {
            if (ImageGridFragment.executor != null) {
                // shutdownNow interrupts the running task, which checks Thread.interrupted before
                // posting its result.
                ImageGridFragment.executor.shutdownNow();
                ImageGridFragment.executor = null;
            }
        }
        // Results already posted would still set bitmaps, so queued LOAD_FINISHED messages are
        // removed too.
        handler.cancelPending();
    }

    static final class ItemTag {
        public int position;
        public long itemId;

        public ItemTag(int position, long itemId) {
            this.position = position;
            this.itemId = itemId;
        }
    }

    public class ThumbnailHolder {
        public ImageView thumbView, checkView;
    }

    /**
     * Created with no looper argument in the constructor, so messages are handled on the
     * constructing thread's looper, where views may be touched.
     */
    private class ThumbnailHandler extends Handler {
        public void handleMessage(Message msg) {
            if (activity.isFinishing()) return;
            switch (msg.what) {
                case LOAD_FINISHED: {
                    ImageView imageView = (ImageView) msg.obj;
                    if (imageView == null) {
                        return;
                    }
                    ItemTag tag = (ItemTag) imageView.getTag();
                    if (tag == null) {
                        return;
                    }
                    long itemId = tag.itemId;
                    if (itemId == 0) {
                        return;
                    }
                    Bitmap bmp = bitmapCache.get(itemId);
                    // With no bitmap cached for the id, the view is left on its placeholder and
                    // stays pending.
                    if (bmp == null) {
                        bitmapCache.remove(itemId);
                        return;
                    }
                    synchronized (imageView) {
                        // the view may have been recycled for another item meanwhile
                        if (((ItemTag) imageView.getTag()).itemId == itemId) {
                            imageView.setImageBitmap(bmp);
                            // This is the only place a view leaves the pending set.
                            pendingViews.remove(imageView);
                        }
                    }
                }
                break;
            }
        }

        public void cancelPending() {
            removeMessages(LOAD_FINISHED);
        }
    }

    private class ThumbnailLoadTask implements Runnable {
        long itemId;
        private ImageView target;

        public ThumbnailLoadTask(long itemId, ImageView target) {
            this.itemId = itemId;
            this.target = target;
        }

        public void run() {
            if (activity.isFinishing()) return;
            if (Thread.interrupted()) {
                return;
            }

            // Runs on the executor thread; a null result leaves the view on its placeholder and
            // pending.
            Bitmap bmp = AppState.getBitmapLoader().loadThumbnail(itemId, activity);

            if (bmp != null) {
                // The bitmap is cached before the interrupt check, so an interrupted load still
                // serves the next bind of this id.
                bitmapCache.put(itemId, bmp);
            } else {
                return;
            }

            if (Thread.interrupted()) {
                return;
            }

            // Only the view is sent; the handler reads the id back from its tag and the bitmap
            // from the cache.
            Message msg = new Message();
            msg.what = LOAD_FINISHED;
            msg.obj = target;
            handler.sendMessage(msg);

        }
    }
}
