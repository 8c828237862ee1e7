package com.torrofen.printservice;

/**
 * Follows a longer engine operation such as a setup or a pack install.
 */
public interface ProgressListener {

	void onStart();

	void onProgress(int percent);

	void onFinished(PrintResult result);

}
