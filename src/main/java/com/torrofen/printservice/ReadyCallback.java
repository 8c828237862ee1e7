package com.torrofen.printservice;

/**
 * Told when the engine has finished its start-up work.
 */
public interface ReadyCallback {

	void onReady();

}
