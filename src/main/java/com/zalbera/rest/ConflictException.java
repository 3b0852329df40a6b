package com.zalbera.rest;

/**
 * An exception that occurred when making a REST request to the Zalbera API whose
 * root cause was an HTTP response in the form HTTP 409: Conflict
 * 
 * HTTP 409: The resource conflicts with the current state.
 */
public class ConflictException extends HttpException {

	private static final long serialVersionUID = -6580802888083414035L;

	/**
	 * 
	 * @param status
	 *            The numeric HTTP status code reported when the Zalbera API 
	 *            returned this error
	 * @param text
	 *            A short human readable description of what this error 
	 *            represents
	 */
	public ConflictException(int status, String text) {
		// Stores the given status. HttpException.create builds this only for 409, so getErrorCode
		// returns 409.
		super(status, text);
	}

}
