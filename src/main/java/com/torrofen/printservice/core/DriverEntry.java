package com.torrofen.printservice.core;

import com.torrofen.printservice.DriverHandleInfo;
import com.torrofen.printservice.core.internal.InternalDriver;

/**
 * One driver a family offers: its id (the family's key and pack version first, for pack
 * families), its printer name, whether it is only a generic (default) choice, and its family.
 */
public class DriverEntry implements DriverHandleInfo {

	public String name;
	private final String id;
	private final boolean ready;
	private final InternalDriver family;

	public DriverEntry(String id, String name, boolean ready, InternalDriver family) {
		this.id = id;
		this.name = name;
		this.ready = ready;
		this.family = family;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDisplayName() {
		return name;
	}

	@Override
	public String getDescription() {
		return family.getName();
	}

	@Override
	public boolean isReady() {
		return ready;
	}

	public InternalDriver getFamily() {
		return family;
	}

	/** The id the pack is downloaded by: "key|version|...". */
	public String getPackSpec() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DriverEntry)) {
			return false;
		}
		DriverEntry other = (DriverEntry) o;
		return id.equals(other.id) && String.valueOf(name).equals(String.valueOf(other.name));
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
