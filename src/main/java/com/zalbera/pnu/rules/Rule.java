/*
 * One test applied to a normalized number; returning true means it passes.
 */
package com.zalbera.pnu.rules;

public interface Rule {
	
	boolean evaluate(String value);
	
}
