/*
 * An unchecked exception for network connectivity failures, so callers need not declare it. Its
 * four constructors pass a message, a cause, or both to RuntimeException.
 */
package com.bt.voiceapps.core.common;

public class NetworkConnectivityException extends RuntimeException {

	private static final long serialVersionUID = 7305390850753945281L;

	public NetworkConnectivityException() {
	}

	public NetworkConnectivityException(String detailMessage) {
		super(detailMessage);
	}

	public NetworkConnectivityException(Throwable throwable) {
		super(throwable);
	}

	public NetworkConnectivityException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
