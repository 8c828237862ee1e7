/*
 * Carries one install progress step to onProgressUpdate: a driver name, or a percent with no
 * message.
 */
package com.torrofen.printhand.ui;

final class ProgressUpdate {
	final PrinterListFragment fragment;
	public Integer progress;
	public String message;
	
	public ProgressUpdate(PrinterListFragment fragment, Integer progress, String message) {
		this.fragment = fragment;
		this.progress = progress;
		this.message = message;
	}
}
