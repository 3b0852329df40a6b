// Stand-in for linphone's org.linphone.LinphoneException: the stack's configuration could not be applied.
package org.linphone;

public class LinphoneException extends Exception {
	public LinphoneException(String message) {
		super(message);
	}
}
