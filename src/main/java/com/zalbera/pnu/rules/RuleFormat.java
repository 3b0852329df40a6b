/*
 * Pairs a set of rules with a display pattern and a normalized pattern. Formatter uses the
 * patterns only after isSatisfied accepts the number.
 */
package com.zalbera.pnu.rules;

public class RuleFormat {

	private Rule[] rules;
	private String format;
	private String normalizedFormat;
	
	public RuleFormat(Rule[] rules, String format) {
		this(rules, format, null);
	}
	
	public RuleFormat(Rule[] rules, String format, String normalizedFormat) {
		this.rules = rules;
		this.format = format;
		this.normalizedFormat = normalizedFormat;
	}
	
	public String getFormat() {
		return format;
	}
	
	public String getNormalizedFormat() {
		return normalizedFormat;
	}
	
	public Rule[] getRules() {
		return rules;
	}
	
	/**
	 * Stops at the first failing rule, so later rules may assume earlier ones held. An empty array
	 * yields false.
	 */
	public boolean isSatisfied(String normalizedTn) {
		boolean result = false;
		for(int i=0 ; i<rules.length ; i++) {
			result = rules[i].evaluate(normalizedTn);
			if (!result)
				break;
		}
		return result;
	}
	
}
