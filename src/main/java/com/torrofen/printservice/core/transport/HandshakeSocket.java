/*
 * Opens a TCP connection to the host and port in the owner's URI and runs a fixed handshake before
 * any print data is sent. The steps are a greeting, a 16-byte challenge answered through
 * HandshakeCipher, a client identification, and a channel open request whose replies are checked.
 * The first two URI path segments give the channel and session numbers. After construction,
 * getOutputStream returns a FramedOutputStream writing through the raw streams kept here. Any
 * unexpected byte or early end of stream fails construction with IOException.
 */
package com.torrofen.printservice.core.transport;

import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.log.HandshakeCipher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;

class HandshakeSocket extends Socket {
	
	final WrappedSocketTransport owner;
	
	HandshakeSocket(WrappedSocketTransport owner) throws IOException {
		super();
		this.owner = owner;
		// For a path "/3/7" channel is 3 and session is 7; a missing or non-numeric segment throws
		// before any connection is made.
		URL url = new URL(owner.uri.replaceAll("", "http"));
		String[] pathParts = url.getPath().substring(1).split("/");
		channel = Integer.parseInt(pathParts[0]);
		session = Integer.parseInt(pathParts[1]);
		
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(url.getHost(), url.getPort()), PrinterManager.getAdvancedSettings().getInt("timeout_tpl", 15000));
		rawSocket = socket;
		socket.setSoTimeout(PrinterManager.getAdvancedSettings().getInt("timeout_tpl", 15000));
		OutputStream out = rawOut = socket.getOutputStream();
		InputStream in = rawIn = socket.getInputStream();
		
		HandshakeCipher cipher = new HandshakeCipher();
		cipher.setKey(new byte[] {});
		
		out.write(new byte[] {});
		out.write(new byte[16]);
		out.flush();
		
		// The first 16 reply bytes are discarded; only their count is checked.
		int ret = -1, count = 0;
		for(; count < 16; ++count) {
			ret = in.read();
			if(ret == -1) break;
		}
		if(count != 16) {
			throw new IOException();
		}
		// The next 16 bytes are the challenge, and its encrypted form is sent back as the
		// response.
		byte[] key = new byte[16];
		for(count = 0; count < 16; ++count) {
			ret = in.read();
			if(ret == -1) break;
			key[count] = (byte) ret;
		}
		if(count != 16) {
			throw new IOException();
		}
		byte[] response = cipher.encrypt(key);
		
		out.write(response);
		out.flush();
		out.write(new byte[] {});
		out.write("ANDROID".getBytes());
		out.write(new byte[] {});
		out.flush();
		
		// Drain the reply; after the first byte wait only briefly for more
		boolean timeout = false;
		try {
			while(true) {
				ret = in.read();
				if(ret == -1) {
					break;
				}
				if(!timeout) {
					socket.setSoTimeout(500);
					timeout = true;
				}
			}
		} catch(SocketTimeoutException e) {
			
		}
		// Ending on the timeout is the expected case; end of stream means the peer closed during
		// the handshake.
		if(ret == -1) {
			throw new IOException();
		}
		socket.setSoTimeout(PrinterManager.getAdvancedSettings().getInt("timeout_tpl", 15000));
		
		// Channel open request; only the low 8 bits of channel are sent.
		out.write(new byte[] { 0x06, (byte)channel, 0x06 });
		out.flush();
		
		// The reply starts with 0x09 and the channel, then a little-endian 16-bit length. Bytes
		// 0x10, 0x01 give 0x0110 = 272, so 272 + 4 further bytes are read and skipped.
		if(in.read() != 0x09) throw new IOException();
		if(in.read() != channel) throw new IOException();
		ret = in.read();
		if(ret == -1) throw new IOException();
		count = ret & 0xff;
		ret = in.read();
		if(ret == -1) throw new IOException();
		count |= ((ret & 0xff) << 8);
		for(int i = 0; i < count + 4; ++i) {
			ret = in.read();
			if(ret == -1) throw new IOException();
		}
		
		// A final acknowledgement of 0x08, the channel and 0x01 must arrive before the socket is
		// usable.
		if(in.read() != 0x08) throw new IOException();
		if(in.read() != channel) throw new IOException();
		if(in.read() != 0x01) throw new IOException();
		
		framedStream = new FramedOutputStream(this);
	}
	
	/**
	 * Package-visible so FramedOutputStream can use the raw streams directly.
	 */
	Socket rawSocket;
	OutputStream rawOut;
	InputStream rawIn;
	int channel, session;
	
	private OutputStream framedStream;
	
	@Override
	public OutputStream getOutputStream() {
		return framedStream;
	}
	
	@Override
	public void close() throws IOException {
		// Sends the channel close message 0x05 with the channel before closing TCP. Data still
		// buffered in framedStream is not flushed here.
		rawOut.write(new byte[] { 0x05, (byte)channel });
		rawOut.flush();
		rawSocket.close();
	}
	
}
