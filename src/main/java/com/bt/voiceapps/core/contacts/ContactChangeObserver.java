/*
 * Reacts to contact change notifications by starting RefreshContactInfoService as wakeful work.
 * Notifications that arrive within three seconds of the last accepted one are dropped.
 */
package com.bt.voiceapps.core.contacts;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

import com.bt.voiceapps.core.service.RefreshContactInfoService;
import com.commonsware.cwac.wakeful.WakefulIntentService;

public class ContactChangeObserver extends ContentObserver {

	private static final String LOG_TAG = "BTVoiceApps";

	//Prevent duplicate processing unless previous request is older than 3 seconds
	private static final long 	MAX_CHANGE_TIME 			= 3000L;

	/**
	 * Time in ms of the last accepted notification. It starts at 0, so the first notification is
	 * accepted.
	 */
	private long mLastChangeTime ;

	private Context mContext;
	
	public ContactChangeObserver(Handler handler, Context ctx) {
		super(handler);
		mContext = ctx;
	}

	@Override
	public void onChange(boolean selfChange) 
	{
		
		// Ignored notifications do not update the time. Example: after one accepted at 10000, a
		// call at 11500 is dropped (1500 < 3000), and one at 13000 is accepted because 3000 is not
		// less than 3000.
		if ((System.currentTimeMillis() - mLastChangeTime) < MAX_CHANGE_TIME)
		{
			Log.d(LOG_TAG, "*** Ignoring duplicate contact change notification.");
		}
		else
		{
			mLastChangeTime = System.currentTimeMillis();
			Log.d(LOG_TAG, "*** CONTACT INFO CHANGE NOTIFICATION -- starting service to process changes");
			WakefulIntentService.sendWakefulWork(mContext, RefreshContactInfoService.class);
			super.onChange(selfChange);
		}
	}
}
