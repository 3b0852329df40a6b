package com.zalbera.rest;

import com.zalbera.ZalberaException;

/**
 * An exception that occurred when making a REST request to the Zalbera API
 */
public class HttpException extends ZalberaException {

	private static final String NO_ENTITY_FOUND_FOR_QUERY = "No entity found for query";
	private static final int HTTP_I_AM_A_TEAPOT = 418;
	private static final long serialVersionUID = 5127513059780031369L;
	/**
	 * Stays 418 when a text-only constructor is used, so getErrorCode then reports 418 rather than
	 * a received status.
	 */
	private int code = HTTP_I_AM_A_TEAPOT;

	/**
	 * 
	 * @param status
	 *            The numeric HTTP status code reported when the Zalbera API 
	 *            returned this error
	 * @param text
	 *            A short human readable description of what this error 
	 *            represents
	 */
	public HttpException(int status, String text) {
		super(text);
		this.code = status;
	}

	public HttpException(String text) {
		super(text);
	}

	public HttpException(String text, Exception innerException) {
		super(text, innerException);
	}

	/**
	 * Returns the int code boxed as an Integer.
	 */
	public Integer getErrorCode() {
		return code;
	}

	/**
	 * Maps a status to its subclass. Statuses not listed, such as 408 or 502, give a plain
	 * HttpException that carries that code.
	 */
	public static HttpException create(int status, String text) {
		HttpException out;
		switch (status) {
		case 400:
			out = new BadRequestException(status, text);
			break;
		case 401:
			out = new NotAuthorizedException(status, text);
			break;
		case 402:
			out = new InsufficientCreditException(status, text);
			break;
		case 403:
			out = new ForbiddenException(status, text);
			break;
		case 404:
			out = new NotFoundException(status, text);
			break;
		case 405:
			out = new MethodNotAllowedException(status, text);
			break;
		case 406:
			out = new NotAcceptableException(status, text);
			break;
		case 409:
			out = new ConflictException(status, text);
			break;
		case 415:
			out = new UnsupportedMediaTypeException(status, text);
			break;
		// The whole text is compared ignoring case, so any other wording stays a
		// PlatformException.
		case 500:
			// A 500 reporting a missing entity is treated as not found
			if (text.equalsIgnoreCase(NO_ENTITY_FOUND_FOR_QUERY))
				out = new NotFoundException(status, text);
			else
				out = new PlatformException(status, text);
			break;
		case 503:
			out = new ServiceUnavailableException(status, text);
			break;
		case 504:
			out = new GatewayTimeoutException(status, text);
			break;
		default:
			out = new HttpException(status, text);
		}
		return out;
	}
}
