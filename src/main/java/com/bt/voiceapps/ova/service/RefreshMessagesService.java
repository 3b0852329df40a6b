package com.bt.voiceapps.ova.service;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.bt.voiceapps.core.R;
import com.bt.voiceapps.core.common.ObjectCursor;
import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.model.Message;
import com.commonsware.cwac.wakeful.WakefulIntentService;

public class RefreshMessagesService extends WakefulIntentService {

	private static int LAST_UNREAD_COUNT = 0;
	
	public RefreshMessagesService() {
		super("RefreshService");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	protected void doWakefulWork(final Intent intent) {
		final VoiceApplication app = (VoiceApplication)getApplication();
		if (app.hasLoggedIn() == false) {
			return;
		}
		try {
			Log.d("BTVoiceApps", "Refreshing Messages in background.");
			//Allow the operation to do some async work
		    new AsyncTask<Void, Void, Integer>() {
				@Override
				protected Integer doInBackground(Void... params) {
					ObjectCursor<Message> messageCursor = app.getPlatform().getUnreadMessages();
					if(messageCursor!=null){
						return messageCursor.getCount();
					}
					return 0;
				}
				@Override
				protected void onPostExecute(Integer newMsgs){
					if (newMsgs>0) {
						//prepare intent to open appropriate dialer tab
						Intent notificationIntent = new Intent("com.bt.voiceapps.core.DIALER").setPackage(getPackageName());
						notificationIntent.putExtra("com.bt.voiceapps.ova.zalbera.service.startingTab", "com.bt.voiceapps.ova.zalbera.service.notification.voicemail");
						notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						app.notifyUser(getString(R.string.notification_ticker), String.format(getString(R.string.notification_details), newMsgs), notificationIntent, newMsgs, false, false);	
					}
					if (LAST_UNREAD_COUNT != newMsgs) {
						app.notifyObserversOfChange();
					}
					LAST_UNREAD_COUNT = newMsgs;	
				}
		    }.execute().get();
		} catch (Exception e) {
			Log.e("BTVoiceApps", "Could not perform background refresh in service.", e);
		}
	}
}
