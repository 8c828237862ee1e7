package com.torrofen.printservice;

/**
 * An entry a browsing discovery lists (a server, a share, a printer).
 */
public interface DiscoverNotice {

	String getName();

	String getDescription();

	String getPath();

	String getServer();

	int getType();

	int getStatus();

}
