package com.bt.voiceapps.ova.arc;

import java.security.MessageDigest;

/**
 * Helpers for the ARC platform.
 */
public class ArcUtils {

	/**
	 * The SIP password, which ARC does not send: the lower-case hex SHA-256 of
	 * "username:password" in UTF-8.
	 */
	public static String getHashedPassword(String username, String password) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest((username + ":" + password).getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException("SHA-256 unavailable", e);
		}
	}
}
