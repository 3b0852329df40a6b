package com.zalbera.rest;

/**
 * An exception that occurred when making a REST request to the Zalbera API whose
 * root cause was an HTTP response in the form HTTP 402: Insufficient Credit
 * 
 * You are out of credit on your account.
 */
public class InsufficientCreditException extends HttpException {

	private static final long serialVersionUID = -6337889689536940921L;

	/**
	 * 
	 * @param status
	 *            The numeric HTTP status code reported when the Zalbera API 
	 *            returned this error
	 * @param text
	 *            A short human readable description of what this error 
	 *            represents
	 */
	public InsufficientCreditException(int status, String text) {
		// HttpException.create builds this only for 402, and the given status is kept for
		// getErrorCode.
		super(status, text);
	}

}
