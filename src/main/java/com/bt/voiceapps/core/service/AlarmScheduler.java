package com.bt.voiceapps.core.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

/**
 *  Handles generic alarm scheduling/broadcasting.
 *  Each scheduled alarm is intended for a specific task within the client
 *  and so handling is specific to the type.  The types and code for handling
 *  are defined here.
 */
public class AlarmScheduler extends BroadcastReceiver {
	// Intent extra to determine what needs to be handled
	public static final String EXTRA_ALARM_TYPE = "com.bt.zalbera.AlarmType";
	
	/**
	 * Each type value becomes the last path segment of the intent data URI, which gives each type
	 * its own PendingIntent. Keep the values distinct.
	 */
	public static final int ALARM_TYPE_REFRESH = 1000;

	public static final int ALARM_TYPE_REFRESH_CALL_LOGS = 2000;
	
	public static final int ALARM_TYPE_UNREGISTER = 3000;
	
	public static final int ALARM_TYPE_REFRESH_VOICEMAIL = 4000;
	
	public static final int ALARM_TYPE_CHECK_ACCOUNT = 5000;

	@Override
	public void onReceive(Context context, Intent intent) {
		// An intent without a type reads as -1 and is logged as unknown below.
		int type = intent.getIntExtra(AlarmScheduler.EXTRA_ALARM_TYPE, -1);
		
		// Here we implement switching of the behaviours
		switch (type) {
			default:
				Log.e("BTVoiceApps", "Unknown scheduled alarm type: " + type);
				break;
		}
	}
	
	/**
	 * Cancels if a scheduled alarm already exists
	 */
	public static void cancelScheduledType(Context cxt, int alarmType) {
		AlarmManager am = (AlarmManager)cxt.getSystemService(Context.ALARM_SERVICE);		 
		// PendingIntents match on action, data URI and package, not on extras. Passing null here
		// still finds an alarm that was scheduled with extras.
		PendingIntent pIntent = getPendingIntent(cxt, alarmType, null);
		am.cancel(pIntent); 
		// The PendingIntent itself is cancelled too, so hasAlarmBeenSet reports false afterwards.
		pIntent.cancel();
	}
	
	/**
	 * Setup alarm for repeating at specified interval.  Note that any existing schedules
	 * will be overwritten.
	 * The extra Bundle allows passing additional data to the alarm receiver that can be determined and used.
	 */
	public static void scheduleRepeatingAlarm(Context cxt, int alarmType, long refreshIntervalmillis, Bundle extraIntentData) {
		// Clears the earlier schedule first, so at most one repeating alarm exists per type.
		cancelScheduledType(cxt, alarmType);
		AlarmManager am = (AlarmManager)cxt.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pIntent =  getPendingIntent(cxt, alarmType, extraIntentData);
		// A trigger time of 0 on the elapsed-realtime clock is already past, so the first alarm
		// fires at once. Later alarms come roughly every interval and wake the device.
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, refreshIntervalmillis, pIntent);
	}

	/**
	 * Schedule a single alarm occurring after a specified number of milliseconds from now
	 * The extra Bundle allows passing additional data to the alarm receiver that can be determined and used.
	 */
	public static void scheduleSingleAlarm(Context cxt, int alarmType, long msFromNow, Bundle extraIntentData) {
		AlarmManager am = (AlarmManager)cxt.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pIntent =  getPendingIntent(cxt, alarmType, extraIntentData);
		// Elapsed realtime keeps counting during sleep and ignores wall-clock changes. For
		// example, msFromNow 900000 fires about 15 minutes from now. Calling this again for the
		// same type replaces the earlier alarm.
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + msFromNow,  pIntent);
	}
	
	
	/**
	 * Returns true if an alarm already exists with the supplied unique identifier
	 */
	public static boolean hasAlarmBeenSet(Context cxt, int alarmType, Bundle extraIntentData) {
		Intent startIntent = new Intent();
		startIntent.setAction("com.bt.voiceapps.core.AlarmScheduler");
		startIntent.setPackage(cxt.getPackageName());
		startIntent.setData(Uri.parse("btribbit://alarm/"+alarmType));
		startIntent.putExtra(AlarmScheduler.EXTRA_ALARM_TYPE, alarmType);
		if (extraIntentData != null) startIntent.putExtras(extraIntentData);
		
		// This intent must be built exactly as in getPendingIntent, or the lookup will not match.
		// FLAG_NO_CREATE returns null instead of creating a PendingIntent.
		PendingIntent pIntent = PendingIntent.getBroadcast(cxt, 0, startIntent, PendingIntent.FLAG_NO_CREATE);
		return (pIntent != null);
	}	
	
	/**
	 * Returns a pending broadcast intent for this alarm type
	 */
	private static PendingIntent getPendingIntent(Context cxt, int alarmType, Bundle extraIntentData) {
		Intent startIntent = new Intent();
		startIntent.setAction("com.bt.voiceapps.core.AlarmScheduler");
		startIntent.setPackage(cxt.getPackageName());
		startIntent.setData(Uri.parse("btribbit://alarm/"+alarmType));
		startIntent.putExtra(AlarmScheduler.EXTRA_ALARM_TYPE, alarmType);
		if (extraIntentData != null) startIntent.putExtras(extraIntentData);
		// Request code 0 is used for every type; the data URI keeps the types apart.
		// FLAG_UPDATE_CURRENT replaces the extras on an existing match.
		return PendingIntent.getBroadcast(cxt, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	
}
