/*
 * Holds a non-null string whose equality, hash and ordering ignore case, for use as a map key.
 */
package com.zalbera.util;

/**
 * Class that compares the string always case insensitively
 */
@SuppressWarnings("rawtypes")
final public class CaseInsensitiveString implements Comparable {
	/**
	 * Zero means the hash has not been computed yet, and it is filled in lazily on first use.
	 */
	private volatile int hashCode = 0;
	private String value;

	public CaseInsensitiveString(final String s) {
		if(s == null) {
			throw new NullPointerException();
		}
		value = s;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof CaseInsensitiveString && ((CaseInsensitiveString)o).value.equalsIgnoreCase(value);
	}

	@Override
	public int hashCode() {
		if(hashCode == 0) {
			// Upper-casing first gives "abc" and "ABC" the same hash, which matches equals.
			hashCode = value.toUpperCase().hashCode();
		}
		return hashCode;
	}

	@Override
	public int compareTo(final Object o) {
		// Comparing with anything but another CaseInsensitiveString throws ClassCastException.
		final CaseInsensitiveString cis = (CaseInsensitiveString)o;
	    return String.CASE_INSENSITIVE_ORDER.compare(value, cis.value);
	}
	
	@Override
	public String toString() {
		return value;
	}
}
