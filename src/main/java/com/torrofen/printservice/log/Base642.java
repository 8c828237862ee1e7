/*
 * Builds the standard 64-character Base64 alphabet and a reverse lookup table once, in a static
 * block. Encoding turns each group of three bytes into four characters and pads the last group
 * with '='.
 */
package com.torrofen.printservice.log;

public class Base642 {
	private static char[] alphabet;
	private static byte[] decodeTable;

	static {
		alphabet = new char[64];
		int index = 0;
		for (char c = 'A'; c <= 'Z'; c++) {
			alphabet[index++] = c;
		}
		for (char c = 'a'; c <= 'z'; c++) {
			alphabet[index++] = c;
		}
		for (char c = '0'; c <= '9'; c++) {
			alphabet[index++] = c;
		}
		alphabet[index++] = '+';
		alphabet[index++] = '/';

		decodeTable = new byte[128];
		for (int i = 0; i < decodeTable.length; i++) {
			decodeTable[i] = (byte) -1;
		}
		for (int i = 0; i < 64; i++) {
			// Maps each alphabet character's code back to its 6-bit value; every other code below
			// 128 stays -1.
			decodeTable[alphabet[i]] = (byte) i;
		}
	}

	public static String encodeString(String s) {
		return new String(encode(s.getBytes()));
	}
	
	public static char[] encode(byte[] in) {
		return encode(in, in.length);
	}

	public static char[] encode(byte[] in, int iLen) {
		// oDataLen counts the characters that carry data, and oLen rounds up to whole groups of
		// four. For 4 input bytes these are 6 and 8, so the last two characters become '='.
		int oDataLen = (iLen * 4 + 2) / 3;
		int oLen = ((iLen + 2) / 3) * 4;
		char[] out = new char[oLen];
		int ip = 0;
		int op = 0;
		while (ip < iLen) {
			int i0 = in[ip++] & 0xff;
			int i1 = ip < iLen ? in[ip++] & 0xff : 0;
			int i2 = ip < iLen ? in[ip++] & 0xff : 0;
			int o0 = i0 >>> 2;
			int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
			int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
			int o3 = i2 & 0x3f;
			out[op++] = alphabet[o0];
			out[op++] = alphabet[o1];
			out[op] = op < oDataLen ? alphabet[o2] : '=';
			op++;
			out[op] = op < oDataLen ? alphabet[o3] : '=';
			op++;
		}
		return out;
	}
}
