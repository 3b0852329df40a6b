package com.zalbera.rest;

/**
 * An exception that occurred when making a REST request to the Zalbera API whose
 * root cause was an HTTP response in the form HTTP 401: Unauthorized
 * 
 * The credentials tied to the access token you provided did not have access to
 * the requested resource.
 *
 */
public class NotAuthorizedException extends HttpException {

	private static final long serialVersionUID = -6057790501074336951L;

	/**
	 * 
	 * @param status
	 *            The numeric HTTP status code reported when the Zalbera API 
	 *            returned this error
	 * @param text
	 *            A short human readable description of what this error 
	 *            represents
	 */
	public NotAuthorizedException(int status, String text) {
		// HttpException.create builds this for status 401, so getErrorCode returns 401 for
		// exceptions it creates.
		super(status, text);
	}

}
