/*
 * Reads from a UsbSocket's device by bulk transfers on the owner's outEndpoint with a 3000 ms
 * timeout. read(byte[]) keeps transferring until the buffer is full or a transfer returns nothing.
 * The offset and single-byte variants both go through it via a temporary array.
 */
package com.torrofen.printservice.core.transport;

import java.io.InputStream;

class UsbInputStream extends InputStream {
	final UsbSocket owner;
	
	UsbInputStream(UsbSocket owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public int read(byte[] buffer) {
		if(buffer.length == 0) return 0;
		int count = owner.connection.bulkTransfer(owner.outEndpoint, buffer, buffer.length, 3000);
		// Keep reading until the buffer is full or a transfer returns nothing
		if(count > 0 && count != buffer.length) {
			int total = count;
			// With a 64-byte buffer and a first transfer of 20, the loop asks for 44 more, then
			// for whatever is still missing.
			count = buffer.length - total;
			while(count > 0) {
				byte[] chunk = new byte[count];
				int received = owner.connection.bulkTransfer(owner.outEndpoint, chunk, chunk.length, 3000);
				if(received <= 0) break;
				System.arraycopy(chunk, 0, buffer, total, received);
				count -= received;
				total += received;
			}
			count = total;
		}
		return count;
	}
	
	@Override
	public int read(byte[] buffer, int offset, int length) {
		if(length == 0) return 0;
		byte[] chunk = new byte[length];
		int count = read(chunk);
		if(count > 0) System.arraycopy(chunk, 0, buffer, offset, count);
		return count;
	}
	
	@Override
	public int read() {
		int count;
		byte[] buffer = new byte[1];
		if((count = read(buffer)) > 0) {
			return buffer[0] & 0xff;
		}
		// A transfer that yields no byte returns its own count, zero or negative, instead of -1.
		return count;
	}
}
