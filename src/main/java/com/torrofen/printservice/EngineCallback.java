package com.torrofen.printservice;

/**
 * The host app's error reporter, handed to the engine.
 */
public interface EngineCallback {

	void reportException(Throwable exception);

	void reportException(Throwable exception, String info);

}
