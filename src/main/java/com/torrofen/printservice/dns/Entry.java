package com.torrofen.printservice.dns;

/**
 * A DNS resource record entry: owner name, class, flags (the mDNS cache-flush bit rides in the
 * class field) and record type. Subclasses compare their record data in isSameAs.
 */
public abstract class Entry {

	String name;
	int klass;
	int flags;
	int rrType;

	Entry(String name, int klass, int flags, int rrType) {
		this.name = name;
		this.klass = klass;
		this.flags = flags;
		this.rrType = rrType;
	}

	abstract boolean isSameAs(Entry other);

}
