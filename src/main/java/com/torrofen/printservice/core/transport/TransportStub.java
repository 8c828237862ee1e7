package com.torrofen.printservice.core.transport;

import java.io.OutputStream;

/**
 * No-op transport. openStream returns null, so callers must not write to its stream.
 */
public class TransportStub extends TransportBase {

	public TransportStub(String name, String uri) {
		super(name, uri);
	}

	@Override
	public OutputStream openStream(boolean connectOnly) {
		return null;
	}

	@Override
	public void open() {
	}

	@Override
	public String getError() {
		return null;
	}

	@Override
	public void close2() {
	}

}
