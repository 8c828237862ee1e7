/*
 * Identifies a service by name, port and flags; names compare through a lowercased copy, and bit
 * 0x8000 of the flags is split off into hasHighFlag and ignored by equals and hashCode, so flags
 * 0x8001 and 0x0001 give equal keys.
 */
package com.torrofen.printservice.dns;

public class ServiceKey {
	
	int port;
	int flags;
	boolean hasHighFlag;
	String name;
	String lowerName;
	
	ServiceKey(String name, int port, int flags) {
		this.lowerName = name.toLowerCase();
		this.name = name;
		this.port = port;
		this.flags = flags & 0x7fff;
		hasHighFlag = (flags & 0x8000) != 0;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof ServiceKey) {
			ServiceKey key = (ServiceKey) o;
			return lowerName.equals(key.lowerName) && port==key.port && flags==key.flags;
		}
		return false;
	}
	
	public String getName() {
		return name;
	}
	
	public int getPort() {
		return port;
	}
	
	@Override
	public int hashCode() {
		return lowerName.hashCode() + port + flags;
	}

}
