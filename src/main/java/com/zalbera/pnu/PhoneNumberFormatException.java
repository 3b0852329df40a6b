/*
 * A checked exception; the constructor puts a fixed lead-in before the caller's text.
 */
package com.zalbera.pnu;

public class PhoneNumberFormatException extends Exception {

	private static final long serialVersionUID = 2498931127256763442L;

	public PhoneNumberFormatException(String tn) {
		super("Could not format telephone number: " + tn);
	}
}
