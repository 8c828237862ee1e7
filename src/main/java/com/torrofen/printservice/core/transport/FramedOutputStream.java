/*
 * Buffers outgoing bytes for a HandshakeSocket and sends them as frames over the owner's raw
 * socket streams. Writes fill a 4096-byte buffer, and a full buffer triggers flush. Flush first
 * drains any waiting input under a short timeout and restores the configured timeout. It then
 * writes a header and the buffered bytes, and checks an eight-byte reply before clearing the
 * buffer. The owner's rawSocket, rawIn and rawOut must already be set; HandshakeSocket sets them
 * before creating this stream.
 */
package com.torrofen.printservice.core.transport;

import com.torrofen.printservice.PrinterManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

class FramedOutputStream extends OutputStream {
	
	final HandshakeSocket owner;
	
	FramedOutputStream(HandshakeSocket owner) {
		super();
		this.owner = owner;
	}
	
	private byte[] buffer = new byte[4096];
	private int count;
	
	@Override
	public void write(int value) throws IOException {
		buffer[count++] = (byte)value;
		if(count >= buffer.length) flush();
	}
	
	@Override
	public void write(byte[] buffer) throws IOException {
		write(buffer, 0, buffer.length);
	}
	
	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException {
		while(length > 0) {
			// Copies at most the free space left in the buffer. A 10000-byte write into an empty
			// buffer goes out as 4096 and 4096 bytes, and the last 1808 stay buffered until the
			// next flush.
			int chunk = this.buffer.length - count;
			if(chunk > length) chunk = length;
			System.arraycopy(buffer, offset, this.buffer, count, chunk);
			length -= chunk;
			offset += chunk;
			count += chunk;
			if(count >= this.buffer.length) flush();
		}
	}
	
	@Override
	public void flush() throws IOException {
		// An empty buffer sends no frame and reads no reply.
		if(count == 0) return;
		// Drain pending input before sending the next frame
		owner.rawSocket.setSoTimeout(100);
		int ret = 0;
		try {
			do {
				ret = owner.rawIn.read();
			} while (ret != -1);
		} catch (SocketTimeoutException e) {
			
		}
		// The drain loop ends either by the 100 ms timeout, which is the normal case, or by -1; -1
		// means the peer closed the stream, so no frame is sent.
		if(ret == -1) {
			throw new IOException();
		}
		owner.rawSocket.setSoTimeout(PrinterManager.getAdvancedSettings().getInt("timeout_tpl", 15000));
		byte[] header = {};
		owner.rawOut.write(header);
		owner.rawOut.write(this.buffer, 0, count);
		owner.rawOut.flush();
		// The reply must echo header bytes 0 and 1, then two zero bytes, then header bytes 2 to 5
		// in order; any mismatch or end of stream fails the flush.
		if(owner.rawIn.read() != (header[0] & 0xff)) throw new IOException();
		if(owner.rawIn.read() != (header[1] & 0xff)) throw new IOException();
		if(owner.rawIn.read() != 0) throw new IOException();
		if(owner.rawIn.read() != 0) throw new IOException();
		for(int i = 0; i < 4; ++i) {
			if(owner.rawIn.read() != (header[i + 2] & 0xff)) throw new IOException();
		}
		// count is cleared only after every reply check passes, so a failed flush leaves the data
		// buffered.
		count = 0;
	}
	
	@Override
	public void close() throws IOException {
		// Only flushes; the TCP connection is closed by HandshakeSocket.close.
		flush();
	}
	
}
