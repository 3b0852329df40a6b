/*
 * Runs as a wakeful intent service that walks the call logs returned by the platform's
 * getAllCallLogs(false), looks up a local contact for each call's other party and writes that
 * contact's name back onto the log. doWakefulWork wraps the whole refresh so any exception is only
 * logged. Once the pass ends, the application's observers are told of the change.
 */
package com.bt.voiceapps.core.service;

import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.bt.voiceapps.core.common.ObjectCursor;
import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.VoicePlatform;
import com.bt.voiceapps.core.common.model.CallLog;
import com.bt.voiceapps.core.contacts.ContactManager;
import com.bt.voiceapps.core.contacts.LocalAndroidContact;
import com.commonsware.cwac.wakeful.WakefulIntentService;

/**
 * Service which refreshes the contact names shown against the call logs
 */
public class RefreshContactInfoService extends WakefulIntentService  {
	
	public RefreshContactInfoService() {
		super(RefreshContactInfoService.class.getName());
	}


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	protected void doWakefulWork(Intent intent) {
		try {
			Log.d("BTVoiceApps", "*** Refreshing contact information.");
			refreshContactInformation();
		}
		catch (Exception e) {
			Log.e("BTVoiceApps", "Could not perform background refresh in service.", e);
		}
	}
	
	private void refreshContactInformation() {
		Log.d("BTVoiceApps", "*** Refreshing contact information");
		VoiceApplication mApp =  (VoiceApplication)getApplication();
		
		updateCallLogs(mApp.getPlatform());
		
		mApp.notifyObserversOfChange();
	}
	
	/**
	 * For each of the call logs we have, work out who the person is and update 
	 * their name
	 */
	private boolean updateCallLogs(VoicePlatform mPlat) {
		Log.d("BTVoiceApps", "*** Updating contacts details for call logs");
		boolean somethingChanged = false;
		ObjectCursor<CallLog> callLogCursor = null;
		
		try {
			callLogCursor = mPlat.getAllCallLogs(false);
			
			// A false moveToFirst means the cursor has no rows, so the do-while body runs only
			// when there is at least one call log.
			if (callLogCursor.moveToFirst()) do {
				CallLog cl = callLogCursor.getObject(); 
				 LocalAndroidContact lac;
				 // For outgoing calls the other party is the target URI; for every other type it
				 // is the source URI. Either one is passed through PhoneNumberUtils.formatNumber
				 // before the contact lookup.
				 if (cl.getCallType() == CallLog.Type.OUTGOING) {
					 lac = ContactManager.getContactByNumberNew(this, PhoneNumberUtils.formatNumber(cl.getTargetURI()));
				 }
				 else {
					 lac = ContactManager.getContactByNumberNew(this, PhoneNumberUtils.formatNumber(cl.getSourceURI()));
				 }
				 // A log with no matching contact, or a contact without a name, keeps its current
				 // name.
				 if (lac!=null && cl != null && lac.getName() != null) {
						 mPlat.updateCallLogContactName(cl.getId(), lac.getName());
				 }				 

			} while(callLogCursor.moveToNext());
		}
		finally {
			// Closing in finally releases the cursor even when a lookup or update throws part way
			// through.
			if (callLogCursor != null) {callLogCursor.close();} 
		}
		return somethingChanged;
	}
}
