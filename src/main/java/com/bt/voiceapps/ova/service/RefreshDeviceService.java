/*
 * Refreshes the platform's device list in the background and tells the application's observers
 * only when the number of devices has changed. It also offers static getters for three cached
 * device numbers, read from default shared preferences under the keys declared here. None of these
 * keys are written in this class.
 */
package com.bt.voiceapps.ova.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bt.voiceapps.core.common.VoiceApplication;
import com.commonsware.cwac.wakeful.WakefulIntentService;

/**
 * Service class to refresh devices.
 *
 */
public class RefreshDeviceService extends WakefulIntentService {

	public static final String PREFERENCE_CACHED_MOBILE_NUMBER = "com.bt.zalbera.r4android.CACHED_OVA_MOBILESIP_NUMBER";

	public static final String PREFERENCE_CACHED_PURPOSE_NUMBER = "com.bt.zalbera.r4android.CACHED_OVA_PURPOSE_NUMBER";

	public static final String PREFERENCE_CACHED_WEB_NUMBER = "com.bt.zalbera.r4android.CACHED_OVA_WEB_NUMBER";

	/**
	 * Returns null when no number has been cached under this key; the two getters below behave the
	 * same way.
	 */
	public static String getOvaPurposeNumberDevice(final Context context){
        return PreferenceManager.getDefaultSharedPreferences(context)
                				.getString(RefreshDeviceService.PREFERENCE_CACHED_PURPOSE_NUMBER, null);
	}

	public static String getOvaMobileSipDevice(final Context context){
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(RefreshDeviceService.PREFERENCE_CACHED_MOBILE_NUMBER, null);
	}

	public static String getOvaWebSipDevice(final Context context){
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(RefreshDeviceService.PREFERENCE_CACHED_WEB_NUMBER, null);
	}

	/**
	 * Default constructor.
	 * */
	public RefreshDeviceService() {
		super(RefreshDeviceService.class.getName());
	}

	/**
	 * {@inheritDoc}
	 */
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	protected void doWakefulWork(final Intent intent) {
		Log.d("BTVoiceApps", "Do Wakeful work - Refreshing Devices");

		final VoiceApplication vApp = (VoiceApplication) getApplication();

		// Without a login there is nothing to fetch, so the refresh is skipped.
		if (vApp.hasLoggedIn()) {

			try {
			// The get() call blocks this worker thread until doInBackground has produced its
			// result, keeping the fetch inside the wakeful period. Any exception from the task is
			// caught and logged below.
			new AsyncTask<Void, Void, Integer>() {

				private Integer originalCount;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// Takes the count before the refresh as the baseline for comparison.
					originalCount = vApp.getPlatform().getDevices().getCountAndClose();
				}

				@Override
				protected Integer doInBackground(final Void... params) {
					try {
						return vApp.getPlatform().getDevices().getCountAndClose();
					} catch (final Exception e) {
						// A failed fetch returns the baseline, so the counts match and no change
						// is reported.
						return originalCount;
					}
				}

				@Override
				protected void onPostExecute(final Integer newCount) {
					super.onPostExecute(newCount);

					// Compares the values, not the Integer references; for example, 2 devices
					// before and 3 after notifies observers, while 2 and 2 does not.
					if (!newCount.equals(originalCount)) {
						vApp.notifyObserversOfDevicesChange();
					}
				}
			}.execute().get();
			} catch (final Exception e) {
				Log.e("BTVoiceApps", "Refreshing Devices failed", e);
			}

		}

	}

}
