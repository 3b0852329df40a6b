package com.zalbera.rest;

/**
 * An exception that occurred when making a REST request to the Zalbera API whose
 * root cause was an HTTP response in the form HTTP 504: Gateway Timeout
 * 
 * The request took too long to process. Please try again soon.
 */
public class GatewayTimeoutException extends PlatformException {

	private static final long serialVersionUID = -5572058082950706780L;

	/**
	 * 
	 * @param status
	 *            The numeric HTTP status code reported when the Zalbera API 
	 *            returned this error
	 * @param text
	 *            A short human readable description of what this error 
	 *            represents
	 */
	public GatewayTimeoutException(int status, String text) {
		// Extends PlatformException, so handlers that catch PlatformException also receive 504
		// responses.
		super(status, text);
	}

}
