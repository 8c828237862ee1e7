package com.torrofen.printhand.rendering;

/**
 * Callback interface for examining error message
 */
public interface ErrorCallback {

	/**
	 * Callback function.
	 * @param cause {@link Throwable}
	 */
	void onError(Throwable cause);
}
