/*
 * Renders a page's PictureSource into a thumbnail bitmap on a pool thread. After init binds the
 * view, source and size, run checks the scheduler cache by page number. On a miss it allocates a
 * bitmap sized to the view, matched to the picture's orientation, and draws the picture into it.
 * Unless cancelled before starting, it reports through dispatch, then clears its thread field and
 * interrupt flag under the scheduler lock that cancel also holds.
 */
package com.torrofen.printhand;

import android.graphics.Bitmap;
import android.graphics.Picture;
import android.graphics.Rect;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.rendering.PictureSource;
import com.torrofen.printhand.services.PictureRenderer.PictureCanvas;
import com.torrofen.printhand.ui.widget.PageItemView;

import java.lang.ref.WeakReference;

public class ThumbnailRenderTask implements Runnable {

	// Render outcomes passed to the scheduler and its UI handler
	public static final int STATE_COMPLETED = 1;
	public static final int STATE_CACHED = 2;
	public static final int STATE_FAILED = 3;

	/**
	 * A single static reference that each init overwrites.
	 */
	static private ThumbnailRenderScheduler scheduler;

	private WeakReference<PageItemView> viewRef;
	private int pageNum;
	private int viewWidth;
	private int viewHeight;
	private PictureSource pictureSource;
	private Bitmap bitmap;
	/**
	 * Public so ThumbnailRenderScheduler.cancelAll can read it directly while holding the instance
	 * lock.
	 */
	public Thread thread;

	static private boolean lock[] = new boolean[1];

	public ThumbnailRenderTask() {
	}

	/**
	 * pageView must be non-null. Page number and size are copied here so run never touches the
	 * view.
	 */
	public void init(ThumbnailRenderScheduler scheduler, PageItemView pageView, PictureSource pictureSource) {
		this.scheduler = scheduler;
		this.viewRef = new WeakReference<PageItemView>(pageView);
		this.pictureSource = pictureSource;
		pageNum = pageView.getPageNum();
		viewWidth = pageView.getViewWidth();
		viewHeight = pageView.getViewHeight();
	}

	/**
	 * Called by recycle before pooling, so a reused task never carries an old view, source or
	 * bitmap.
	 */
	public void release() {
		if (viewRef != null) {
			viewRef.clear();
			viewRef = null;
		}
		pictureSource = null;
		bitmap = null;
	}

	public int getPageNum() {
		return pageNum;
	}

	public PageItemView getView() {
		return viewRef != null ? viewRef.get() : null;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * Locks the scheduler so cancel reads the thread consistently with run clearing it.
	 */
	public Thread getThread() {
		synchronized (scheduler) {
			return thread;
		}
	}

	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

		thread = Thread.currentThread();
		// An interrupt pending before the task starts ends it with no dispatch.
		if (Thread.interrupted()) {
			synchronized (scheduler) {
				thread = null;
				Thread.interrupted();
			}
			return;
		}
		bitmap = scheduler.cache.get(String.valueOf(getPageNum()));
		boolean cached = bitmap != null;
		int state;
		try {
			if (!cached && pictureSource != null) {

				Picture picture;

				if((picture = pictureSource.getPicture()) != null) {
					int width; 
					int height;

					// Example: a view 300 wide and 200 high with a 600x800 picture yields a
					// 200x300 bitmap.
					if ((viewWidth > viewHeight) != (picture.getWidth() > picture
							.getHeight())) {
						width = viewHeight;
						height = viewWidth;
					}
					else {
						width = viewWidth;
						height = viewHeight;
					}

					// Three allocation attempts with growing cleanup: garbage collection on every
					// failure, plus releaseExternalMemory after the second. An interrupt before an
					// attempt exits through finally as STATE_FAILED.
					for (int i = 0; i < 3; i++) {
						try {
							if (Thread.interrupted()) {
								return;
							}
							bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
							break;
						} catch (OutOfMemoryError e) {
							AppState.collectGarbage();
							if (i == 1) {
								AppState.releaseExternalMemory();
							} else if (i == 2) {
								bitmap = null;
							}
						}
					}


					if (null != bitmap) {
						// Only on the platform named "bb_arm" is drawing serialized through the
						// static lock.
						if ("bb_arm".equals(PrintHand.getPlatformName(PrintHand.getContext(), false, false))) {
							synchronized (lock) {
								new PictureCanvas(bitmap).drawPicture(picture,
										new Rect(0, 0, width, height));
							}

						} else {
							new PictureCanvas(bitmap).drawPicture(picture,
									new Rect(0, 0, width, height));
						}
					}
				}
			}
		} catch (Exception e) {
			CrashReporter.logException(e);
			e.printStackTrace();
			// Unlike PageRenderTask, a cached bitmap survives an exception and is still reported
			// as STATE_CACHED.
			if (!cached) {
				bitmap = null;
			}
		} finally {
			// A null bitmap means failure; otherwise the cached flag decides between a cache hit
			// and a new render.
			if (bitmap == null) {
				state = ThumbnailRenderTask.STATE_FAILED;
			} else if (cached) {
				state = ThumbnailRenderTask.STATE_CACHED;
			} else {
				state = ThumbnailRenderTask.STATE_COMPLETED;
			}
			scheduler.dispatch(this, state);
			// Clears the pool thread's interrupt flag so a late cancel does not stop whatever task
			// runs on it next.
			synchronized (scheduler) {
				thread = null;
				Thread.interrupted();
			}
		}
	}

}
