/*
 * Builds the CRAM-MD5 reply: an HMAC-MD5 of the decoded challenge keyed by the password, written
 * as hex after the username and then Base64-encoded. Any failure surfaces as
 * AuthenticationFailedException.
 */
package com.torrofen.printhand.mail;

import java.security.MessageDigest;

public class CramMd5 {

	public static String cramMd5Response(String username, String password,
			String b64Challenge) {
		try {
			// The challenge is still Base64 text here, and cramMd5Digest decodes it.
			byte[] challenge = b64Challenge.getBytes("US-ASCII");
			byte[] response = cramMd5Digest(username, password, challenge);
			return new String(response, "US-ASCII");
		} catch (AuthenticationFailedException ae) {
			throw ae;
		} catch (Exception e) {
			throw new AuthenticationFailedException(
					"This shouldn't happen", e);
		}
	}

	public static byte[] cramMd5Digest(String username, String password,
			byte[] challenge) throws AuthenticationFailedException {
		try {
			challenge = Base64Codec.decode(challenge);
			byte[] key = password.getBytes("US-ASCII");
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// A key longer than the 64-byte block is hashed down to 16 bytes first. A shorter key
			// is zero-padded by the new 64-byte arrays.
			if (key.length > 64) {
				key = md5.digest(key);
			}
			byte[] k_ipad = new byte[64];
			byte[] k_opad = new byte[64];
			System.arraycopy(key, 0, k_ipad, 0, key.length);
			System.arraycopy(key, 0, k_opad, 0, key.length);
			for (int i = 0; i < k_ipad.length; i++) {
				// A key byte 0x61 becomes 0x57 in the inner pad and 0x3d in the outer pad. Padding
				// bytes become 0x36 and 0x5c.
				k_ipad[i] ^= 0x36;
			}
			for (int i = 0; i < k_opad.length; i++) {
				k_opad[i] ^= 0x5c;
			}
			md5.update(k_ipad);
			// Compute H(k XOR ipad, text)
			byte[] hipad = md5.digest(challenge);
			md5.update(k_opad);
			// Compute H(k XOR opad, H(k XOR ipad, text))
			byte[] digest = md5.digest(hipad);
			String b64pre = new String(HexEncoder.encode(digest));
			// Produces "user" followed by a space and 32 lowercase hex characters, which is then
			// Base64-encoded.
			b64pre = username + " " + b64pre;
			return Base64Codec.encode(b64pre.getBytes("US-ASCII"));
		} catch (Exception e) {
			throw new AuthenticationFailedException(
					"Something went wrong during CRAM-MD5 computation", e);
		}
	}

}
