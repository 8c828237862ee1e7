/*
 * Submits a job to an LPD print queue over a plain socket. openStream connects and open runs the
 * handshake: it names the queue from uri's path, sends a fixed control file and then announces the
 * data file, reading a one-byte acknowledgement after each step and throwing on any nonzero value.
 * The caller then writes the document through the buffered stream; getError half-closes the socket
 * and reads the printer's reply, and close closes the stream and socket.
 */
package com.torrofen.printservice.core.transport;

import com.torrofen.printservice.PrinterManager;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;

public class TransportLpd extends TransportBase {
	
	Socket socket = null; 
	
	public TransportLpd(String name, String uri) {
		super(name, uri);
	}

	@Override
	public OutputStream openStream(boolean connectOnly) {
		try {
			socket = new Socket();
			open();
			stream = new BufferedOutputStream(socket.getOutputStream());
			return stream;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	@Override
	public void open() {
		try {
			URL url = new URL(this.uri.replaceFirst("^lpd", "http"));
			socket.connect(new InetSocketAddress(url.getHost(), url.getPort()), PrinterManager.getAdvancedSettings().getInt("timeout_lpd", 15000));
			// The same setting bounds each acknowledgement read below, defaulting to 15000 ms.
			socket.setSoTimeout(PrinterManager.getAdvancedSettings().getInt("timeout_lpd", 15000));
			OutputStream outputStream = socket.getOutputStream();
			outputStream.write(2); // receive job command
			outputStream.write((url.getPath().replaceFirst("^/", "") + "\n").getBytes());		
			outputStream.flush();
			
			InputStream inputStream = socket.getInputStream(); 
			int answer = inputStream.read();
			
			if (answer != 0) throw new Exception("Error: LPD error " + answer);
			
			String headers = "";
			headers += "HANDROID\n"; 
			headers += "PANDROID\n"; 
			headers += "JFROMANDROID\n";
			headers += "ldfA001ANDROID\n";
			headers += "UdfA001ANDROID\n";
			headers += "NFROMANDROID\n";
			
			outputStream.write(2); // receive control file subcommand
			// The announced size is headers.length(), the character count of the control file
			// built above.
			outputStream.write((headers.length() + " cfA001ANDROID\n").getBytes());		
			outputStream.flush();

			answer = inputStream.read();
			if (answer != 0) throw new Exception("Error: LPD error " + answer);

			outputStream.write(headers.getBytes());
			// A zero byte ends the control file before the printer acknowledges it.
			outputStream.write(0);
			outputStream.flush();

			answer = inputStream.read();
			if (answer != 0) throw new Exception("Error: LPD error " + answer);

			outputStream.write(3); // receive data file subcommand
			outputStream.write(("0 dfA" + "001" +"ANDROID\n").getBytes());		
			outputStream.flush();

			answer = inputStream.read();
			if (answer != 0) throw new Exception("Error: LPD error " + answer);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	@Override
	public void close() {
		try {
			if (stream != null) {
				stream.close();
			}
			if (socket != null) {
				socket.close();
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	@Override
	public String getError() {
		try {
			if (socket != null) {
				socket.setSoTimeout(1000);
				InputStream inputStream = socket.getInputStream();
				socket.shutdownOutput();
				
				byte[] buffer = new byte[4096];
				String reply = "";
				
				try {
					while (true) {
						int read = inputStream.read(buffer);
						if (read == -1) break;
						reply += new String(buffer, 0, read);
					}					
				} catch (SocketTimeoutException ste) {
					// no more data from the printer
				}
				
				// Only a nonzero first byte counts as an error: a one-byte reply of 1 gives Error:
				// Result code 1, and a longer reply is returned as text.
				if (reply.length() > 0 && reply.getBytes()[0] != (byte)0) return "Error: " + (reply.length() == 1 ? "Result code " + ((int)reply.getBytes()[0]) : reply);
				
			}
			return null;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
