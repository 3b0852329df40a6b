/*
 * Entry point that strips input to digits and '+', then tries US rules first and UK rules second.
 * It keeps the first formatter that can handle the number, or null when neither can. After that
 * the getters either delegate or throw.
 */
package com.zalbera.pnu;

public class PhoneNumberFormatter {

	private Formatter formatter;
	private String normalizedTn;

	public PhoneNumberFormatter(String tn) {
		normalizedTn = stripUnneededChars(tn);
		formatter = getFormatter(normalizedTn);
	}

	/**
	 * US is tried first, so a number matching both rule sets is rendered in US style.
	 */
	private Formatter getFormatter(String normalizedTn) {
		Formatter formatter = new FormatterUS(normalizedTn);
		if (!formatter.canFormat()) {
			Formatter ukFormatter = new FormatterUK(normalizedTn);
			formatter = ukFormatter.canFormat() ? ukFormatter : null;
		}
		return formatter;
	}
	
	public boolean canFormat() {
		return formatter != null;
	}
	
	public String getFormatted() throws PhoneNumberFormatException {
		if (!canFormat())
			throw new PhoneNumberFormatException("Can not format tn: " + normalizedTn);
		
		return formatter.getFormatted();
	}
	
	public String getNormalized() throws PhoneNumberFormatException {
		if (!canFormat()) 
			throw new PhoneNumberFormatException("Can not normalize tn: " + normalizedTn);
		return formatter.getNormalized();
	}

	private String stripUnneededChars(String tn) {
		StringBuilder sb = new StringBuilder();
		for(int i=0 ; i<tn.length() ; i++) {
			char c = tn.charAt(i);
			// Character codes 48 to 57 are '0' to '9'.
			if ((c >= 48 && c <=57) || c=='+')
				sb.append(c);
		}
		return sb.toString();
	}
	
	public Formatter getFormatter() {
		return formatter;
	}
	
	/**
	 * Returns the stripped number, not the text originally passed in.
	 */
	public String getRawNumber() {
		return normalizedTn;
	}
	
}
