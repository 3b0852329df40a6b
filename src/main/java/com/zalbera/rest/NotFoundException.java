package com.zalbera.rest;

/**
 * An exception that occurred when making a REST request to the Zalbera API whose
 * root cause was an HTTP response in the form HTTP 404: Not Found
 */
public class NotFoundException extends HttpException {

	private static final long serialVersionUID = -2152055237500681825L;

	/**
	 * 
	 * @param status
	 *            The numeric HTTP status code reported when the Zalbera API 
	 *            returned this error
	 * @param text
	 *            A short human readable description of what this error 
	 *            represents
	 */
	public NotFoundException(int status, String text) {
		// HttpException.create also builds this for a 500 whose text is "No entity found for
		// query", so the code can be 500.
		super(status, text);
	}

}
