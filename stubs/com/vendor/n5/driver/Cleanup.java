package com.vendor.n5.driver;

/**
 * Stand-in for the N5 printer library's clean-up call; the stand-in printer holds nothing open.
 */
public class Cleanup {

	public static void cleanup() {
	}
}
