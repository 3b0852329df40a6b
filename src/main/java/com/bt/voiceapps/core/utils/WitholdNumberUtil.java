package com.bt.voiceapps.core.utils;

import android.content.Context;

public class WitholdNumberUtil {

	public static final String WITHOLD_PREFIX = "141";
	public static final String RELEASE_PREFIX = "1470";
	
	/**
	 * Add the withold number prefix if it isn't already present
	 * @param context
	 * @param number
	 * @return The number with the withold prefix
	 */
	public static String addWitholdPrefixIfNecessary(Context context, String number) {
		// A number already starting 141 or 1470 is returned unchanged, so repeat calls never
		// double the prefix; "0123" becomes "1410123".
		boolean hasPrefix = number.startsWith(WITHOLD_PREFIX)
							|| number.startsWith(RELEASE_PREFIX);
			
		if (!hasPrefix) {
	        return (WITHOLD_PREFIX+number);
		}
		else {
			return number;
		}
	}
}
