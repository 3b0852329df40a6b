package com.zalbera.rest;

/**
 * An exception that occurred when making a REST request to the Zalbera API whose
 * root cause was an HTTP response in the form HTTP 405: Method Not Allowed
 * 
 * The REST method used (GET, POST, PUT, etc) is not allowed with the resource.
 */
public class MethodNotAllowedException extends HttpException {

	private static final long serialVersionUID = 4344795521373749531L;

	/**
	 * 
	 * @param status
	 *            The numeric HTTP status code reported when the Zalbera API 
	 *            returned this error
	 * @param text
	 *            A short human readable description of what this error 
	 *            represents
	 */
	public MethodNotAllowedException(int status, String text) {
		// HttpException.create builds this only for 405, and it keeps the given status for
		// getErrorCode.
		super(status, text);
	}

}
