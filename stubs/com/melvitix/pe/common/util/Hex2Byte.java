/* Stand-in for the web platform's hex codec. */
package com.melvitix.pe.common.util;

public class Hex2Byte {
	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	public static String byte2Hex(byte[] bytes) {
		StringBuffer sb = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			sb.append(DIGITS[(bytes[i] >> 4) & 0xf]).append(DIGITS[bytes[i] & 0xf]);
		}
		return sb.toString();
	}

	/** Throws IllegalArgumentException for an odd length or a non-hex digit. */
	public static byte[] hex2Byte(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("odd hex length");
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("not a hex digit at " + 2 * i);
			}
			bytes[i] = (byte) (high << 4 | low);
		}
		return bytes;
	}
}
