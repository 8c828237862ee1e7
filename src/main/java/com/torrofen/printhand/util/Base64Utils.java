package com.torrofen.printhand.util;

import android.util.Base64;

/**
 * Decodes the URL-safe Base64 of Gmail's message bodies.
 */
public class Base64Utils {

	public static byte[] decode(byte[] data) throws Base64DecoderException {
		try {
			return Base64.decode(data, Base64.URL_SAFE);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
