/*
 * Pulls call records from the Zalbera service since the last stored refresh point, builds local
 * call-log entries from the legs of each bridged call and stores the new ones in the local
 * database. doWakefulWork runs refreshLogs and tells the application's observers when anything was
 * added. refreshLogs fetches the calls and hands them to performOVAFilteringKludge. That method
 * sorts the completed calls by start time, saves the latest start as the next refresh point,
 * groups the calls by bridge id and decides for each leg whether and how to log it. The refresh
 * point lives in default shared preferences, and clearState removes it so the next fetch starts
 * from time zero.
 */
package com.bt.voiceapps.ova.zalbera.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.contacts.ContactManager;
import com.bt.voiceapps.core.contacts.LocalAndroidContact;
import com.bt.voiceapps.ova.zalbera.ZalberaDBAdapter;
import com.bt.voiceapps.ova.zalbera.ZalberaPlatform;
import com.bt.voiceapps.ova.zalbera.model.CallLog;
import com.bt.voiceapps.ova.service.RefreshDeviceService;
import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.zalbera.Session;
import com.zalbera.calls.CallHandler;
import com.zalbera.calls.CallManager;
import com.zalbera.pnu.PhoneNumberFormatException;
import com.zalbera.pnu.PhoneNumberFormatter;
import com.zalbera.rest.GatewayTimeoutException;
import com.zalbera.schema.Call;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallLogsService extends WakefulIntentService
{

    public CallLogsService()
    {
        super("RefreshService");
    }

    /**
     * Returning null means the service cannot be bound; its work is driven only through
     * doWakefulWork.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    protected void doWakefulWork(Intent intent)
    {
    
        VoiceApplication app = (VoiceApplication) getApplication();
        // Nothing is fetched until the application reports a login; otherwise the intent is simply
        // dropped.
        if (app.hasLoggedIn())
        {
            // Any exception thrown by refreshLogs is logged here and swallowed, so one failed run
            // does not affect later intents. This includes anything outside its own
            // GatewayTimeoutException handler.
            try
            {
                boolean somethingChanged = refreshLogs(this);
                Log.d("BTVoiceApps", "RefreshCallLogs: Something change: " + somethingChanged);
                // Observers are notified only when at least one new call log was inserted.
                if (somethingChanged)
                {
                    app.notifyObserversOfChange();
                }
            }
            catch (Exception e)
            {
                Log.e("BTVoiceApps", "RefreshCallLogs:Could not perform background refresh in service.", e);
            }
        }
    }

    /**
     * Returns true when at least one new call-log row was written. A gateway timeout leaves the
     * list null, so nothing is filtered, no refresh time is saved and false is returned. Other
     * exceptions from the fetch propagate to the caller after the timing log runs.
     */
    public static boolean refreshLogs(Context context)
    {
        long start = System.currentTimeMillis();
        Log.d("BTVoiceApps", "Refreshing Zalbera call logs.");

        boolean somethingChanged = false;
        VoiceApplication app = (VoiceApplication) context.getApplicationContext();
        ZalberaDBAdapter db = ZalberaPlatform.getZalberaDBAdapter();
        Session zalbera = ZalberaPlatform.getSession();
        CallManager mgr = new CallManager(zalbera);
        List<CallHandler> zalberaCalls = null;
        try
        {
            // Falls back to the epoch when no time is stored, so the first run, or a run after
            // clearState, asks for calls since time zero.
            final Date lastRefreshTime = getLastRefreshTime(context);
            zalberaCalls = mgr.getCallsSince(lastRefreshTime);
            Log.d("BTVoiceApps", CallLogsService.class.getSimpleName() + " Succeeded Retrieved->" + (zalberaCalls == null ? "null" : zalberaCalls.size()));
        }
        catch (GatewayTimeoutException e)
        {
            Log.d("BTVoiceApps", CallLogsService.class.getSimpleName() + " - refreshLogs - GatewayTimoutException", e);
        }
        finally
        {
            long elapsed = System.currentTimeMillis() - start;
            Log.i("BTVoiceApps", "Time to retrieve call logs: " + elapsed);
        }

        if (zalberaCalls != null)
        {

            // Built with the tel: prefix because it is matched by exact string equality against
            // call URIs and names during filtering.
            String purposeDevice = "tel:" + app.getPlatform().getUser().getPresentationNumber();
            // Occurrences of these two SIP device strings are later replaced in stored URIs by the
            // labels Web App and Mobile App.
            String webSipDevice = RefreshDeviceService.getOvaWebSipDevice(context);
            String mobileSipDevice = RefreshDeviceService.getOvaMobileSipDevice(context);

            somethingChanged = performOVAFilteringKludge(zalberaCalls, context, db, purposeDevice, webSipDevice, mobileSipDevice);
        }
        return somethingChanged;
    }

    /**
     * Values below 1 are ignored, such as the 0 left when no start time was recorded, so a zero
     * never overwrites a stored point. commit() writes synchronously.
     */
    private static void saveLastRefreshTime(Context context, long refreshTimeMillis)
    {
        if (refreshTimeMillis >= 1)
        {
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor settingsEditor = settings.edit();
            settingsEditor.putLong("pref_call_logs_last_refresh_time", refreshTimeMillis);
            settingsEditor.commit();
            Log.d("BTVoiceApps", CallLogsService.class.getSimpleName() + " Last Refresh now " + refreshTimeMillis);
        }
    }

    /**
     * Without the key, getLastRefreshTime returns the epoch, so the next refresh asks for
     * everything again. Call logs already stored are not touched here.
     */
    public static void clearState(Context context)
    {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor settingsEditor = settings.edit();
        settingsEditor.remove("pref_call_logs_last_refresh_time");
        settingsEditor.commit();
    }

    private static Date getLastRefreshTime(Context context)
    {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final long lastRefreshDateMillis = settings.getLong("pref_call_logs_last_refresh_time", 0);
        Date date = new Date(lastRefreshDateMillis);
        return date;
    }

    /**
     * Returns true when a new CallLog was inserted. A leg whose id is already in the database is
     * skipped, so repeated fetches of the same call do not create duplicates.
     */
    private static boolean performOVAFilteringKludge(List<CallHandler> zalberaCalls, Context context, ZalberaDBAdapter db, String purposeDevice, String webSipDevice, String mobileSipDevice)
    {
        long start = System.currentTimeMillis();
        boolean somethingChanged = false;
        // Without a purpose string nothing can be matched, so no log is written and the refresh
        // time is not saved.
        if (purposeDevice == null)
        {
            Log.w("BTVoiceApps", "Unable to filter OVA logs as PurposeNumber is null");
        }
        else
        {
            // First, get the list of call logs into chronological order.

            List<CallHandler> sortedCalls = new ArrayList<CallHandler>();
            {
                // Raised to the latest start time of any completed call, whatever the arrival
                // order.
                long lastStart = 0;
                for (CallHandler call : zalberaCalls)
                {
                    // Calls still in progress have no end time and are left out of both the sorted
                    // list and the refresh time.
                    if (call.getEndTime() != null)
                    {
                        // i ends at the first sorted call whose start is not earlier than this
                        // one, so an equal start is placed before the existing entry. Example:
                        // starts 10, 20, 30 plus a new 20 give i = 1 and the order 10, 20(new),
                        // 20, 30.
                        int i = 0;
                        for (CallHandler sortCall : sortedCalls)
                        {
                            long start1 = call.getStartTime().getTime();
                            if (sortCall.getStartTime().getTime() < start1)
                            {
                                i++;
                            }
                            else
                            {
                                lastStart = Math.max(lastStart, start1);
                                break;
                            }
                        }
                        sortedCalls.add(i, call);
                        lastStart = Math.max(lastStart, call.getStartTime().getTime());
                    }
                }
                // Saved only when a completed call exists. The value is the latest start time, so
                // the next fetch asks for calls since that start.
                if (sortedCalls.size() > 0)
                    saveLastRefreshTime(context, lastStart);

            }

            // Each bridge list inherits the ascending start order of sortedCalls, so get(0) is the
            // bridge's earliest leg. The order in which bridges are visited is unspecified because
            // this is a HashMap.
            Map<String, List<CallHandler>> bridges = new HashMap<String, List<CallHandler>>();

            // Next, break the calls into bridgeId groups

            for (CallHandler call : sortedCalls)
            {
                ArrayList<CallHandler> callsForBridge = null;
                if (!bridges.containsKey(call.getBridgeId()))
                {
                    callsForBridge = new ArrayList<CallHandler>();
                    bridges.put(call.getBridgeId(), callsForBridge);
                }
                else
                {
                    callsForBridge = (ArrayList<CallHandler>) bridges.get(call.getBridgeId());
                }
                callsForBridge.add(call);
            }


            // Now process the bridges

            for (Map.Entry<String, List<CallHandler>> mapEntry : bridges.entrySet())
            {
                List<CallHandler> bridge = mapEntry.getValue();

                Log.d("BTVoiceApps", "***** Processing bridge: " + bridge);

                // Look in the database to see if it has already been logged
                for (CallHandler c : bridge)
                {
                    // A non-null result means this leg was logged on an earlier run, and nothing
                    // more is done for it.
                    CallLog localCallLog = db.getCallLog(c.getId());

                    Log.d("BTVoiceApps", "RefreshCallLogs: " + c + ", local=" + localCallLog);

                    if (localCallLog == null)
                    {
                        Log.d("BTVoiceApps", "RefreshCallLogs: Call log was null");

                        // Look for Sip extension in source URI

                        if (c.getDirection() == Call.Direction.OUTBOUND && (purposeDevice.equals(c.getSourceURI()) || purposeDevice.equals(c.getSourceName())) && // Outbound
                                // and
                                // this
                                // is
                                // my
                                // PN
                                (bridge.size() > 1))
                        { // Call to a mobile or softphone
                            // This point is reached only for an outbound leg whose source URI or
                            // name equals the purpose string, in a bridge of at least two legs;
                            // single-leg outbound calls are not logged. This first case handles a
                            // null source name on the earliest leg, and takes the other party from
                            // the second leg's target.
                            if (c.getSourceName() == null && c.getId().equals(bridge.get(0).getId()))
                            {
                                // Special case for calls which return a null source name.
                                localCallLog = new CallLog(c, CallLog.CallOutcome.ANSWERED);
                                localCallLog.setDirection(Call.Direction.OUTBOUND);
                                localCallLog.setTargetURI(bridge.get(1).getTargetURI());
                            }
                            else if (purposeDevice.equals(c.getSourceURI()))
                            {
                                // Call to a mobile or softphone
                                localCallLog = new CallLog(c, CallLog.CallOutcome.ANSWERED);
                                localCallLog.setDirection(Call.Direction.OUTBOUND);
                                // The source comes from the other leg. With legs A and B, c = B
                                // takes A's source URI and c = A takes B's. Only the first two
                                // legs are considered.
                                localCallLog.setSourceURI(!bridge.get(0).getId().equals(c.getId()) ? bridge.get(0).getSourceURI() : bridge.get(1).getSourceURI());
                            }
                            else if (purposeDevice.equals(c.getSourceName()))
                            { // Call to another person or came via my purpose number
                                // Find oldest call on the list
                                CallHandler oldestCallOnBridge = bridge.get(0);
                                // Finds the earliest-starting leg. If c is that leg, nothing is
                                // logged for it; otherwise the log's source becomes that leg's
                                // target URI.
                                for (int i = 1; i < bridge.size(); i++)
                                {
                                    CallHandler tmpCall = bridge.get(i);
                                    if (tmpCall.getStartTime().getTime() < oldestCallOnBridge.getStartTime().getTime())
                                        oldestCallOnBridge = tmpCall;
                                }

                                if (!oldestCallOnBridge.getId().equals(c.getId()))
                                {
                                    localCallLog = new CallLog(c, CallLog.CallOutcome.ANSWERED);
                                    localCallLog.setDirection(Call.Direction.OUTBOUND);
                                    localCallLog.setSourceURI(oldestCallOnBridge.getTargetURI());
                                }
                            }
                            else
                            {
                                Log.d("BTVoiceApps", "RefreshCallLogs: UNKNOWN CALL LOG!!!! " + c.getBridgeId());
                            }
                        }
                        else if (c.getDirection() == Call.Direction.INBOUND && purposeDevice.equals(c.getTargetURI()))
                        { // Inbound, maybe add by looking at targetName?
                            // Starts as ANSWERED. The first other leg in the bridge with a
                            // connected time marks the answer and supplies the target; if there is
                            // none, the outcome becomes MISSED. Example: a bridge holding only
                            // this leg is always MISSED.
                            localCallLog = new CallLog(c, CallLog.CallOutcome.ANSWERED);
                            boolean answered = false;
                            for (CallHandler c2 : bridge)
                            {
                                if (!c2.getId().equals(c.getId()) && c2.getConnectedTime() != null)
                                {
                                    answered = true;
                                    localCallLog.setTargetURI(c2.getTargetURI());
                                    break;
                                }
                            }
                            if (!answered)
                                localCallLog.setOutcome(CallLog.CallOutcome.MISSED);
                        }

                        Log.d("BTVoiceApps", "RefreshCallLogs: Call direction: " + c.getDirection() + "target Uri: " + c.getTargetURI());

                        if (localCallLog != null)
                        {
                            somethingChanged = true;
                            // Reached only when a branch above built a log. Every occurrence of
                            // the web and mobile SIP device strings in the source and target is
                            // replaced by readable labels before storing.
                            String tmp = localCallLog.getSourceURI();
                            tmp = tmp.replace(webSipDevice, "Web App");
                            tmp = tmp.replace(mobileSipDevice, "Mobile App");
                            localCallLog.setSourceURI(tmp);

                            tmp = localCallLog.getTargetURI();
                            tmp = tmp.replace(webSipDevice, "Web App");
                            tmp = tmp.replace(mobileSipDevice, "Mobile App");
                            localCallLog.setTargetURI(tmp);

                            insertCallLog(context, localCallLog, db);
                        }
                    }
                }
            }
            long elapsed = System.currentTimeMillis() - start;
            Log.d("BTVoiceApps", "Time to process " + zalberaCalls.size() + " call logs: " + elapsed);
        }

        return somethingChanged;
    }

    /**
     * The Android contact is looked up by source URI for inbound logs and by target otherwise,
     * before the target is normalized. The target is then replaced by its normalized form, or left
     * as is when PhoneNumberFormatException is thrown, and the log is stored with the contact.
     */
    private static void insertCallLog(Context context, CallLog callLog, ZalberaDBAdapter db)
    {
        LocalAndroidContact lac = null;
        if (callLog.getDirection() == Call.Direction.INBOUND)
        {
            lac = ContactManager.getInstance().getAndroidContact(context, callLog.getSourceURI());
        }
        else
        {
            lac = ContactManager.getInstance().getAndroidContact(context, callLog.getTargetURI());
        }

        PhoneNumberFormatter pnf = new PhoneNumberFormatter(callLog.getTargetURI());
        try
        {
            callLog.setTargetURI(pnf.getNormalized());
        }
        catch (PhoneNumberFormatException e)
        {
        }

        db.insertCallLog(callLog, lac);
    }
}
