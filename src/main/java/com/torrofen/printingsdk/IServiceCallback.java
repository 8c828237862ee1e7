package com.torrofen.printingsdk;

/**
 * Interface definition for a callback on the library service connection.
 */
public interface IServiceCallback {

	/** Called when the library service is connected. */
	public void onServiceConnected();

	/** Called when the connection with the library service is lost. */
	public void onServiceDisconnected();

}
