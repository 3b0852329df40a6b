package com.zalbera.rest;

/**
 * An exception that occurred when making a REST request to the Zalbera API whose
 * root cause was an HTTP response in the form HTTP 400: Bad Request
 * 
 * The bad request that resulted in the 400 return code didn't have all the
 * required parameters, or didn't make sense.
 * 
 * This is a client side code and there is no way for you to recover. Consult the
 * documentation and fix your code.
 */
public class BadRequestException extends HttpException {

	private static final long serialVersionUID = -6998822849088383864L;

	/**
	 * 
	 * @param status
	 *            The numeric HTTP status code reported when the Zalbera API 
	 *            returned this error
	 * @param text
	 *            A short human readable description of what this error 
	 *            represents
	 */
	public BadRequestException(int status, String text) {
		// Stores the given status. HttpException.create builds this only for 400, so getErrorCode
		// then returns 400.
		super(status, text);
	}

}
