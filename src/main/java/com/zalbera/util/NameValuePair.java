package com.zalbera.util;

/**
 * A helper class built to easily represent, and build, name value pairs.
 * 
 */
public final class NameValuePair {
	
	private String name;
	private String value;
	
	
	public NameValuePair(String nvpName, String nvpValue) {
		name = nvpName;
		value = nvpValue;
	}
	
	public String getName() {
		return name;
	}
	
	public String getValue() {
		return value;
	}
	
    /**
     * Get the string representation of this pair.  If both name and value
     * were provided then string will be of the form name=value.  If only a name 
     * was supplied the returned string will be name=.  
     *
     * @return The defined string.
     */
    public String toString() {
        
		// Name and value are trimmed, and a null value gives "name=". The name must not be null.
		String theString = getName().trim() + "=";
		if ( getValue() != null ) {
			theString += getValue().trim();
		}
		
		return theString;
    }
}
