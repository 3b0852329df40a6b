/*
 * Formats a millisecond duration as minutes, a colon, then two-digit seconds.
 */
package com.bt.voiceapps.core.utils;

import java.text.DecimalFormat;

public class MinuteSecondFormatter {
	
	/**
	 * For example, 125000 ms gives "2:05". Minutes are not capped at 59.
	 */
	public static String format(long millis) {
		DecimalFormat dfMins = new DecimalFormat("#0");
		DecimalFormat dfSecs = new DecimalFormat("#00");
		long minutes = (millis / (1000 * 60));
		long seconds = (millis % (1000 * 60)) / (1000);
		return dfMins.format(minutes) + ":" + dfSecs.format(seconds);
	}
	
}
