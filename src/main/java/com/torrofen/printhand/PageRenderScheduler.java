/*
 * Runs page preview renders on a fixed-size background pool and delivers the results to grid item
 * views on the main thread. startRender takes an idle PageRenderTask or makes one, binds it to a
 * view and page, records it as active and queues it. The task's run reports its outcome through
 * dispatch, which caches fresh bitmaps and posts a message to uiHandler. The handler applies the
 * bitmap only if the view still shows the same page, then returns the task to the idle pool. Tasks
 * lock on the single instance to guard their thread field.
 */
package com.torrofen.printhand;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torrofen.printhand.ui.widget.PageGridItemView;
import com.torrofen.printhand.util.PageBitmapCache;
import com.torrofen.printservice.PrintPage;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PageRenderScheduler {

	private static PageRenderScheduler instance = null;
	/**
	 * Sized to the core count. Core and maximum both use it, so the pool never grows past it and
	 * extra tasks wait in the unbounded taskQueue.
	 */
	private static int poolSize = Runtime.getRuntime().availableProcessors();
	private static final TimeUnit timeUnit = TimeUnit.SECONDS;

	private final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();
	/**
	 * Finished tasks kept for reuse by startRender; only recycle adds to it.
	 */
	private final BlockingQueue<PageRenderTask> idleTasks = new LinkedBlockingQueue<PageRenderTask>();
	/**
	 * Tasks queued or running. It is backed by ConcurrentHashMap so cancelAll can snapshot it
	 * while the handler removes entries on the UI thread.
	 */
	private final Set<PageRenderTask> activeTasks = Collections.newSetFromMap(new ConcurrentHashMap<PageRenderTask, Boolean>());

	private final ThreadPoolExecutor executor = new ThreadPoolExecutor(poolSize, poolSize, 5, timeUnit, taskQueue);

	static {
		// Static initializers run in text order, so poolSize is already set when the executor is
		// built. Building the instance also creates the cache and handler, so
		// PrintHand.getContext() must be usable when this class is first touched.
		instance = new PageRenderScheduler();
	}

	private PageRenderScheduler() {

	}

	public static PageRenderTask startRender(PageGridItemView pageView, PrintPage printPage) {
		PageRenderTask pageRenderTask = instance.idleTasks.poll();
		if (pageRenderTask == null) {
			pageRenderTask = new PageRenderTask();
		}

		// init copies the page number and size from the view now, on the caller's thread.
		pageRenderTask.init(instance, pageView, printPage);
		instance.activeTasks.add(pageRenderTask);

		instance.executor.execute(pageRenderTask);

		return pageRenderTask;
	}

	public static void clearCache() {
		instance.cache.clear();
	}

	/**
	 * Does nothing unless the task is still bound to pageNum, so a handle whose task was recycled
	 * and rebound to another page is left alone.
	 */
	public static void cancel(PageRenderTask pageRenderTask, int pageNum) {
		if (pageRenderTask != null && pageRenderTask.getPageNum() == pageNum) {
			// Interrupting under the instance lock pairs with run clearing its thread and
			// interrupt flag under the same lock, so the interrupt cannot land on a pool thread
			// that has moved on.
			synchronized (instance) {
				Thread thread = pageRenderTask.getThread();
				if (thread != null) {
					thread.interrupt();
				}
			}
			// remove succeeds only while the task still waits in the queue; a running task stops
			// at its next interrupt check.
			instance.executor.remove(pageRenderTask);
			instance.activeTasks.remove(pageRenderTask);
		}
	}

	public static void cancelAll() {
		// Snapshot, so the loop is unaffected by the handler removing entries meanwhile.
		PageRenderTask[] pageRenderTaskArray = instance.activeTasks.toArray(new PageRenderTask[0]);
		int count = pageRenderTaskArray.length;
		synchronized (instance) {
			for (int i = 0; i < count; i++) {
				Thread thread = pageRenderTaskArray[i].thread;
				if (thread != null) {
					thread.interrupt();
				}
				instance.activeTasks.remove(pageRenderTaskArray[i]);
				// Only tasks pulled from the queue before running are released here; running tasks
				// still dispatch and reach uiHandler.
				if (instance.executor.remove(pageRenderTaskArray[i])) {
					pageRenderTaskArray[i].release();
				}
			}
		}
	}

	public PageBitmapCache cache = new PageBitmapCache(PrintHand.getContext());

	public void recycle(PageRenderTask pageRenderTask) {
		pageRenderTask.release();
		idleTasks.offer(pageRenderTask);
	}

	/**
	 * Called on the worker thread. For example, a completed page 7 is stored under key "7" before
	 * posting. A cached result is posted as STATE_COMPLETED so the handler treats both alike, and
	 * STATE_FAILED is posted unchanged.
	 */
	public void dispatch(PageRenderTask pageRenderTask, int state) {
		switch (state) {
		case PageRenderTask.STATE_COMPLETED:
			cache.put(String.valueOf(pageRenderTask.getPageNum()), pageRenderTask.getBitmap());
			uiHandler.obtainMessage(state, pageRenderTask).sendToTarget();
			break;
		case PageRenderTask.STATE_CACHED:
			uiHandler.obtainMessage(PageRenderTask.STATE_COMPLETED, pageRenderTask).sendToTarget();
			break;
		default:
			uiHandler.obtainMessage(state, pageRenderTask).sendToTarget();
			break;
		}
	}

	/**
	 * Bound to the main looper, so view updates happen on the UI thread.
	 */
	private Handler uiHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			PageRenderTask pageRenderTask = (PageRenderTask) message.obj;
			PageGridItemView pageView = pageRenderTask.getView();
			if (message.what == PageRenderTask.STATE_COMPLETED || message.what == PageRenderTask.STATE_FAILED) {
				activeTasks.remove(pageRenderTask);
			}
			// The weakly held view may be gone or rebound to another page; then nothing is applied
			// and the task is not recycled here.
			if (pageView != null && pageView.getPageNum() == pageRenderTask.getPageNum()) {
				switch (message.what) {
				case PageRenderTask.STATE_COMPLETED:
					applyPreview(pageRenderTask);
					pageView.restoreLayout();
					// fall through: a completed task is recycled as well
				case PageRenderTask.STATE_FAILED:
					recycle(pageRenderTask);
					break;
				default:
					super.handleMessage(message);
					break;
				}
			}
		}
	};

	private void applyPreview(PageRenderTask pageRenderTask) {
		PageGridItemView pageView = pageRenderTask.getView();
		if (pageView != null && pageView.getPageNum() == pageRenderTask.getPageNum()) {
			pageView.setPreviewBitmap(pageRenderTask.getBitmap());
		}
	}

}
