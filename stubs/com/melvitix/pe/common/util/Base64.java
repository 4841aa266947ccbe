/* Stand-in for the web platform's Base64 codec, handing on to the JDK. */
package com.melvitix.pe.common.util;

public class Base64 {
	public static String byteArrayToBase64(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	/** Line breaks and other MIME whitespace are skipped. */
	public static byte[] base64ToByteArray(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
