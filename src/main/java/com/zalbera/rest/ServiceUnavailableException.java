package com.zalbera.rest;

/**
 * An exception, indicating that a Zalbera service is currently unavailable.
 */
public class ServiceUnavailableException  extends HttpException {

	/**
	 * This constructor creates a new exception of this kind.
	 * 
	 * @param code the error code
	 * @param message the error message
	 */
	public ServiceUnavailableException(int code, String message) {
		// Passes the status code and message to HttpException; nothing is checked here.
		super(code, message);
	}
	
	private static final long serialVersionUID = 3149010576117401668L;
}
