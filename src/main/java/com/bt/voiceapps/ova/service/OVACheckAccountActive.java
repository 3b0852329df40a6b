package com.bt.voiceapps.ova.service;

import android.content.Intent;
import android.util.Log;

import com.commonsware.cwac.wakeful.WakefulIntentService;

/**
 * Service that opens the password changed screen to check whether the account is still active.
 */
public class OVACheckAccountActive extends WakefulIntentService {

    /**
     * Default constructor.
     */
    public OVACheckAccountActive() {
        super(OVACheckAccountActive.class.getName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doWakefulWork(Intent intent) {

        Log.d("BTVoiceApps","OVACheckAccountActive::Checking if account still active.");

        Intent broadcast = new Intent("com.bt.voiceapps.ova.view.PASSWORD_CHANGED");
        // This intent is started as an activity, not broadcast. Starting an activity from a
        // service context requires FLAG_ACTIVITY_NEW_TASK.
        broadcast.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(broadcast);
    }
}
