/*
 * Holds one tagged name/value pair as raw bytes. readFrom and writeTo encode the name and then the
 * value, each as a 16-bit signed length followed by that many bytes, while the tag byte itself is
 * read and written by ProtocolMessage.
 */
package com.torrofen.printservice.protocol2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ProtocolField {

	public byte tag;
	public byte[] nameBytes;
	public byte[] valueBytes;
	
	public ProtocolField(byte tag) {
		this.tag = tag;
	}

	public ProtocolField(byte tag, String name, String value) {
		this(tag, name, value, null);
	}
	
	public ProtocolField(byte tag, String name, String value, String charset) {
		try {
			this.tag = tag;
			nameBytes = name.getBytes("ASCII");
			// The name is always ASCII; only the value takes the given charset.
			if (charset == null) charset = "ASCII";
			valueBytes = value.getBytes(charset);
		} catch (Throwable e) {
        	throw sneakyThrow(e);
		}
	}

	void readFrom(DataInputStream in) throws IOException {
		short size = in.readShort();
		// A length of zero or below leaves the array null, and lengths over 32767 read back
		// negative.
		if (size > 0) {
			nameBytes = new byte[size];
			in.readFully(nameBytes);
		} else {
			nameBytes = null;
		}
		size = in.readShort();
		if (size > 0) {
			valueBytes = new byte[size];
			in.readFully(valueBytes);
		} else {
			valueBytes = null;
		}
	}

	void writeTo(DataOutputStream out) throws IOException {
		// Example: name "job" is written as 0x0003 followed by its three bytes.
		out.writeShort(nameBytes.length);
		out.write(nameBytes);
		out.writeShort(valueBytes.length);
		out.write(valueBytes);
	}


    /**
     * Rethrows any throwable, checked or not, without declaring it.
     */
    private static RuntimeException sneakyThrow(Throwable t) {
        return ProtocolField.sneakyThrow0(t);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneakyThrow0(Throwable t) throws T {
        throw (T) t;
    }
	
}
