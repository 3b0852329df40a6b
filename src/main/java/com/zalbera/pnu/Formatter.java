/*
 * Base class for country formatters. The constructor picks a rule format that accepts the number,
 * and both getters render the stored number through that format's pattern. Subclasses only supply
 * the ordered list of rule formats. canFormat reports whether any format matched, and the getters
 * throw PhoneNumberFormatException when none did.
 */
package com.zalbera.pnu;

import com.zalbera.pnu.rules.RuleFormat;

import java.util.Iterator;
import java.util.List;

public abstract class Formatter {

	private RuleFormat ruleFormat = null;
	
	protected String tn;
	
	public Formatter(List<RuleFormat> ruleFormats, String normalizedTn) {
		this.tn = normalizedTn;
		ruleFormat = getApplicableRuleFormat(ruleFormats, normalizedTn);
	}

	public String getFormatted() throws PhoneNumberFormatException {
		if (!canFormat()) 
			throw new PhoneNumberFormatException("Can not format : "+tn);
		
		String format = ruleFormat.getFormat();
		return formatNumber(format, tn);
	}
	
	public String getNormalized() throws PhoneNumberFormatException {
		if (!canFormat()) 
			throw new PhoneNumberFormatException("Can not normalize : "+tn);
		
		String format = ruleFormat.getNormalizedFormat();
		return formatNumber(format, tn);
	}
	
	/**
	 * Each 'n' copies the next number character, each 'x' skips one, and any other character is
	 * written as is. For example, "x(nnn) nnn-nnnn" on "12125551234" gives "(212) 555-1234". The
	 * number must have at least as many characters as the 'n' and 'x' marks combined.
	 */
	private String formatNumber(String format, String number) {
		int nbrInd = 0;
		StringBuilder sb = new StringBuilder();
		for(int formatInd=0 ; formatInd<format.length() ; formatInd++) {
			char formatChar = format.charAt(formatInd);
			if (formatChar == 'n') {
				char tnChar = number.charAt(nbrInd);
				sb.append(tnChar);
				nbrInd++;
			} else if (formatChar == 'x') {
				nbrInd++;
			} else {
				sb.append(formatChar);
			}
		}
		return sb.toString();
	}
	
	public boolean canFormat() {
		return ruleFormat != null;
	}
	
	/**
	 * The first match wins, so list order sets priority; the result is null when no format
	 * matches.
	 */
	private RuleFormat getApplicableRuleFormat(List<RuleFormat> ruleFormats, String normalizedTn) {
		RuleFormat format = null;
		for (Iterator<RuleFormat> iterator = ruleFormats.iterator(); iterator.hasNext();) {
			format = iterator.next();
			if (format.isSatisfied(normalizedTn)) {
				return format;
			}
		}
		return null;
	}
	
}
