package com.bt.voiceapps.core.view;

/**
 * Base64 decoding of text such as the login link segment.
 */
public class Base64 {

	/**
	 * Returns null when the text is not valid Base64.
	 */
	public static byte[] decode(String text) {
		try {
			return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
