/*
 * On each broadcast it receives, keeps the context and calls
 * LocateServiceUtil.contactLocateService with the BLOCK_VOIP operation. The broadcast intent's own
 * contents are never read.
 */
package com.bt.voiceapps.ova.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bt.voiceapps.ova.util.LocateServiceUtil;

import org.apache.http.HttpResponse;

public class LocationBasedVoipBlockReceiver extends BroadcastReceiver {

    private static HttpResponse mRp;
    private Context mContext = null;

    @Override
    public void onReceive(final Context context, final Intent locationChangedIntent) {

        Log.d("BTVoiceApps","LocationBasedVoipBlockReceiver got intent");

        mContext = context;
        LocateServiceUtil.contactLocateService(mContext,LocateServiceUtil.Operation.BLOCK_VOIP);
    }
}
