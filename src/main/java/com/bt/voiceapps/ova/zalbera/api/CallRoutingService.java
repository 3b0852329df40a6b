/*
 * Reads and changes whether a device rings, through the callrouting REST resource of the Zalbera
 * service. Setting and unsetting both go through toggleRingingDevice, which PUTs a CallRouting
 * serialised as JSON and reports success only on HTTP 200. getRingingState fetches one device's
 * entry and getRingingStates fetches all entries. Both are parsed by CallRouting, which maps
 * didOUT to deviceId and an active value of "1" or "0" to a boolean.
 */
package com.bt.voiceapps.ova.zalbera.api;

import android.util.Log;

import com.bt.voiceapps.ova.zalbera.model.ZalberaDevice;
import com.zalbera.Session;
import com.zalbera.rest.ZalberaHttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallRoutingService
{

    private static final String ROOT = "/services/ras/serviceApp/callrouting";

    public static boolean setRingingDevice(Session session, ZalberaDevice device)
    {
        return toggleRingingDevice(session, device, true);
    }

    public static boolean unsetRingingDevice(Session session, ZalberaDevice device)
    {
        return toggleRingingDevice(session, device, false);
    }

    private static boolean toggleRingingDevice(Session session, ZalberaDevice device, boolean state)
    {
        boolean success = false;

        // The resource path always ends in /0; the device is identified only by didOUT in the
        // body.
        CallRouting callRouting = new CallRouting(device.id, state);

        ZalberaHttpRequest request = new ZalberaHttpRequest(session);
        String callRoutingJson = callRouting.toJson();
        Log.d("BTVoiceApps", "*** UPDATING CALLROUTING, JSON: " + callRoutingJson);
        try
        {
            // Exceptions from the request or the status read are swallowed and reported as false,
            // the same as any status other than 200.
            request.put(ROOT + "/" + session.getActiveUserId() + "/" + "0", callRoutingJson);
            final int responseStatus = request.getResponseStatus();

            if (responseStatus == 200)
            {
                success = true;
            }
        }
        catch (Exception e)
        {
        }
        return success;
    }

    public static boolean getRingingState(Session session, ZalberaDevice device)
    {
        ZalberaHttpRequest request = new ZalberaHttpRequest(session);
        // Nothing is caught in this method, so request failures reach the caller.
        request.get(ROOT + "/" + session.getActiveUserId() + "/" + "0" + "?didOUT=" + device.id);
        final String resp = request.getResponseText();

        CallRouting callRouting = new CallRouting(device.id, false);
        // Parsing updates the fields of callRouting itself
        callRouting.fromJsonArray(resp);
        // If the response cannot be parsed, active usually keeps the false passed to the
        // constructor, so a failed read looks like "not ringing".
        boolean retValue = callRouting.active;
        return retValue;
    }

    /**
     * Returns null when the request or parsing fails, an empty list for an empty JSON array, and
     * otherwise one entry per element.
     */
    public static List<CallRouting> getRingingStates(Session session)
    {
        List<CallRouting> callRoutingListfromJsonArray = null;
        ZalberaHttpRequest request = new ZalberaHttpRequest(session);
        try
        {
            request.get(ROOT + "/" + session.getActiveUserId() + "/" + "0");
            final String resp = request.getResponseText();
            CallRouting callRouting = new CallRouting();
            callRoutingListfromJsonArray = callRouting.getCallRoutingListfromJsonArray(resp);
        }
        catch (Exception e)
        {
            Log.d("BTVoiceApps", "Exception occurred getting Call Routing Info");
        }

        return callRoutingListfromJsonArray;
    }

    /**
     * One routing entry in the service's JSON form, where active travels as the string "1" or "0".
     */
    public static class CallRouting
    {

        private static final String JSON_KEY_DEVICE_ID_OUT = "didOUT";
        private static final String JSON_KEY_ACTIVE = "active";
        public String deviceId;
        public boolean active;

        public CallRouting(String deviceId, boolean active)
        {
            this.deviceId = deviceId;
            this.active = active;
        }

        public CallRouting()
        {
        }

        public String toJson()
        {
            JSONObject json = new JSONObject();
            try
            {
                json.put(JSON_KEY_DEVICE_ID_OUT, this.deviceId);
                // Written as "1" or "0", which matches what getJsonBooleanFromString reads back.
                json.put(JSON_KEY_ACTIVE, this.active ? "1" : "0");
            }
            catch (Exception e)
            {
            }
            return json.toString();
        }

        /**
         * Overwrites this object's fields and also returns a new copy. On failure it returns null,
         * but active may already have changed because it is read before deviceId.
         */
        public CallRouting fromJson(String jsonString)
        {
            CallRouting retVal = null;
            try
            {
                final JSONObject json = new JSONObject(jsonString);
                this.active = getJsonBooleanFromString(json, JSON_KEY_ACTIVE);
                this.deviceId = json.getString(JSON_KEY_DEVICE_ID_OUT);
                retVal = new CallRouting(this.deviceId, this.active);
            }
            catch (Exception e)
            {
            }
            return retVal;
        }

        private boolean getJsonBooleanFromString(final JSONObject json, String booleanField)
        {
            boolean result = false;
            try
            {
                // Only the exact string "1" gives true. A missing key also gives false, through
                // the caught JSONException.
                if ((json.getString(booleanField)).equals("1"))
                    result = true;
            }
            catch (JSONException e)
            {
            }
            return result;
        }

        /**
         * Only the first array element is used. An empty array or invalid JSON gives null.
         */
        public CallRouting fromJsonArray(String jsonArrayString)
        {
            CallRouting retVal = null;
            try
            {
                final JSONArray jsonArray = new JSONArray(jsonArrayString);
                JSONObject json = (JSONObject) jsonArray.get(0);
                retVal = fromJson(json.toString());
            }
            catch (JSONException e)
            {
            }
            return retVal;
        }

        public List<CallRouting> getCallRoutingListfromJsonArray(String jsonArrayString)
        {
            List<CallRouting> retVal = null;
            try
            {
                retVal = new ArrayList<CallRouting>();
                final JSONArray jsonArray = new JSONArray(jsonArrayString);
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    JSONObject json = (JSONObject) jsonArray.get(i);
                    boolean active = getJsonBooleanFromString(json, JSON_KEY_ACTIVE);
                    String deviceId = json.getString(JSON_KEY_DEVICE_ID_OUT);
                    CallRouting callRoutingTemp = new CallRouting(deviceId, active);
                    retVal.add(callRoutingTemp);
                }
            }
            catch (JSONException e)
            {
                // One bad element discards the whole list instead of returning the entries parsed
                // so far.
                retVal = null;
            }
            return retVal;
        }

        @Override
        public String toString()
        {
            return "DeviceId: " + deviceId + ", Active: " + active;
        }
    }

}
