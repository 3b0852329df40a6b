/*
 * Both invoke overloads take a context and SIP from/to addresses, one also a bridge URI, and as
 * shown each returns null.
 */
package com.bt.voiceapps.core.handlers;

import android.content.Context;

public class ClickToCallHandler {
    public static com.zalbera.calls.CallHandler invoke(Context ctx, String sipAddressFrom, String sipAddressTo){
        return null;
    }

    public static com.zalbera.calls.CallHandler invoke(Context ctx, String sipAddressFrom, String sipAddressTo, String bridgeUri){
        return null;
    }

}
