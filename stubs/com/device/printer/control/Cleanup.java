package com.device.printer.control;

/**
 * Stand-in for the N5 device control library's clean-up call; the stand-in holds nothing open.
 */
public class Cleanup {

	public static void cleanup() {
	}
}
