package com.zalbera.rest;

/**
 * An exception that occurred when making a REST request to the Zalbera API whose
 * root cause was an HTTP response in the form HTTP 406: Not Acceptable
 */
public class NotAcceptableException extends HttpException {

	private static final long serialVersionUID = -8103248192951765900L;

	/**
	 * 
	 * @param status
	 *            The numeric HTTP status code reported when the Zalbera API 
	 *            returned this error
	 * @param text
	 *            A short human readable description of what this error 
	 *            represents
	 */
	public NotAcceptableException(int status, String text) {
		// HttpException.create builds this only for 406, and the given status is kept for
		// getErrorCode.
		super(status, text);
	}

}
