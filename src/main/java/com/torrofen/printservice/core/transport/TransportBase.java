package com.torrofen.printservice.core.transport;

import java.io.OutputStream;

/**
 * Common state for a print transport. name and uri are fixed at construction, and stream holds
 * whatever a subclass opened, so close can release it.
 */
public abstract class TransportBase {

	protected String name;
	protected String uri;
	protected OutputStream stream;

	public TransportBase(String name, String uri) {
		this.name = name;
		this.uri = uri;
	}
	
	public String getName() {
		return name;
	}
	
	public String getUri() {
		return uri;
	}
	
	public abstract OutputStream openStream(boolean connectOnly);
	
	public abstract void open();
	
	public abstract String getError();
	
	public abstract void close();
	
}
