package com.starmicronics.stario;

/**
 * Stand-in for the StarIO device SDK's port exception (the SDK can't be had).
 */
public class StarIOPortException extends Exception {

	public StarIOPortException(String message) {
		super(message);
	}
}
