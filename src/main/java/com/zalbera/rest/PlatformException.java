package com.zalbera.rest;

/**
 * An exception, indicating an internal platform error.
 */
public class PlatformException extends HttpException {

	/**
	 * This constructor creates a new exception of this kind.
	 * 
	 * @param code the error code
	 * @param message the error message
	 */
	public PlatformException(int code, String message) {
		// Passes the status code and message to HttpException unchanged.
		super(code, message);
	}

	private static final long serialVersionUID = 766719357009204512L;

}
