/*
 * A rule that checks the character at one zero-based index; charAt throws if the number is shorter
 * than that index.
 */
package com.zalbera.pnu.rules;

public class PositionEquals implements Rule {

	private int position;
	private char c;
	
	public PositionEquals(int position, char c) {
		this.position = position;
		this.c = c;
	}
	
	@Override
	public boolean evaluate(String value) {
		return value.charAt(position) == c;
	}

}
