package com.zalbera;

/**
 * Unchecked base of every error the SDK raises, so it is thrown without throws clauses.
 */
public class ZalberaException extends RuntimeException {

	private static final long serialVersionUID = -3270394137256853781L;

	public ZalberaException(String message) {
		super(message);
	}

	public ZalberaException(String message, Throwable cause) {
		super(message, cause);
	}
}
