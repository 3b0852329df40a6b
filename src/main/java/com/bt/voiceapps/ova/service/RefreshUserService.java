/*
 * Refreshes the logged-in user's data from the platform when a wakeful intent arrives, and does
 * nothing if no login has happened. The refresh runs in an AsyncTask whose get() blocks
 * doWakefulWork until the platform call returns, so the wake lock held by the wakeful service
 * covers the whole refresh.
 */
package com.bt.voiceapps.ova.service;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.ova.zalbera.ZalberaDBAdapter;
import com.commonsware.cwac.wakeful.WakefulIntentService;

public class RefreshUserService extends WakefulIntentService {
	
	private static ZalberaDBAdapter mDb;

	public RefreshUserService() {
		super(RefreshUserService.class.getName());
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	protected void doWakefulWork(final Intent intent) {
		Log.d("BTVoiceApps", "Do Wakeful work - Refreshing User");
		final VoiceApplication app = (VoiceApplication)getApplicationContext();
		if (app.hasLoggedIn() == false) {
			Log.d("BTVoiceApps", "NOT LOGGED IN");
			return;
		}
		
		//Allow the operation to do some async work
		try {
	    // Exceptions from getUser stop inside the task; only exceptions thrown by execute or get
	    // reach the outer log.
	    new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					app.getPlatform().getUser();
				} catch (Exception e) {
				}
				return null;
			}
	    }.execute().get();
		} catch (final Exception e) {
			Log.e("BTVoiceApps", "Refreshing User failed", e);
		}
	}
}
