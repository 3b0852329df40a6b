package com.zalbera.rest;

/**
 * An exception thrown when a request fails due to authentication, and the reauthentication attempt failed.
 */
public class ReauthenticationFailedException extends NotAuthorizedException {
	
	/**
	 * This constructor creates a new exception of this kind.
	 */
	public ReauthenticationFailedException() {
		// Status and message are fixed at 401 and "Not Authorized", so instances carry no detail
		// about the failed attempt.
		super(ERROR_CODE_401, NOT_AUTHORIZED);
	}
	
	private static final long serialVersionUID = 8705133881326152544L;
	private static final int ERROR_CODE_401 = 401;
	private static final String NOT_AUTHORIZED = "Not Authorized";
}
