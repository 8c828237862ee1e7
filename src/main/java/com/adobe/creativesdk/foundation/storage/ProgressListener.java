/*
 * Callback that receives an operation's progress as a percentage value.
 */
package com.adobe.creativesdk.foundation.storage;

public interface ProgressListener {
	public void onProgress(double percentage);
}
