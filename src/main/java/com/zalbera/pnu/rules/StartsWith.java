/*
 * A prefix rule that can be used positively or negated.
 */
package com.zalbera.pnu.rules;

public class StartsWith implements Rule {

	private String[] matchStrings;
	private boolean matchOrNot;
	
	public StartsWith(String chars) {
		this(chars, true);
	}
	
	public StartsWith(String chars, boolean matchOrNot) {
		this(new String[]{chars}, matchOrNot);
	}
	
	public StartsWith(String[] chars, boolean matchOrNot) {
		matchStrings = chars;
		this.matchOrNot = matchOrNot;
	}
	
	/**
	 * Returns matchOrNot if any prefix matches and its negation otherwise. With false it means
	 * "starts with none of these": "5551234" against {"1","0","+"} gives true.
	 */
	@Override
	public boolean evaluate(String value) {
		for (int i=0 ; i<matchStrings.length ; i++) {
			if (value.startsWith(matchStrings[i]))
				return matchOrNot;
		}
		return !matchOrNot;
	}

}
