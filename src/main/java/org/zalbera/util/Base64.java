package org.zalbera.util;

/**
 * Standard (RFC 4648) Base64 with "=" padding. Line-separated output has lines of 76 characters
 * split by CRLF; decoding skips characters outside the alphabet, such as line breaks.
 */
public final class Base64 {

	public static String encodeToString(byte[] bytes) {
		return encodeToString(bytes, false);
	}

	public static String encodeToString(byte[] bytes, boolean lineSep) {
		return (lineSep ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encodeToString(bytes);
	}

	public static byte[] decode(byte[] bytes) {
		return java.util.Base64.getMimeDecoder().decode(bytes);
	}

	private Base64() {
	}
}
