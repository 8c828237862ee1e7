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

/**
 * Process-wide singleton that runs ThumbnailRenderTask jobs on a fixed pool and keeps finished
 * tasks for reuse.
 */
public class ThumbnailRenderScheduler {

	private static ThumbnailRenderScheduler instance = null;
	private static int poolSize = Runtime.getRuntime().availableProcessors();
	private static final TimeUnit timeUnit = TimeUnit.SECONDS;

	private final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();
	private final BlockingQueue<ThumbnailRenderTask> resultQueue = new LinkedBlockingQueue<ThumbnailRenderTask>();
	// Tasks handed to the executor; weak so finished tasks that are not pooled can still be collected.
	private final Set<ThumbnailRenderTask> startedTasks = Collections.newSetFromMap(new WeakHashMap<ThumbnailRenderTask, Boolean>());

	/**
	 * Core and maximum size both equal the processor count and the queue is unbounded, so at most
	 * that many thumbnails render at once and the rest wait in taskQueue.
	 */
	private final ThreadPoolExecutor executor = new ThreadPoolExecutor(poolSize, poolSize, 5, timeUnit, taskQueue);

	static {
		instance = new ThumbnailRenderScheduler();
	}

	private ThumbnailRenderScheduler() {

	}

	public static ThumbnailRenderTask startRender(PageItemView pageView, PictureSource pictureSource) {
		// Takes an idle released task from the pool if there is one, else creates a new one.
		ThumbnailRenderTask pageRenderTask = instance.resultQueue.poll();
		if (pageRenderTask == null) {
			pageRenderTask = new ThumbnailRenderTask();
		}

		pageRenderTask.init(instance, pageView, pictureSource);

		synchronized (instance) {
			instance.startedTasks.add(pageRenderTask);
		}
		instance.executor.execute(pageRenderTask);

		return pageRenderTask;
	}

	public static void clearCache() {
		instance.cache.clear();
	}

	/**
	 * Acts only while the task is still bound to pageNum; a task already reused for a different
	 * page is left alone.
	 */
	public static void cancel(ThumbnailRenderTask pageRenderTask, int pageNum) {
		if (pageRenderTask != null && pageRenderTask.getPageNum() == pageNum) {
			// This is the monitor getThread() reads under.
			synchronized (instance) {
				Thread thread = pageRenderTask.getThread();
				if (thread != null) {
					thread.interrupt();
				}
			}
			// Removes the task from the executor queue if it has not started yet.
			instance.executor.remove(pageRenderTask);
		}
	}

	public static void cancelAll() {
		ThumbnailRenderTask[] pageRenderTaskArray = new ThumbnailRenderTask[instance.resultQueue.size()];
		instance.resultQueue.toArray(pageRenderTaskArray);
		int count = pageRenderTaskArray.length;
		synchronized (instance) {
			for (int i = 0; i < count; i++) {
				Thread thread = pageRenderTaskArray[i].thread;
				if (thread != null) {
					thread.interrupt();
				}
				pageRenderTaskArray[i].release();
			}
			for (ThumbnailRenderTask pageRenderTask : instance.startedTasks) {
				Thread thread = pageRenderTask.thread;
				if (thread != null) {
					thread.interrupt();
				}
				if (instance.executor.remove(pageRenderTask)) {
					pageRenderTask.release();
				}
			}
		}
	}

	public PageBitmapCache cache = new PageBitmapCache(PrintHand.getContext());

	public void recycle(ThumbnailRenderTask pageRenderTask) {
		// Released before pooling so an idle task holds no view, source or bitmap.
		pageRenderTask.release();
		resultQueue.offer(pageRenderTask);
	}

	/**
	 * Called from the render thread with the task's outcome.
	 */
	public void dispatch(ThumbnailRenderTask pageRenderTask, int state) {
		switch (state) {
		case ThumbnailRenderTask.STATE_COMPLETED:
			// Only fresh renders go into the cache, keyed by page number as text, e.g. page 7
			// under "7".
			cache.put(String.valueOf(pageRenderTask.getPageNum()), pageRenderTask.getBitmap());
			uiHandler.obtainMessage(state, pageRenderTask).sendToTarget();
			break;
		case ThumbnailRenderTask.STATE_CACHED:
			// Cache hits go to the UI as completed so layout is restored and the task recycled
			// exactly as for a fresh render.
			uiHandler.obtainMessage(ThumbnailRenderTask.STATE_COMPLETED, pageRenderTask).sendToTarget();
			break;
		default:
			uiHandler.obtainMessage(state, pageRenderTask).sendToTarget();
			break;
		}
	}

	private Handler uiHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			ThumbnailRenderTask pageRenderTask = (ThumbnailRenderTask) message.obj;
			PageItemView pageView = pageRenderTask.getView();
			// Results are ignored when the view was collected or has since been rebound to another
			// page.
			if (pageView != null && pageView.getPageNum() == pageRenderTask.getPageNum()) {
				switch (message.what) {
				case ThumbnailRenderTask.STATE_COMPLETED:
					applyPreview(pageRenderTask);
					pageView.restoreLayout();
					// fall through: a completed task is recycled as well
				case ThumbnailRenderTask.STATE_FAILED:
					recycle(pageRenderTask);
					break;
				default:
					super.handleMessage(message);
					break;
				}
			}
		}
	};

	private void applyPreview(ThumbnailRenderTask pageRenderTask) {
		PageItemView pageView = pageRenderTask.getView();
		if (pageView != null && pageView.getPageNum() == pageRenderTask.getPageNum()) {
			pageView.setPreviewBitmap(pageRenderTask.getBitmap());
		}
	}

}
