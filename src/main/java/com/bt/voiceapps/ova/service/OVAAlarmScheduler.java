/*
 * Receives scheduled alarm broadcasts and, by the integer alarm type carried in the intent, queues
 * one or more wakeful services: a full refresh of devices, user, call logs and messages; a
 * call-log or voicemail refresh on its own; unregistration; a config download followed by a device
 * check; or an account check. Each branch only enqueues work with sendWakefulWork, so the services
 * run on their own threads after this method returns. Platform call logs are fetched only while
 * the LOCAL_CALL_LOGS feature is off.
 */
package com.bt.voiceapps.ova.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bt.voiceapps.core.service.AlarmScheduler;
import com.bt.voiceapps.core.service.FeatureManager;
import com.bt.voiceapps.core.service.UnregistrationService;
import com.commonsware.cwac.wakeful.WakefulIntentService;

/**
 * Alarm Scheduler definition class.
 *
 */
public class OVAAlarmScheduler extends AlarmScheduler {

	/** Alarm types for OVA */
	public static final int ALARM_TYPE_DOWNLOAD_LOCALE_DIALING_RULES = 11000;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		
		// An intent without the extra yields -1 here.
		final int alarmType = intent.getIntExtra(AlarmScheduler.EXTRA_ALARM_TYPE, -1);
		
		// Refresh everything
		if (alarmType == AlarmScheduler.ALARM_TYPE_REFRESH) {

			// Devices are queued before the user, call logs and messages, so for the same service
			// queue they are handled first.
			Log.d("BTVoiceApps", "ALARMSCHEDULER - Sendwakefulwork OVADevices");
			WakefulIntentService.sendWakefulWork(context, RefreshDeviceService.class);
			
			Log.d("BTVoiceApps", "ALARMSCHEDULER - Sendwakefulwork User");
			WakefulIntentService.sendWakefulWork(context, RefreshUserService.class);
			
			final FeatureManager featureManager = FeatureManager.getFeatureManager(context);
			// When call logs are kept locally there is nothing to pull from the platform, so this
			// service is left out of the full refresh.
			if (!featureManager.isFeatureEnabled(FeatureManager.LOCAL_CALL_LOGS)) {
				Log.d("BTVoiceApps", "ALARMSCHEDULER - Sendwakefulwork CallLogs");
				WakefulIntentService.sendWakefulWork(context, RefreshCallLogsService.class);
			}
			
			Log.d("BTVoiceApps", "ALARMSCHEDULER - Sendwakefulwork Messages");
			WakefulIntentService.sendWakefulWork(context, RefreshMessagesService.class);
			
		} else if (alarmType == AlarmScheduler.ALARM_TYPE_REFRESH_CALL_LOGS) {
			// Refresh call logs

			final FeatureManager featureManager = FeatureManager.getFeatureManager(context);
			// Applies the same feature check as the full refresh, so this alarm type does nothing
			// while local call logs are on.
			if (!featureManager.isFeatureEnabled(FeatureManager.LOCAL_CALL_LOGS)) {
				Log.d("BTVoiceApps", "ALARMSCHEDULER LOGS- Sendwakefulwork CallLogs");
				WakefulIntentService.sendWakefulWork(context, RefreshCallLogsService.class);
			}
		} else if (alarmType == AlarmScheduler.ALARM_TYPE_REFRESH_VOICEMAIL) {
			// Refresh voicemail
			Log.d("BTVoiceApps", "ALARMSCHEDULER VM- Sendwakefulwork Messages");
			WakefulIntentService.sendWakefulWork(context, RefreshMessagesService.class);
		} else if (alarmType == AlarmScheduler.ALARM_TYPE_UNREGISTER) {
			// Unregister
			WakefulIntentService.sendWakefulWork(context, UnregistrationService.class);
		} else if (alarmType ==  ALARM_TYPE_DOWNLOAD_LOCALE_DIALING_RULES) {
			// Download locale dialing rules.
			WakefulIntentService.sendWakefulWork(context, DownloadConfigService.class);
			// Check Device for problems
			WakefulIntentService.sendWakefulWork(context, DeviceCheckService.class);
		} else if (alarmType == AlarmScheduler.ALARM_TYPE_CHECK_ACCOUNT){
			// Check the account is still active
			WakefulIntentService.sendWakefulWork(context, OVACheckAccountActive.class);
		}
	}
}
