package com.bt.voiceapps.ova.service;

import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.bt.voiceapps.core.common.VoiceApplication;
import com.commonsware.cwac.wakeful.WakefulIntentService;

/**
 * App Service used to refresh the call logs.
 *
 */
public class RefreshCallLogsService extends WakefulIntentService {

    /** Preference key for the time of the last call log refresh. */
    private static final String PREFERENCE_CALL_LOGS_LAST_REFRESH_TIME = "com.bt.zalbera.CALL_LOGS_LAST_REFRESH_TIME_MILLIS";

    /**
     * Default constructor.
     */
    public RefreshCallLogsService() {
        // The worker thread is named "RefreshService", not after the class as in the other
        // services.
        super("RefreshService");
    }

    /**
     * {@inheritDoc}
     */
    public IBinder onBind(final Intent intent) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doWakefulWork(final Intent intent) {
        final VoiceApplication vApp = (VoiceApplication) getApplication();

        try {
            // Failures are only logged. The existing call logs stay as they were and this service
            // does not retry.
            vApp.getPlatform().getAllCallLogs(true).close();
        } catch (final Exception e) {
            Log.e("BTVoiceApps", "RefreshCallLogs:Could not perform background refresh in service.", e);
        }
    }
}
