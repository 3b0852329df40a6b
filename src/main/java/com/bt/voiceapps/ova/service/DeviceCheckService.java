package com.bt.voiceapps.ova.service;

import android.content.Intent;

import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.VoicePlatform;
import com.bt.voiceapps.core.view.Preferences;
import com.bt.voiceapps.ova.util.DeviceIdUtil;
import com.bt.voiceapps.ova.util.OVA3UserValidator;
import com.commonsware.cwac.wakeful.WakefulIntentService;

/**
 * Class to check mobile settings if desired.
 * 
 */
public class DeviceCheckService extends WakefulIntentService {

	/**
	 * Validation status.
	 */
	public enum ValidationStatus {
		/**
		 * There is a mismatch between the Android ID, MAC
		 * address and the data currently stored on the platform.
		 */
		OVA3_ANDROID_ID_AND_MAC_MISMATCH,
		/**
		 * There is not an Android ID and MAC address stored
		 * on the platform.
		 */
		OVA3_ANDROID_ID_AND_MAC_NOT_STORED,
		/**
		 * The SIM does not match.
		 */
		SIM_MISMATCH,
		/**
		 * The device is OK.
		 */
		OK,
		/**
		 * The deviceId needs updated on the platform.
		 */
		OK_UPDATE_DEVICEID,
		/**
		 * Wi-fi needs enabled to get the Mac.
		 */
		TURN_ON_WIFI
	};
	
	/**
	 * Default constructor.
	 */
	public DeviceCheckService() {

		super(DeviceCheckService.class.getName());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doWakefulWork(final Intent intent) {

		final VoicePlatform platform = ((VoiceApplication) getApplication()).getPlatform();

		final OVAFeatureManager featureManager = (OVAFeatureManager)
				OVAFeatureManager.getFeatureManager(this);

		// The check runs only when this feature is on. initialiseToOVA3 turns it on and
		// initialiseToOVA2 turns it off.
		if (featureManager.isFeatureEnabled(OVAFeatureManager.SHOULD_CHECK_DEVICE_ID)) {

			final ValidationStatus status = OVA3UserValidator.validate(this, platform.getDeviceInfo());
			switch (status) {

				// No dialog is shown from this service. A code is stored under showDialogOnResume
				// so a screen can show it when it next resumes: 10 for an ID and MAC mismatch, 11
				// for a SIM mismatch.
				case OVA3_ANDROID_ID_AND_MAC_MISMATCH:
					// show a dialog
					Preferences.setIntegerPreference(
							this, "com.bt.voiceapps.core.showDialogOnResume", 10);
					break;

				case SIM_MISMATCH:
					// show a dialog
					Preferences.setIntegerPreference(
							this, "com.bt.voiceapps.core.showDialogOnResume", 11);
					break;

				// Only a plain OK stores the device id to preferences.
				case OK:
					// proceed OK.
					DeviceIdUtil.storeToPreferences(this);
					break;

				// These statuses are accepted and leave the preferences as they were.
				case OK_UPDATE_DEVICEID:
					break;

				case TURN_ON_WIFI:
					break;

				case OVA3_ANDROID_ID_AND_MAC_NOT_STORED:
					break;
			}
		}
	}		
}
