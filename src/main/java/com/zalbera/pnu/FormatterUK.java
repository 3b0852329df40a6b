/*
 * Supplies the UK rule formats to Formatter and adds no behaviour of its own. The formats cover
 * numbers in national form starting with "0" and in international form starting with "+44", so the
 * same number matches whether or not it has the country code. Every normalized format here
 * contains only 'n', so getNormalized returns the stripped number without spacing.
 */
package com.zalbera.pnu;

import com.zalbera.pnu.rules.PhoneLength;
import com.zalbera.pnu.rules.PositionEquals;
import com.zalbera.pnu.rules.Rule;
import com.zalbera.pnu.rules.RuleFormat;
import com.zalbera.pnu.rules.StartsWith;

import java.util.ArrayList;
import java.util.List;

public class FormatterUK extends Formatter {

	/**
	 * One list is built once when the class loads, and every FormatterUK instance uses it.
	 */
	private static List<RuleFormat> ruleFormatsUK = null;
	static {
		// Order matters because the first satisfied format wins. The PositionEquals checks for
		// "01"/"+441" come before the plain prefix-and-length rules, and the catch-all "0" and
		// "+44" rules come last. Within each rule array the length test comes before
		// PositionEquals, so charAt is only reached on a long enough number. For example,
		// "01110000000" has '1' at index 2 and matches the first format, giving "0111 000 0000".
		// "01200000000" fails both position checks and falls to the 5-6 format, giving "01200
		// 000000".
		ruleFormatsUK = new ArrayList<RuleFormat>();
		
		// 01 + [2]=='1' => 4 3 4
		ruleFormatsUK.add(new RuleFormat(
			new Rule[] {
				new StartsWith("01"),
				new PhoneLength(11),
				new PositionEquals(2, '1') }, "nnnn nnn nnnn", "nnnnnnnnnnn"));
		
		// 01 + [3]=='1' => 4 3 4
		ruleFormatsUK.add(new RuleFormat(
			new Rule[] {
				new StartsWith("01"),
				new PhoneLength(11),
				new PositionEquals(3, '1') }, "nnnn nnn nnnn", "nnnnnnnnnnn"));
		
		// +441 + [4]=='1' => 6 3 4
		ruleFormatsUK.add(new RuleFormat(
			new Rule[] {
				new StartsWith("+441"),
				new PhoneLength(13),
				new PositionEquals(4, '1') }, "nnnnnn nnn nnnn", "nnnnnnnnnnnnn"));
		
		// +441 + [5]=='1' => 6 3 4
		ruleFormatsUK.add(new RuleFormat(
			new Rule[] {
				new StartsWith("+441"),
				new PhoneLength(13),
				new PositionEquals(5, '1') }, "nnnnnn nnn nnnn", "nnnnnnnnnnnnn"));
		
		// 01 + 11 len => 5 6
		ruleFormatsUK.add(new RuleFormat(
			new Rule[] {
				new StartsWith("01"),
				new PhoneLength(11) }, "nnnnn nnnnnn", "nnnnnnnnnnn"));
		
		// 01 + 10 len => 5 5
		ruleFormatsUK.add(new RuleFormat(
			new Rule[] {
				new StartsWith("01"),
				new PhoneLength(10) }, "nnnnn nnnnn", "nnnnnnnnnn"));
		
		// +441 + 13 len => 7 6
		ruleFormatsUK.add(new RuleFormat(
			new Rule[] {
				new StartsWith("+441"),
				new PhoneLength(13) }, "nnnnnnn nnnnnn", "nnnnnnnnnnnnn"));
		
		// +441 + 12 len => 7 5
		ruleFormatsUK.add(new RuleFormat(
			new Rule[] {
				new StartsWith("+441"),
				new PhoneLength(12) }, "nnnnnnn nnnnn", "nnnnnnnnnnnn"));
		
		// 02 => 3 4 4
		ruleFormatsUK.add(new RuleFormat(
			new Rule[] {
				new StartsWith("02"),
				new PhoneLength(11) }, "nnn nnnn nnnn", "nnnnnnnnnnn"));
		
		// +442 => 5 4 4
		ruleFormatsUK.add(new RuleFormat(
			new Rule[] {
				new StartsWith("+442"),
				new PhoneLength(13) }, "nnnnn nnnn nnnn", "nnnnnnnnnnnnn"));
		
		// 0800 | 0500 => 4 6
		ruleFormatsUK.add(new RuleFormat(
			new Rule[] {
				new StartsWith(new String[]{"0800", "0500"}, true),
				new PhoneLength(10) }, "nnnn nnnnnn", "nnnnnnnnnn"));
		
		// +44800 | +44500 => 6 6
		ruleFormatsUK.add(new RuleFormat(
			new Rule[] {
				new StartsWith(new String[]{"+44800", "+44500"}, true),
				new PhoneLength(12) }, "nnnnnn nnnnnn", "nnnnnnnnnnnn"));
		
		// 03 | 08 => 4 3 4
		ruleFormatsUK.add(new RuleFormat(
			new Rule[] {
				new StartsWith(new String[]{"03", "08"}, true),
				new PhoneLength(11) }, "nnnn nnn nnnn", "nnnnnnnnnnn"));
		
		// +443 | +448 => 6 3 4
		ruleFormatsUK.add(new RuleFormat(
			new Rule[] {
				new StartsWith(new String[]{"+443", "+448"}, true),
				new PhoneLength(13) }, "nnnnnn nnn nnnn", "nnnnnnnnnnnnn"));
		
		// 0 + 11 len => 5 6
		ruleFormatsUK.add(new RuleFormat(
			new Rule[] {
				new StartsWith("0"),
				new PhoneLength(11) }, "nnnnn nnnnnn", "nnnnnnnnnnn"));
		
		// +44 + 13 len => 7 6
		ruleFormatsUK.add(new RuleFormat(
			new Rule[] {
				new StartsWith("+44"),
				new PhoneLength(13) }, "nnnnnnn nnnnnn", "nnnnnnnnnnnnn"));
	}
	
	
	/**
	 * The argument should already be stripped to digits and '+', because the rules test it
	 * character by character.
	 */
	public FormatterUK(String tn) {
		super(ruleFormatsUK, tn);
	}

}
