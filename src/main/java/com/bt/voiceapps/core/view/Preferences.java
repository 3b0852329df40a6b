/*
 * Provides a base settings screen plus static helpers that read and write the app's default
 * SharedPreferences, committing each write synchronously and storing integers and longs as
 * strings. When the screen is created, it registers itself for preference changes and fills each
 * visible entry's summary from stored values. When SIP-related keys change, it sets flags; on
 * finish it then sets RESULT_OK, and on the final pause it restarts linphone on a background
 * thread. Summary refreshes write the 3G flag themselves, so the stopUpdatesFromFiring guard keeps
 * the change listener from acting on its own writes. The echo-canceller checkbox starts a
 * calibration, and the status callback updates that checkbox on the main thread.
 */
package com.bt.voiceapps.core.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.WindowManager;

import com.bt.voiceapps.core.R;
import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.linphone.LinphoneFacade;
import com.bt.voiceapps.core.utils.SecurityUtil;

import org.linphone.LinphoneManager;
import org.linphone.NetworkManager;
import org.linphone.core.LinphoneCore;

/**
 * Base Activity which all application settings Activities should derive from
 */
public class Preferences extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener, LinphoneManager.EcCalibrationListener {

	public static final String DEFAULT = "default";

	// Recents Filter Settings
	public static final String RECENTS_SHOW_ALL = "2";
	public static final String RECENTS_SHOW_1_WEEK = "1";
	public static final String RECENTS_SHOW_1_DAY = "0";
	public static final String PREFERENCE_RECENTS_FILTER = "pref_recents_filter";
	public static final String PREFERENCE_RECENTS_FILTER_DEFAULT = RECENTS_SHOW_ALL;
	public static final String PREFERENCE_MESSAGES_LAST_REFRESH_TIME = "pref_messages_last_refresh_time";
	public static final String PREFERENCE_CALL_LOGS_LAST_REFRESH_TIME = "pref_call_logs_last_refresh_time";

	// App Preferences
	public static final String PREFERENCE_NOTIFICATIONS = "pref_notifications";
	public static final String PREFERENCE_OVA = "pref_ova";

	public static final String PREFERENCE_WITHOLD_NUMBER = "pref_withold_number";
	public static final String PREFERENCE_CALL_ACTIVE = "pref_call_active";
	public static final String PREFERENCE_IN_CONFERENCE = "pref_in_conference";
	public static final String PREFERENCE_FIRST_COMPANY_DEFAULTS_RUN = "preference_first_company_defaults_run";
	public static final String PREFERENCE_WITHOLD_NUMBER_PREVIOUS_STATE = "pref_withhold_number_previous_state";
    public static final String PREFERENCE_DEVICE_MANAGER = "pref_device_manager";
	public static final String PREFERENCE_PLATFORM = "pref_platform";
	public static final String PREFERENCE_TEMP_VOICEMAIL_SEARCH_VALUE = "preference_temp_voicemail_search_value";
	public static final String PREFERENCE_TEMP_RECENTS_SEARCH_VALUE = "preference_temp_recents_search_value";
	public static final String PREFERENCE_USERNAME = "username";
	public static final String PREFERENCE_PASSWORD = "password";
	public static final String PREFERENCE_PRESENTATION_NUMBER = "presentationNumber";
	public static final String PREFERENCE_CALLER_ID = "callerId";

	public static final String PREFERENCE_MESSAGES_LAST_UNREAD_COUNT = "pref_messages_last_unread_count";
	public static final String PREFERENCE_IVR_LAST_REQUEST = "pref_ivr_pin_last_request";
	public static final String PREFERENCE_IVR_ATTEMPTS = "pref_ivr_pin_attempts";
	public static final String PREFERENCE_MOBILE_APP_PRESENTATION_NUMBER = "mobileAppPresentationNumber";
	public static final String PREFERENCE_DO_NOT_DISTURB = "pref_dnd";

	public static final boolean DEFAULT_DO_NOT_DISTURB = false;

	public static final String PREFERENCE_SMS_LAST_REQUEST = "pref_sms_pin_last_request";
	public static final String PREFERENCE_SMS_ATTEMPTS = "pref_sms_pin_attempts";

	public static final String PREFERENCE_AUDIO_FILE_CACHE_SIZE = "audio_file_cache";
	public static final int DEFAULT_AUDIO_FILE_CACHE_SIZE = 50;

	// App Notifications Preferences
	public static final String PREFERENCE_NOTIFICATION_SOUND = "pref_notification_sound";
	public static final String PREFERENCE_NOTIFICATION_VIBRATE = "pref_notification_vibrate";

	// SIP Preferences
	public static final String PREFERENCE_SIP_USERNAME = "pref_username_key";
	public static final String PREFERENCE_SIP_PASSWORD = "pref_passwd_key";
	public static final String PREFERENCE_SIP_SERVER = "pref_domain_key";
	public static final String PREFERENCE_SIP_STUN_SERVER = "pref_stun_server_key";
	public static final String PREFERENCE_SIP_SERVER_LOCATION = "sip_location";
	public static final String PREFERENCE_SIP_AVAILABILITY = "sip_availability";

	public static final String PREFERENCE_SIP_USE_RPORT = "pref_transport_use_standard_ports_key";

	public static final String PREFERENCE_SIP_ECHO_CALIBRATION = "pref_echo_canceller_calibration_key";

    public static final String PREFERENCE_3G_AVAILABILITY = "pref_sip_3G";

    public static final String PREFERENCE_SIP_AVAILABILITY_WIFI = "WiFi";
	public static final String PREFERENCE_SIP_AVAILABILITY_ALWAYS = "Always";
	public static final String PREFERENCE_SIP_AVAILABILITY_NEVER = "Never";

	public static final String DEFAULT_CALL_TYPE = "DEVICE";
	public static final String CALL_TYPE_ASK = "ASK";
	public static final String CALL_TYPE_ZALBERA = "ZALBERA";
	public static final String CALL_TYPE_DEVICE = "DEVICE";
	public static final boolean DEFAULT_CALL_INTL_OVERRIDE = false;
	public static final String DEFAULT_SIP_STUN_SERVER = "stun.counterpath.com";
	public static final String DEFAULT_SIP_AVAILABILITY = PREFERENCE_SIP_AVAILABILITY_ALWAYS;
	public static final String DEFAULT_SIP_SERVER_LOCATION = "UK";

	// My Details Preferences
	public static final String PREF_SUPPORT_EMAIL_ADDRESS = "pref_support_email_address";

	// Company Details Preferences
	public static final String PREF_COMPANY_NAME = "pref_company_name";

    public static final String PREF_OMNITURE_DEVICE_ID = "pref_omniture_device_id";
    
    private static final int REQUEST_CODE_CONFIGURE_SIP = 1;
    
	private VoiceApplication mApp;
	private String mSipAvailabilityPreviousSetting;
	private CheckBoxPreference ecPref;
	private boolean mSipSettingsChanged;

	private Handler mHandler = new Handler();

	private boolean stopUpdatesFromFiring;
	private int mStartedFromLogin = 0;
	boolean sipUserNameChanged = false;


	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent startingintent = getIntent();
		// A nonzero "requestCode" extra marks a launch from login; onPause then skips the linphone
		// restart.
		if (startingintent.getExtras() != null) {
			mStartedFromLogin = startingintent.getExtras().getInt("requestCode", 0);
		}

		setTitle(R.string.settings_title);

		mApp = (VoiceApplication) getApplication();

		// Subclasses may call finish() here; the early return then skips listener registration and
		// summary work.
		doOnCreatePreWork(mApp);
		if (isFinishing()) return;

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

		// Registered before updateSummarries, whose 3G writes reach this listener but are ignored
		// through the stopUpdatesFromFiring guard.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		updateSummarries();
		
		mSipAvailabilityPreviousSetting = getStringPreference(this, PREFERENCE_SIP_AVAILABILITY, PREFERENCE_SIP_AVAILABILITY_ALWAYS);

		ecPref = (CheckBoxPreference) findPreference(PREFERENCE_SIP_ECHO_CALIBRATION);

		if (ecPref != null) {
			// Returning false lets the normal click handling, including onPreferenceTreeClick,
			// still run.
			ecPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					startEcCalibration();
					return false;
				};
			});
		}
		
		// Cleared after setup so that only changes made while the screen is open count.
		mSipSettingsChanged = false;

		removeUnWantedPreferences();
	}

	protected void doOnCreatePreWork(VoiceApplication app) {
	}

	/**
	 * The base version removes nothing from the notification category; subclasses call
	 * removePreferences with their own keys.
	 */
	protected void removeUnWantedPreferences() {
		removePreferences(R.string.prefs_notification_title, new String[]{});
	}

	/**
	 * The category is found by the key held in the catId string resource; a missing category or
	 * key is silently skipped.
	 */
	protected void removePreferences(int catId, String[] prefToBeRemoved) {
		PreferenceCategory category = (PreferenceCategory) findPreference(getResources().getString(catId));

		if (category != null) {
			for (int i = 0; i < prefToBeRemoved.length; i++) {
				Preference p = (Preference) findPreference(prefToBeRemoved[i]);
				if (p != null) {
					category.removePreference(p);
				}
			}
		}

	}

	protected void removePreferenceGroup(int groupId){
		PreferenceScreen preferences = (PreferenceScreen) getPreferenceScreen();
		PreferenceGroup group = (PreferenceGroup) findPreference(getResources().getString(groupId));
		preferences.removePreference(group);

	}

	@Override
	protected void onPause() {
		super.onPause();

		// The restart runs only when the activity is really closing, a SIP key changed, and the
		// screen was not opened from login.
		if (isFinishing() && mSipSettingsChanged && mStartedFromLogin == 0) {
			
			// restart linphone on a background thread
			(new Thread() { 
				public void run() {
					try {
						// Runs off the main thread so onPause is not blocked; any failure is only
						// logged.
						LinphoneFacade.restartLinphone(getApplicationContext());
					} catch (Exception e) {
						Log.w("BTVoiceApps", "Could not restart linphone.", e);
					}
				}; 
			}).start();
			
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate so the destroyed activity stops receiving
		// changes.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void finish() {
		// RESULT_OK is set only if the SIP username or password changed; otherwise the caller gets
		// the default result.
		if(sipUserNameChanged) {
			setResult(RESULT_OK);
		}

		super.finish();
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		if (preference.getKey().equals(PREFERENCE_SIP_ECHO_CALIBRATION)) {
			startEcCalibration();
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	static final int RES1 = 10;

	public static String getStringPreference(Context context, String prefName, String defaultValue) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(prefName, defaultValue);
	}

	/**
	 * Stores the value encrypted.
	 */
	public static void setStringPreferenceEncrypted(Context context, String prefName, String value) {

		// Values stored here must be read with getStringPreferenceDecrypted, which uses the same
		// seed string.
		String encryptedValue = SecurityUtil.encrypt("seed", value);

		setStringPreference(context, prefName, new String(encryptedValue));
	}

	public static String getStringPreferenceDecrypted(Context context, String prefName, String defaultValue) {

		// When the key is absent, the default is returned by getString and so also goes through
		// decryption below.
		String value = getStringPreference(context, prefName, defaultValue);
		String decryptedValue;

		if (value == null) {
			decryptedValue = null;
		}else {
			decryptedValue = SecurityUtil.decrypt("seed", value);
			// If decryption returns null, the stored text is returned as it is, so values written
			// in plain form still read back.
			if (decryptedValue != null) {
				value = decryptedValue;

			}
		}
		return value;
	}

	public static void setStringPreference(Context context, String prefName, String value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		SharedPreferences.Editor editor = prefs.edit();

		editor.putString(prefName, value);
		// commit() writes synchronously, so the value is persisted before the method returns.
		editor.commit();
	}

    public static void removeConfidentialPrefs(Context context) {
        // Clears login and SIP credentials, server details, platform, support address and refresh
        // times; other keys are kept.
        String[] preferences = new String[]{
                Preferences.PREFERENCE_PASSWORD,
                PREFERENCE_SIP_PASSWORD,
                PREFERENCE_MESSAGES_LAST_REFRESH_TIME,
                PREFERENCE_SIP_SERVER,
                PREFERENCE_SIP_SERVER_LOCATION,
                PREFERENCE_SIP_USERNAME,
                PREF_SUPPORT_EMAIL_ADDRESS,
                PREFERENCE_PLATFORM,
                PREFERENCE_CALL_LOGS_LAST_REFRESH_TIME
        };
		removePreferences(context, preferences);
    }

	public static void removePreferences(Context context, String[] preferences) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		SharedPreferences.Editor editor = prefs.edit();

		// Every removal goes into one editor, so all keys are dropped in a single commit; absent
		// keys are no-ops.
		for (String pref:preferences) {
			editor.remove(pref);
		}

		editor.commit();
	}

	public static int getIntegerPreference(Context context, String prefName, int defaultValue) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The value is kept as a string, so a non-numeric stored value makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(prefs.getString(prefName, Integer.toString(defaultValue)));
	}

	public static void setIntegerPreference(Context context, String prefName, int value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		SharedPreferences.Editor editor = prefs.edit();

		// Stored as a string so getIntegerPreference and string-based preference widgets can both
		// read it.
		editor.putString(prefName, String.valueOf(value));
		editor.commit();
	}

	public static long getLongPreference(Context context, String prefName, long defaultValue) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Same string storage as the integer helpers; a non-numeric value throws
		// NumberFormatException.
		return Long.parseLong(prefs.getString(prefName, Long.toString(defaultValue)));
	}

	public static void setLongPreference(Context context, String prefName, long value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(prefName, String.valueOf(value));
		editor.commit();
	}

	public static boolean getBooleanPreference(Context context, String prefName, boolean defaultValue) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(prefName, defaultValue);
	}

	public static void setBooleanPreference(Context context, String prefName, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(prefName, value);
		editor.commit();

	}
	
	public static boolean preferenceExists(Context context, String prefName) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.contains(prefName);	
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Log.d("BTVoiceApps", "*** Preferences changed! key=" + key);

		// Skips changes made while updateSummarries runs, which writes PREFERENCE_3G_AVAILABILITY
		// itself.
		if (stopUpdatesFromFiring == false) {
			// Maps the 3G checkbox onto the availability string: checked becomes Always, unchecked
			// becomes WiFi.
			if (key.equals(PREFERENCE_3G_AVAILABILITY)) {
				boolean _3GCalling = getBooleanPreference(this, PREFERENCE_3G_AVAILABILITY, true);
				if (_3GCalling) {
					setStringPreference(this, PREFERENCE_SIP_AVAILABILITY, PREFERENCE_SIP_AVAILABILITY_ALWAYS);
				}else {
					setStringPreference(this, PREFERENCE_SIP_AVAILABILITY, PREFERENCE_SIP_AVAILABILITY_WIFI);
				}

				// Rewriting the key lets the checks below treat this as an availability change.
				key = PREFERENCE_SIP_AVAILABILITY;
			}

			if (key.equals(PREFERENCE_SIP_USERNAME) || key.equals(PREFERENCE_SIP_PASSWORD) || key.equals(PREFERENCE_SIP_SERVER)
					|| key.equals(PREFERENCE_SIP_STUN_SERVER) || key.equals(PREFERENCE_SIP_AVAILABILITY) || key.equals(PREFERENCE_SIP_USE_RPORT)) {
				// Causes the linphone restart in onPause when the screen closes.
				mSipSettingsChanged = true;
			}

			if (key.equals(PREFERENCE_SIP_USERNAME) || key.equals(PREFERENCE_SIP_PASSWORD)){
				sipUserNameChanged = true;
			}
			
			if(key.equals(PREFERENCE_SIP_AVAILABILITY) ){
				// Reads null if the key is absent; the value is saved as the previous setting, and
				// the network state is then reset.
				String availability = getStringPreference(this, PREFERENCE_SIP_AVAILABILITY, null);
				updateSipAvailabilityPref(availability);
			}
			
			updateSummarries();
			
		}
	}

	private void updateSipAvailabilityPref(String availability) {
		mSipAvailabilityPreviousSetting = availability;
		NetworkManager.resetNetworkState(this, false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	protected void updateSummarries() {
		// Set for the whole refresh, and cleared in finally even if a lookup throws, so no change
		// event is lost afterwards.
		stopUpdatesFromFiring = true;
		try {
			Preference pref = findPreference(PREFERENCE_SIP_USERNAME);

			if (pref != null) {

				String str = getStringPreference(this, PREFERENCE_SIP_USERNAME, null);
				if ((str != null) && (!"".equals(str))) {
					pref.setSummary(str);
				} else {
					pref.setSummary(getString(R.string.prefs_sip_username_summary));
				}
			}
			pref = findPreference(PREFERENCE_SIP_PASSWORD);
			if (pref != null) {
				String str = getStringPreference(this, PREFERENCE_SIP_PASSWORD, null);

				if ((str != null) && (!"".equals(str))) {

					// Masks the password with one asterisk per character, so "abc" shows as "***".
					StringBuffer buf = new StringBuffer(str.length());

					for (int i = 0; i < str.length(); i++) {
						buf.append("*");
					}

					pref.setSummary(buf.toString());
				} else {
					pref.setSummary(getString(R.string.prefs_sip_password_summary));
				}
			}
			pref = findPreference(PREFERENCE_SIP_SERVER);
			if (pref != null) {
				// An empty default sends an unset server to the resource hint text.
				String str = getStringPreference(this, PREFERENCE_SIP_SERVER, "");
				if ((str != null) && (!"".equals(str))) {
					pref.setSummary(str);
				} else {
					pref.setSummary(getString(R.string.prefs_sip_server_summary));
				}
			}
			pref = findPreference(PREFERENCE_SIP_STUN_SERVER);
			if (pref != null) {
				// With no stored value, the default STUN server is shown instead of the hint.
				String str = getStringPreference(this, PREFERENCE_SIP_STUN_SERVER, DEFAULT_SIP_STUN_SERVER);
				if ((str != null) && (!"".equals(str))) {
					pref.setSummary(str);
				} else {
					pref.setSummary(getString(R.string.prefs_sip_stun_server_summary));
				}
			}

			if (findPreference(PREFERENCE_SIP_SERVER_LOCATION) != null) {
				pref = findPreference(PREFERENCE_SIP_SERVER_LOCATION);
				String value = getStringPreference(this, PREFERENCE_SIP_SERVER_LOCATION, DEFAULT_SIP_SERVER_LOCATION);
				pref.setSummary(value);
			}

			if (findPreference(PREFERENCE_SIP_AVAILABILITY) != null) {
				pref = findPreference(PREFERENCE_SIP_AVAILABILITY);
				String value = getStringPreference(this, PREFERENCE_SIP_AVAILABILITY, DEFAULT_SIP_AVAILABILITY);
				pref.setSummary(value);

				// Keeps the 3G checkbox in step with availability: Always gives true, and any
				// other value, such as WiFi or Never, gives false.
				if(PREFERENCE_SIP_AVAILABILITY_ALWAYS.equals(value)){
					setBooleanPreference(this, PREFERENCE_3G_AVAILABILITY, true);
				}else{
					setBooleanPreference(this, PREFERENCE_3G_AVAILABILITY, false);
				}
			}

			// Called inside the guard, so subclass summary writes are also ignored by the change
			// listener.
			updateAppSummarries();
		} finally {
			stopUpdatesFromFiring = false;
		}
	}

	protected void updateAppSummarries() {
		// for subclasses
	}

	/**
	 * Synchronized so that two clicks arriving together do not enter calibration at once.
	 */
	private synchronized void startEcCalibration() {
		try {
			LinphoneFacade.performEchoCancellationCalibration(this);

			// Shows that calibration is running until onEcCalibrationStatus reports Done or
			// Failed.
			ecPref.setSummary(R.string.ec_calibrating);
			// don't leave it checked, we'll check it again if all is well
			ecPref.getEditor().putBoolean(getString(R.string.pref_echo_canceller_calibration_key), false).commit();
		} catch (Exception e) {
			Log.e("BTVoiceApps", "Cannot calibrate EC", e);
		}
	}

	@Override
	public void onEcCalibrationStatus(final LinphoneCore.EcCalibratorStatus status, final int delayMs) {
		// The status may arrive off the main thread, so UI updates are posted to the handler
		// created with the activity.
		mHandler.post(new Runnable() {

			public void run() {
				if (status == LinphoneCore.EcCalibratorStatus.Done) {
					// The measured delay is placed into the calibrated message, for example 120
					// ms; any status other than Done or Failed leaves the checkbox unchanged.
					ecPref.setSummary(String.format(getString(R.string.ec_calibrated), delayMs));
					ecPref.setChecked(true);
				} else if (status == LinphoneCore.EcCalibratorStatus.Failed) {
					ecPref.setSummary(R.string.failed);
					ecPref.setChecked(false);
				}

			}

		});
	}

}
