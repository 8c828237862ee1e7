/*
 * Sends print jobs to an SMB share through an SmbClient built from the URI in the constructor.
 * openStream opens a print stream named "Printed from Android". close closes that stream and then
 * disconnects the client, rethrowing any failure unchecked.
 */
package com.torrofen.printservice.core.transport;

import com.torrofen.printservice.smb.SmbClient;

import java.io.OutputStream;
import java.net.MalformedURLException;

public class SmbTransport extends TransportBase {
	
	private SmbClient smbClient;
	
	public SmbTransport(String name, String uri) {
		super(name, uri);
		try {
			// A malformed URI is only logged, which leaves smbClient null for later calls.
			smbClient = new SmbClient(uri);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public OutputStream openStream(boolean testRun) {
		stream = smbClient.openPrintStream("Printed from Android");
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
		try {
			if(stream != null) {
				stream.close();
			}
			smbClient.disconnect();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// Never returns normally; the RuntimeException return type lets callers write "throw
		// sneakyThrow(t)" so the compiler treats the branch as ending.
		throw (T) t;
	}

}
