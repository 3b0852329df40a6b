/*
 * De-registers from the SIP service when it runs with no current call. If a call is active, it
 * schedules another attempt instead. scheduleDeregistration and cancelDeregistration set or clear
 * the single ALARM_TYPE_UNREGISTER alarm through AlarmScheduler. Both do nothing when the inbound
 * calling feature is enabled.
 */
package com.bt.voiceapps.core.service;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.bt.voiceapps.core.linphone.LinphoneFacade;
import com.bt.voiceapps.core.linphone.RegistrationStateController;
import com.commonsware.cwac.wakeful.WakefulIntentService;

import org.linphone.core.LinphoneCall;

public class UnregistrationService extends WakefulIntentService {

	/**
	 * 15 * 60000 ms = 900,000 ms, a 15-minute delay used both for the first attempt and for each
	 * retry.
	 */
	private static long UNREGISTRATION_WAIT_PERIOD_MILLIS = 15* 60000L;  
	

	public UnregistrationService() {
		super("UnRegistrationService");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	protected void doWakefulWork(Intent intent) {
		try {
			//de-register if no active call
			LinphoneCall currentCall = LinphoneFacade.getLc().getCurrentCall();
			if (currentCall == null) {
				Log.d("BTVoiceApps", this.getClass().getSimpleName() + "::de-registration");
				RegistrationStateController.stop(this);	
			}
			else {
				Log.d("BTVoiceApps", this.getClass().getSimpleName() + "::Rescheduling de-registration attempt because call is active.");
				// Each retry repeats the same 15-minute wait, so attempts continue until a run
				// finds no current call.
				AlarmScheduler.scheduleSingleAlarm(this, AlarmScheduler.ALARM_TYPE_UNREGISTER, UNREGISTRATION_WAIT_PERIOD_MILLIS, null);
			}
		}
		catch (Throwable t) {
			// Catching Throwable means any failure is only logged, and no retry alarm is set for
			// it.
			Log.w("BTVoiceApps", this.getClass().getSimpleName() + "::Could not perform de-registration.", t);
		}
	}
	
	public static void scheduleDeregistration(Context ctx) {
		FeatureManager fm = FeatureManager.getFeatureManager(ctx);
		// With inbound calling enabled, no de-registration is scheduled and registration is left
		// running.
		if (!fm.isFeatureEnabled(FeatureManager.INBOUND_CALLING)) {
			Log.d("BTVoiceApps", "*** Scheduling de-registration");
			AlarmScheduler.scheduleSingleAlarm(ctx, AlarmScheduler.ALARM_TYPE_UNREGISTER, UNREGISTRATION_WAIT_PERIOD_MILLIS, null);			
		}
	}
	
	public static void cancelDeregistration(Context ctx) {
		FeatureManager fm = FeatureManager.getFeatureManager(ctx);
		if (!fm.isFeatureEnabled(FeatureManager.INBOUND_CALLING)) {
			Log.d("BTVoiceApps", "***  Cancelling de-registration");
			AlarmScheduler.cancelScheduledType(ctx, AlarmScheduler.ALARM_TYPE_UNREGISTER);
		}
	}

}
