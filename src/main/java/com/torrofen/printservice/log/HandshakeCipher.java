package com.torrofen.printservice.log;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the 16-byte challenge of a TPL handshake as one AES block under the set key.
 */
public class HandshakeCipher {

	private byte[] key;

	public void setKey(byte[] key) {
		this.key = key;
	}

	public byte[] encrypt(byte[] block) throws java.io.IOException {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(block);
		} catch (Exception e) {
			throw new java.io.IOException(e);
		}
	}

}
