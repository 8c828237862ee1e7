/*
 * Runs on the UI thread after a note load ends: it closes the dialogs, shows any recorded error,
 * then clears the flag.
 */
package com.torrofen.printhand.ui;

class NoteUiUpdater implements Runnable {
	final NoteLoaderThread thread;
	
	NoteUiUpdater(NoteLoaderThread thread) {
		this.thread = thread;
	}

	@Override
	public void run() {
		thread.fragment.host.dismissDialogs();
		
		if (thread.fragment.hasError) {
			thread.fragment.host.showErrorById(thread.fragment.errorResId);
		}
		
		thread.fragment.hasError = false;
	}
}
