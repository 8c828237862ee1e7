/*
 * Runs thumbnail renders for page item views on a fixed-size background pool and delivers the
 * results on the main thread. It follows the same flow as PageRenderScheduler, but with
 * PictureSource inputs. startRender reuses an idle ThumbnailRenderTask or makes one, records it in
 * startedTasks and queues it. The task's run calls dispatch, which caches new bitmaps and posts to
 * uiHandler, where the bitmap is applied and the task recycled only if the view still shows the
 * same page. cancel and cancelAll interrupt running tasks under the instance lock, which tasks
 * also take when clearing their thread.
 */
package com.torrofen.printhand;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torrofen.printhand.rendering.PictureSource;
import com.torrofen.printhand.ui.widget.PageItemView;
import com.torrofen.printhand.util.PageBitmapCache;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThumbnailRenderScheduler {

	private static ThumbnailRenderScheduler instance = null;
	private static int poolSize = Runtime.getRuntime().availableProcessors();
	private static final TimeUnit timeUnit = TimeUnit.SECONDS;

	private final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();
	/**
	 * Drained by startRender and refilled by recycle.
	 */
	private final BlockingQueue<ThumbnailRenderTask> idleTasks = new LinkedBlockingQueue<ThumbnailRenderTask>();
	// Tasks handed to the executor; weak so finished tasks that are not pooled can still be collected.
	private final Set<ThumbnailRenderTask> startedTasks = Collections.newSetFromMap(new WeakHashMap<ThumbnailRenderTask, Boolean>());

	private final ThreadPoolExecutor executor = new ThreadPoolExecutor(poolSize, poolSize, 5, timeUnit, taskQueue);

	static {
		instance = new ThumbnailRenderScheduler();
	}

	private ThumbnailRenderScheduler() {

	}

	public static ThumbnailRenderTask startRender(PageItemView pageView, PictureSource pictureSource) {
		ThumbnailRenderTask thumbnailTask = instance.idleTasks.poll();
		if (thumbnailTask == null) {
			thumbnailTask = new ThumbnailRenderTask();
		}

		thumbnailTask.init(instance, pageView, pictureSource);

		// WeakHashMap is not thread-safe, so both this add and the cancelAll iteration hold the
		// instance lock.
		synchronized (instance) {
			instance.startedTasks.add(thumbnailTask);
		}
		instance.executor.execute(thumbnailTask);

		return thumbnailTask;
	}

	public static void clearCache() {
		instance.cache.clear();
	}

	/**
	 * Only a task still bound to pageNum is cancelled. The task is not removed from startedTasks;
	 * entries there leave only when the task is garbage collected.
	 */
	public static void cancel(ThumbnailRenderTask thumbnailTask, int pageNum) {
		if (thumbnailTask != null && thumbnailTask.getPageNum() == pageNum) {
			synchronized (instance) {
				Thread thread = thumbnailTask.getThread();
				if (thread != null) {
					thread.interrupt();
				}
			}
			// Takes the task out of the queue only if it has not started; a running task stops at
			// its next interrupt check.
			instance.executor.remove(thumbnailTask);
		}
	}

	public static void cancelAll() {
		// Array sized to the idle pool, then filled as a snapshot of it.
		ThumbnailRenderTask[] thumbnailTasks = new ThumbnailRenderTask[instance.idleTasks.size()];
		instance.idleTasks.toArray(thumbnailTasks);
		int count = thumbnailTasks.length;
		synchronized (instance) {
			for (int i = 0; i < count; i++) {
				Thread thread = thumbnailTasks[i].thread;
				if (thread != null) {
					thread.interrupt();
				}
				// Idle tasks are released again so they hold no view, source or bitmap; they stay
				// in idleTasks for reuse.
				thumbnailTasks[i].release();
			}
			for (ThumbnailRenderTask thumbnailTask : instance.startedTasks) {
				Thread thread = thumbnailTask.thread;
				if (thread != null) {
					thread.interrupt();
				}
				// A task removed from the queue will never run or dispatch, so it is released
				// here; running tasks are only interrupted.
				if (instance.executor.remove(thumbnailTask)) {
					thumbnailTask.release();
				}
			}
		}
	}

	public PageBitmapCache cache = new PageBitmapCache(PrintHand.getContext());

	public void recycle(ThumbnailRenderTask thumbnailTask) {
		thumbnailTask.release();
		idleTasks.offer(thumbnailTask);
	}

	/**
	 * Runs on the worker thread. A fresh bitmap is cached under the page number as text, such as
	 * "4" for page 4, before posting. STATE_CACHED is posted as STATE_COMPLETED because the bitmap
	 * is already stored; other states pass through.
	 */
	public void dispatch(ThumbnailRenderTask thumbnailTask, int state) {
		switch (state) {
		case ThumbnailRenderTask.STATE_COMPLETED:
			cache.put(String.valueOf(thumbnailTask.getPageNum()), thumbnailTask.getBitmap());
			uiHandler.obtainMessage(state, thumbnailTask).sendToTarget();
			break;
		case ThumbnailRenderTask.STATE_CACHED:
			uiHandler.obtainMessage(ThumbnailRenderTask.STATE_COMPLETED, thumbnailTask).sendToTarget();
			break;
		default:
			uiHandler.obtainMessage(state, thumbnailTask).sendToTarget();
			break;
		}
	}

	/**
	 * Uses the main looper so view calls run on the UI thread. Unlike the page scheduler, no
	 * tracking set is updated here.
	 */
	private Handler uiHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			ThumbnailRenderTask thumbnailTask = (ThumbnailRenderTask) message.obj;
			PageItemView pageView = thumbnailTask.getView();
			// If the view is gone or now shows another page, the message is dropped and the task
			// is not recycled.
			if (pageView != null && pageView.getPageNum() == thumbnailTask.getPageNum()) {
				switch (message.what) {
				case ThumbnailRenderTask.STATE_COMPLETED:
					applyPreview(thumbnailTask);
					pageView.restoreLayout();
					// fall through: a completed task is recycled as well
				case ThumbnailRenderTask.STATE_FAILED:
					recycle(thumbnailTask);
					break;
				default:
					super.handleMessage(message);
					break;
				}
			}
		}
	};

	/**
	 * Repeats the page check, so nothing is applied for a view that has moved on.
	 */
	private void applyPreview(ThumbnailRenderTask thumbnailTask) {
		PageItemView pageView = thumbnailTask.getView();
		if (pageView != null && pageView.getPageNum() == thumbnailTask.getPageNum()) {
			pageView.setPreviewBitmap(thumbnailTask.getBitmap());
		}
	}

}
