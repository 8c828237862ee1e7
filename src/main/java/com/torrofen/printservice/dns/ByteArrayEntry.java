/*
 * Holds a record's raw data bytes on top of Entry's name, class, flags and type, and isSameAs
 * compares the data byte by byte, casting the other entry to ByteArrayEntry.
 */
package com.torrofen.printservice.dns;

public class ByteArrayEntry extends Entry {
	
	byte[] data;

	public ByteArrayEntry(String name, int klass, int flags, int rrType,byte[] data) {
		super(name, klass, flags, rrType);
		this.data = data;
	}

	@Override
	boolean isSameAs(Entry other) {
		ByteArrayEntry entry = (ByteArrayEntry) other;
		if (entry.data.length != data.length) 
			{
			return false;
		}
		int i = data.length;
		while (i-- > 0)
			if (entry.data[i] != data[i])
				return false;
		return true;
	}
	
	public byte[] getData() {
		return data;
	}

}
