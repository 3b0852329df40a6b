/*
 * Wraps a Date whose toString gives yyyy-MM-dd'T'HH:mm:ssZ text; for example, 0 in a UTC default
 * zone gives 1970-01-01T00:00:00+0000. The String constructor throws on unparsable input.
 */
package com.bt.voiceapps.ova.arc.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FormattedDate {

	private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

	private Date date;

	public FormattedDate(final String stringInputDate) throws Exception {
		date = formatter.parse(stringInputDate);
	}

	public FormattedDate(final long timestamp) {
		date = new Date(timestamp);
	}

	public String toString() {
		return formatter.format(date);
	}
}
