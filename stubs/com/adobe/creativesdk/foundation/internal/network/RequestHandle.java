/* Stand-in for the Adobe Creative SDK's request handle (the SDK can't be had): the thread running a request. */
package com.adobe.creativesdk.foundation.internal.network;

public final class RequestHandle {

	final Thread thread;

	public RequestHandle(Thread thread) {
		this.thread = thread;
	}

	public void cancel() {
		thread.interrupt();
	}
}
