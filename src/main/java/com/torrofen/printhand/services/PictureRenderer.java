/*
 * Produces Picture objects on one background RenderThread, which the constructor starts, and
 * delivers each outcome to a RenderCallback. Each render() wraps its source in a RenderTask and
 * passes it to enqueue(), which adds it to the current thread's pending list while holding that
 * thread's lock. For each task the thread runs execute() and then complete(), and records in the
 * task's RenderResult whether it succeeded or which Exception it threw, so callbacks run on the
 * render thread. If the loop ends other than by an interrupt while rendering is false, a new
 * thread takes over the same pending list.
 */
package com.torrofen.printhand.services;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;

import com.torrofen.printhand.rendering.PictureSource;
import com.torrofen.printhand.util.ListFactory;
import com.torrofen.printservice.PrintPage;

import java.util.ArrayList;

public class PictureRenderer {
	
	public int thumbnailWidth;
	public int thumbnailHeight; 
	
	/**
	 * Volatile because enqueue() reads it without a lock and the render thread may replace it;
	 * enqueue() then checks it again while holding the thread's lock.
	 */
	protected volatile RenderThread renderThread = new RenderThread();
	protected volatile boolean rendering;
	
	public abstract static class RenderCallback {
		public abstract void onRendered(RenderResult result);
	}
	
	public PictureRenderer () {
		renderThread.setPriority(Thread.NORM_PRIORITY - 2);
		renderThread.start();
	}
	
	public static final class RenderResult {
		public boolean success;
		public Exception error;
		public Picture picture;
	}
	
	protected abstract class RenderTask {
		
		private boolean async;
		protected Activity activity;
		protected RenderCallback callback;
		protected RenderResult result = new RenderResult();
		private int pageIndex;
		
		protected abstract void execute();
		protected abstract void complete();
		
		protected RenderTask (
				boolean async,
				Activity activity,
				RenderCallback callback,
				int pageIndex) {
			
			this.async = async;
			this.activity = activity;
			this.callback = callback;
			this.pageIndex = pageIndex;
		}
		
		final void finish() {
			complete();
		}
	}
	
	public static class PictureCanvas extends Canvas {
		public PictureCanvas(Bitmap bitmap) {
			super(bitmap);
		}
		
		@Override
		public void drawPicture(Picture picture) {
			picture.draw(this);
		};
	}
	
	protected class RenderThread extends Thread {
		
		/**
		 * The end of the list is taken next: async tasks are appended and others are inserted at
		 * index 0. Queuing a1, s1, a2, s2 (a async, s not) therefore runs a2, a1, s1, s2.
		 */
		private ArrayList<RenderTask> pending = ListFactory.newArrayList();
		public boolean busy;

		@Override
		public void run() {
			
			boolean interrupted = false;		
			try {
				while (true) {
					RenderTask task;
					synchronized (this) {
						if (pending.size() == 0) {
							try {
								wait();	
							} catch (InterruptedException e) {
								interrupted = true;
								break;
							}
						}
						// Waking does not guarantee a task, since PictureRenderer.enqueue() calls
						// notifyAll() even when it drops the task and wait() may return
						// spuriously, so an empty list loops back to waiting.
						if (pending.size() == 0) continue;
						task = pending.get(pending.size() - 1);
						pending.remove(pending.size() - 1);
					}
					task.result.success = false;
					// The lock stays held through execute() and complete(), so every enqueue()
					// call blocks until the current task and its callback have finished.
					synchronized (this) {
						busy = true;
						try {
							task.execute();
							task.result.success = true;
						} catch (Exception e) {
							task.result.error = e;
						}
						// finish() runs outside the try, so an exception from complete() ends the
						// loop and reaches the finally block with busy still true.
						task.finish();
						busy = false;
						this.notifyAll();
					}
				}
			} finally {
				// on an unexpected failure a fresh thread takes over the queued tasks
				if (!interrupted && !rendering) {
					RenderThread next = new RenderThread();
					// The swap happens under the old thread's lock, so an enqueue() that gets this
					// lock afterwards sees the change and retries on the new thread. Both threads
					// share one list, so tasks added before the swap are kept.
					synchronized (this) {
						next.pending = pending;
						renderThread = next;
					}
					next.start();
				}
			}
		}
		
		void enqueue(RenderTask task) {
			synchronized (this) {
				if (task.async) {
					pending.add(task);
				} else {
					pending.add(0, task);										
				}
				this.notifyAll();
			}
		}
	}
	
    public void render(
                boolean async,
                final Activity activity,
                final PrintPage source,
                final RenderCallback callback,
                int pageIndex) {
    
            RenderTask t = new RenderTask(async, activity, callback, pageIndex) {
    
                    Picture picture = null;
                    
                    protected void execute() {
                            // With a null source the picture stays null, yet the task is still
                            // marked successful.
                            if (source != null) {
                                    picture = source.getPicture();
                            }
                    }
                    
                    protected void complete() {
                            // A task whose activity is null finishes without any callback.
                            if (activity != null) {
                                    result.picture = picture;
                                    callback.onRendered(result);
                            }
                    }
            };
    
            enqueue(t);
    }
    
    public void render(
                    boolean async,
                    final Activity activity,
                    final PictureSource source,
                    final RenderCallback callback,
                    int pageIndex) {
    
            RenderTask t = new RenderTask(async, activity, callback, pageIndex) {
    
                    Picture picture = null;
                    
                    protected void execute() {
                            if (source != null) {
                                    picture = source.getPicture();
                            }
                    }
                    
                    protected void complete() {
                            if (activity != null) {
                                    result.picture = picture;
                                    callback.onRendered(result);
                            }
                    }
            };
    
            enqueue(t);
    }

    private void enqueue(RenderTask t) {
            while (true) {
                    RenderThread thread = renderThread;
                    synchronized (thread) {
                            if (thread != renderThread) continue;
                            // A task handed in while the current thread reports itself interrupted
                            // is not queued, so its callback never runs.
                            if (!thread.isInterrupted()) {
                                    thread.enqueue(t);
                            }
                            thread.notifyAll();
                            break;
                    }
            }
    }
	
}
