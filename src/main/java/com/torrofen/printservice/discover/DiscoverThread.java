package com.torrofen.printservice.discover;

import android.content.Context;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base of the discovery threads. run() arms the timeout: once it passes, destroy() stops the
 * discovery, which then reports its end. A filter (uris) limits a discovery to the printers with
 * those ids.
 */
public abstract class DiscoverThread extends Thread {

	protected Context context;
	protected int timeout;
	protected Set<String> uris;
	private Timer timer;

	public DiscoverThread(Context context, int timeout, String name, Set<String> uris) {
		super(name);
		this.context = context;
		this.timeout = timeout;
		this.uris = uris;
	}

	@Override
	public void run() {
		if (timeout > 0) {
			timer = new Timer(getName() + "-timeout", true);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					DiscoverThread.this.destroy();
					timer.cancel();
				}
			}, timeout);
		}
	}

	/** Stops the discovery; subclasses also close their sockets and helper threads. */
	public void destroy() {
		if (timer != null) {
			timer.cancel();
		}
		interrupt();
	}

}
