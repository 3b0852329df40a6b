package com.bt.voiceapps.core.service;

import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.bt.voiceapps.core.common.VoiceApplication;
import com.commonsware.cwac.wakeful.WakefulIntentService;

/*
 * Service for handling status updates of remote messages.
 * The intent carries the message id and the status.
 */
public class RemoteMessageStatusService extends WakefulIntentService {
	
	// Intent Data extras
	public static final String EXTRA_MESSAGE_ID = "com.bt.zalbera.MessageId";
	/**
	 * Both extras are read as strings, so a missing extra arrives as null.
	 */
	public static final String EXTRA_STATUS = "com.bt.zalbera.Status";	
	
	public RemoteMessageStatusService() {
		super(RemoteMessageStatusService.class.getName());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	protected void doWakefulWork(Intent intent) {
		// Exceptions are logged, not rethrown, so the wakeful work always completes.
		try {
			VoiceApplication app = (VoiceApplication)getApplication(); 
			// Status updates are dropped, not queued, while no user is logged in.
			if (app.hasLoggedIn()) {
				updateMsgStatus(intent.getStringExtra(EXTRA_MESSAGE_ID), 
						intent.getStringExtra(EXTRA_STATUS));
			}
		}
		catch (Exception e) {
			Log.e("BTVoiceApps", "Could not perform background refresh in service.", e);
		}
	}

	// Status updates are currently not processed
	private void updateMsgStatus(String msgID, String status) {
		
	}
	
}
