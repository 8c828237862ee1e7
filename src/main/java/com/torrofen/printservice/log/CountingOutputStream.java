/*
 * Wraps another stream, forwards writes, flush and close to it, and keeps in count the number of
 * bytes the wrapped stream accepted. The write and close methods pass checked exceptions on
 * undeclared, so callers see the original IOException without a throws clause.
 */
package com.torrofen.printservice.log;

import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends OutputStream {

	OutputStream out;
	/**
	 * Grows only after the wrapped write returns, so a write that throws adds nothing; write(buf,
	 * 2, 5) adds 5, not buf.length.
	 */
	public int count;
	
	public CountingOutputStream(OutputStream out) {
		this.out = out;
		count = 0;
	}
	
	@Override
	public void write(int oneByte) {
		try {
			out.write(oneByte);
			count++;
		} catch (Throwable e) {
			// rethrow always throws and never returns, so the leading throw only tells the
			// compiler this path ends here.
			throw rethrow(e);
		}
	}
	
	@Override
	public void write(byte[] buffer) {
		try {
			out.write(buffer);
			count += buffer.length;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	@Override
	public void write(byte[] buffer, int offset, int size) {
		try {
			out.write(buffer, offset, size);
			count += size;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	@Override
	public void flush() throws IOException {
		out.flush();
	}
	
	@Override
	public void close() {
		try {
			out.close();
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	// rethrows any throwable, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
