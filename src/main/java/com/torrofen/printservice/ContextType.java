package com.torrofen.printservice;

/**
 * The kind of document a job prints; each has its own option set.
 */
public enum ContextType {
	DEFAULT,
	FILES,
	IMAGES
}
