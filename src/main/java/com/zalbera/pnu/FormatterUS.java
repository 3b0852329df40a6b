package com.zalbera.pnu;

import com.zalbera.pnu.rules.PhoneLength;
import com.zalbera.pnu.rules.Rule;
import com.zalbera.pnu.rules.RuleFormat;
import com.zalbera.pnu.rules.StartsWith;

import java.util.ArrayList;
import java.util.List;

public class FormatterUS extends Formatter {

	private static List<RuleFormat> ruleFormatsUS = null;
	static {
		// The first match wins. The normalized form drops the '+' from "+1" numbers and prepends
		// "1" to ten-digit numbers, so "2065551234" normalizes to "12065551234".
		ruleFormatsUS = new ArrayList<RuleFormat>();
		
		// +1 + 12 len => xn (nnn) nnn-nnnn
		ruleFormatsUS.add(new RuleFormat(
				new Rule[] {
					new StartsWith("+1"),
					new PhoneLength(12) }, "xn (nnn) nnn-nnnn", "xnnnnnnnnnnn"));
		
		// 1 + 11 len => x(nnn) nnn-nnnn
		ruleFormatsUS.add(new RuleFormat(
				new Rule[] {
					new StartsWith("1"),
					new PhoneLength(11) }, "x(nnn) nnn-nnnn", "nnnnnnnnnnn"));
		
		// 10 len and not starting with 1, 0 or + => (nnn) nnn-nnnn
		ruleFormatsUS.add(new RuleFormat(
				new Rule[] {
					new PhoneLength(10),
					new StartsWith(new String[]{"1", "0", "+"}, false) }, "(nnn) nnn-nnnn", "1nnnnnnnnnn"));
				
		// Default case for 7 digit rule
		// 7 len and not starting with 1, 0 or + => nnn-nnnn
		ruleFormatsUS.add(new RuleFormat(
				new Rule[] {
					new PhoneLength(7),
					new StartsWith(new String[]{"1", "0", "+"}, false) }, "nnn-nnnn", "nnnnnnn"));
		
	}
	
	/**
	 * Rules check exact length and leading characters, so pass the number already stripped.
	 */
	public FormatterUS(String normalizedTn) {
		super(ruleFormatsUS, normalizedTn);
	}

}
