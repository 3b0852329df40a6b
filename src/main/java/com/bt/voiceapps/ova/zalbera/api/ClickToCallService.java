/*
 * Asks the Zalbera service to set up a call by POSTing the ClickToCall JSON under the logged-on
 * user's id, and returns true only when the response status is 201.
 */
package com.bt.voiceapps.ova.zalbera.api;

import android.util.Log;

import com.bt.voiceapps.ova.zalbera.model.ClickToCall;
import com.zalbera.Session;
import com.zalbera.rest.ZalberaHttpRequest;

public class ClickToCallService
{

    private static final String ROOT = "/services/ras/callThruApp";

    public static boolean setupCall(Session session, ClickToCall call)
    {
        boolean success = false;
        ZalberaHttpRequest request = new ZalberaHttpRequest(session);
        try
        {
            request.post(ROOT + "/" + session.getLoggedOnUserId(), call.toJson());
            if (request.getResponseStatus() == 201)
                success = true;
        }
        catch (Exception e)
        {
            // Only thrown exceptions are logged here. A non-201 status returns false without a log
            // entry.
            Log.d("BTVoiceApps", "ClickToCallService - error setting up call: " + call);
        }

        return success;
    }

}
