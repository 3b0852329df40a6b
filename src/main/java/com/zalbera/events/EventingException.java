package com.zalbera.events;

import com.zalbera.ZalberaException;

/**
 * Exception thrown if anything goes wrong during eventing
 *
 */
public class EventingException extends ZalberaException {
    private static final long serialVersionUID = -8241219634251043525L;

    /**
     * Carries a message together with the exception that caused the failure.
     */
    public EventingException(String message, Exception innerException) {
	super(message, innerException);
    }

}
