package com.torrofen.cloudapi.callback;

/**
 * Gets a download's progress in percent, then its status.
 */
public interface DownloadCallback extends CloudCallback {

	void onProgress(int percent);
}
