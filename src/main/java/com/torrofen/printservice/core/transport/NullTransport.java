/*
 * Transport that discards all print data. openStream returns a stream whose write ignores every
 * byte. open and close do nothing, and getError always reports no error.
 */
package com.torrofen.printservice.core.transport;

import java.io.OutputStream;

public class NullTransport extends TransportBase {
	
	private class NullOutputStream extends OutputStream {
		@Override
		public void write(int oneByte) {
		}
	}

	public NullTransport(String name, String uri) {
		super(name, uri);
	}
	
	@Override
	public OutputStream openStream(boolean testRun) {
		stream = new NullOutputStream();
		return stream;
	}

	@Override
	public void open() {
		
	}

	@Override
	public String getError() {
		return null;
	}

	@Override
	public void close() {
	}

}
