package com.torrofen.printservice.core.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TransportUsbBidi extends TransportUsb {

	public TransportUsbBidi(String name, String uri) {
		super(name, uri);
	}
	
	/**
	 * Valid only after open has set session. Before that, session is null.
	 */
	public InputStream getInputStream() throws IOException {
		return session.getInputStream();
	}

	@Override
	public void open() {
		super.open();
	}


	@Override
	public OutputStream openStream(boolean connectOnly) {
		
		try {
			open();
		} catch (Exception e) {
			throw e;
		}
		// Returns the session stream without buffering and leaves stream unset, so close closes
		// only the session.
		return session.getOutputStream();
	}



}
