package com.torrofen.printhand.util;

/**
 * Text that is not valid Base64.
 */
public class Base64DecoderException extends Exception {

	public Base64DecoderException(String message) {
		super(message);
	}
}
