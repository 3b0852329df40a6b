package com.zalbera.rest;

/**
 * An exception, indicating an unsupported media type.
 */
public class UnsupportedMediaTypeException extends HttpException {

    /**
	 * This constructor creates a new exception of this kind.
	 * 
	 * @param code the error code
	 * @param message the error message
	 */
	public UnsupportedMediaTypeException(int code, String message) {
		// Passes the status code and message to HttpException; nothing is checked here.
		super(code, message);
	}

	private static final long serialVersionUID = -8489874798332851765L;

}
