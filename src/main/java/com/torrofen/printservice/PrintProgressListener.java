package com.torrofen.printservice;

/**
 * Follows a print job: start, sending, each page's progress, cancel requests and the result.
 */
public interface PrintProgressListener {

	void onStart();

	void onSending();

	void onPageStart(int page);

	void onPageProgress(int page, int percent);

	boolean isCancelled();

	void onSendingFinished();

	void onFinish(PrintResult result, int pageCount, int printedPages);

}
