/*
 * Switches the user's call rule between find-me-follow-me and take-a-message through the callrules
 * REST resource. Each change first GETs the rule filtered by didIN=0 and parses the first element
 * of the returned array into a CallRule. It then changes the rule's type and PUTs it back under
 * its rule id, succeeding only on HTTP 200. getFindMeFollowMeState reads the same rule and
 * compares its type ignoring case.
 */
package com.bt.voiceapps.ova.zalbera.api;

import android.util.Log;

import com.zalbera.Session;
import com.zalbera.rest.ZalberaHttpRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallRulesService
{

    private static final String ROOT = "/services/ras/serviceApp/callrules";
    private static final String FINDME_FOLLOWME = "FINDME_FOLLOWME";
    private static final String TAKE_A_MESSAGE = "TAKE_A_MESSAGE";
    private static final String DID_IN_0 = "didIN=0";

    public static boolean setFindMeFollowMe(final Session session, boolean set)
    {
        // If no rule can be parsed this is null and false is returned.
        CallRule callRule = getCallRuleWhereDeviceInIdIsZero(session);
        if (callRule == null)
        {
            return false;
        }
        // true selects FINDME_FOLLOWME and false selects TAKE_A_MESSAGE; no other type is written.
        callRule.type = set ? FINDME_FOLLOWME : TAKE_A_MESSAGE;
        return updateCallRule(session, callRule);
    }

    /** @deprecated use {@link #setFindMeFollowMe(Session, boolean)} */
    @Deprecated
    public static boolean setFindMeFollowMe(final Session session)
    {
        return setFindMeFollowMe(session, true);
    }

    /** @deprecated use {@link #setFindMeFollowMe(Session, boolean)} */
    @Deprecated
    public static boolean unsetFindMeFollowMe(final Session session)
    {
        return setFindMeFollowMe(session, false);
    }

    public static boolean getFindMeFollowMeState(Session session)
    {
        CallRule callRule = getCallRuleWhereDeviceInIdIsZero(session);
        Log.d("BTVoiceApps", "CallRule - GetFindMeFollowMeState: " + callRule.toString());
        boolean result = false;
        // Any type other than FINDME_FOLLOWME, ignoring case, counts as off.
        if (callRule.type.equalsIgnoreCase(FINDME_FOLLOWME))
        {
            Log.d("BTVoiceApps", "Returning TRUE");
            result = true;
        }
        return result;
    }

    private static boolean updateCallRule(final Session session, CallRule callRule)
    {
        boolean success = false;

        ZalberaHttpRequest request = new ZalberaHttpRequest(session);
        try
        {
            // The rule id goes in the path and only the type in the body, so the rule must be read
            // first to learn its id. Exceptions and non-200 statuses both give false.
            request.put(ROOT + "/" + session.getActiveUserId() + "/" + callRule.ruleId, callRule.toJson());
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

    private static CallRule getCallRuleWhereDeviceInIdIsZero(final Session session)
    {
        ZalberaHttpRequest request = new ZalberaHttpRequest(session);
        // Request failures here are not caught and reach the caller.
        request.get(ROOT + "/" + session.getActiveUserId() + "?" + DID_IN_0);
        final String resp = request.getResponseText();
        CallRule callRule = new CallRule();
        CallRule retCallRule = callRule.fromJsonArray(resp);
        return retCallRule;
    }

    /* Inner Class for JSON */
    private static class CallRule
    {

        private static final String JSON_KEY_RULE_ID = "ruleId";
        private static final String JSON_KEY_TYPE = "type";

        protected String ruleId;
        protected String type; // FINDME_FOLLOWME, TAKE_A_MESSAGE

        public String toJson()
        {
            JSONObject json = new JSONObject();

            try
            {
                json.put(JSON_KEY_TYPE, this.type);
            }
            catch (Exception e)
            {
            }
            return json.toString();
        }

        /**
         * Fills this object and returns it. Returns null when ruleId or type is missing or the
         * text is not JSON.
         */
        public CallRule fromJson(String jsonString)
        {
            CallRule retVal = this;
            try
            {
                final JSONObject json = new JSONObject(jsonString);
                this.ruleId = json.getString(JSON_KEY_RULE_ID);
                this.type = json.getString(JSON_KEY_TYPE);
            }
            catch (Exception e)
            {
                retVal = null;
            }
            return retVal;
        }

        /**
         * Only the first array element is read. An empty array or invalid JSON returns null.
         */
        public CallRule fromJsonArray(String jsonArrayString)
        {
            CallRule retVal = null;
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

        @Override
        public String toString()
        {
            return "RULE ID - " + this.ruleId + ", TYPE - " + this.type;
        }
    }

}
