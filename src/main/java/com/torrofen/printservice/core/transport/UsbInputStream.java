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
		int l = owner.connection.bulkTransfer(owner.outEndpoint, buffer, buffer.length, 3000);
		// Keep reading until the buffer is full or a transfer returns nothing
		if(l > 0 && l != buffer.length) {
			int t = l;
			l = buffer.length - t;
			while(l > 0) {
				byte[] buffer1 = new byte[l];
				int l1 = owner.connection.bulkTransfer(owner.outEndpoint, buffer1, buffer1.length, 3000);
				if(l1 <= 0) break;
				System.arraycopy(buffer1, 0, buffer, t, l1);
				l -= l1;
				t += l1;
			}
			l = t;
		}
		return l;
	}
	
	@Override
	public int read(byte[] buffer, int offset, int length) {
		if(length == 0) return 0;
		byte[] buffer1 = new byte[length];
		int l = read(buffer1);
		if(l > 0) System.arraycopy(buffer1, 0, buffer, offset, l);
		return l;
	}
	
	@Override
	public int read() {
		int l;
		byte[] buffer = new byte[1];
		if((l = read(buffer)) > 0) {
			return (int) (buffer[0] & 0xff);
		}
		return l;
	}
}
