/*
 * A ZalberaException subtype that carries only a message, with no cause.
 */
package com.zalbera.events;

import com.zalbera.ZalberaException;

public class TimeoutException extends ZalberaException {
    private static final long serialVersionUID = -467947278350869017L;

    public TimeoutException(String message) {
	super(message);
    }

}
