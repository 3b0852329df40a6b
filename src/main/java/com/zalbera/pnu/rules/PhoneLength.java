/*
 * A rule that passes only when the number has exactly the configured character count.
 */
package com.zalbera.pnu.rules;

public class PhoneLength implements Rule {

	private int length;
	
	public PhoneLength(int length) {
		this.length = length;
	}
	
	@Override
	public boolean evaluate(String value) {
		return value.length() == length;
	}

}
