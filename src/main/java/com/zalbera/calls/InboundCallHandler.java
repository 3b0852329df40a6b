package com.zalbera.calls;

/**
 * <b>Inbound Call Handler</b>
 * <p>
 * Handles when an inbound call is recieved.
 *
 *
 */
public interface InboundCallHandler {
    /**
     * Fires when a new call arrives.
     * @param call a callHandler Object
     */
    public void newCall(CallHandler call);
}
