package com.zalbera.rest;

/**
 * An exception that occurred when making a REST request to the Zalbera API whose
 * root cause was an HTTP response in the form HTTP 403: Forbidden
 */
public class ForbiddenException extends HttpException {

	private static final long serialVersionUID = -7249544323968974404L;

	/**
	 * 
	 * @param status
	 *            The numeric HTTP status code reported when the Zalbera API 
	 *            returned this error
	 * @param text
	 *            A short human readable description of what this error 
	 *            represents
	 */
	public ForbiddenException(int status, String text) {
		// HttpException.create builds this only for 403, and it keeps the given status for
		// getErrorCode.
		super(status, text);
	}

}
