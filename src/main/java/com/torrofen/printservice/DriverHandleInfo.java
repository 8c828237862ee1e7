package com.torrofen.printservice;

/**
 * A driver offered for a printer, as callers of the engine see it.
 */
public interface DriverHandleInfo {

	String getId();

	String getName();

	String getDisplayName();

	String getDescription();

	boolean isReady();
}
