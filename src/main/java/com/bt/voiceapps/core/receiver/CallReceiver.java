package com.bt.voiceapps.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bt.voiceapps.core.view.CallTypeChooserActivity;

/*
 * Receiver to intercept outgoing calls.
 * Note that this is NOT triggered by SIP calls, but by the
 * native dialler application and other components which send
 * outbound call intents.
 */
public class CallReceiver extends BroadcastReceiver {
	
	/**
	 * Holds a one-shot call type for the next outgoing call. An empty or missing value means no
	 * type is forced.
	 */
	public static final String PREF_TEMP_FORCE_CALL_TYPE = "force_call_type";

	public CallReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String origNumber = getResultData();
		Log.d("BTVoiceApps", "OUTGOING CALL ACTION:" + action); 
		Log.d("BTVoiceApps", "DESIRE TO DIAL: " + origNumber);
		
		// For this ordered broadcast the result data is the number to dial. Null means an earlier
		// receiver cancelled the call, so nothing is done.
		if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL) && origNumber != null) {
			SharedPreferences prefs = 
				PreferenceManager.getDefaultSharedPreferences(context);
			
			String callType = null;
			// See if somebody forced a temporary call type
			String forceCallType = prefs.getString(PREF_TEMP_FORCE_CALL_TYPE, "");
			if (!"".equals(forceCallType)) {
				callType = forceCallType;
				// Remove the flag so it only applies to this call
				SharedPreferences.Editor editor = prefs.edit();
				// commit() writes synchronously, so the flag is already cleared when this receiver
				// returns.
				editor.remove(PREF_TEMP_FORCE_CALL_TYPE);
				editor.commit();
			}
			else {
				Log.d("BTVoiceApps", "Call type: " + callType);
				// None forced: hold the call back and ask how to place it
				setResultData(null);
				context.startActivity(new Intent(context, CallTypeChooserActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.putExtra(CallTypeChooserActivity.NUMBER_TO_CALL, "tel:" + origNumber));
			}
			
			if ("DEVICE".equals(callType)) {
				// Let the native dialler place the call with the original number
				setResultData(origNumber);
			} else if (callType != null) {
				// Place it with this app instead: the dialler tabs call the number they are given
				setResultData(null);
				context.startActivity(new Intent("com.bt.voiceapps.core.DIALER", Uri.parse("tel:" + origNumber))
						.setPackage(context.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}
	}

}
