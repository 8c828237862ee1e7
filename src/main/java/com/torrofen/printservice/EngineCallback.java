package com.torrofen.printservice;

/**
 * The host app's error reporter, handed to the engine.
 */
public interface EngineCallback {

	void onError(Throwable exception);

	void onError(Throwable exception, String info);

}
