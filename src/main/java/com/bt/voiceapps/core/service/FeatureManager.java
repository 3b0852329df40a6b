package com.bt.voiceapps.core.service;

import android.content.Context;
import android.content.res.Resources;

import com.bt.voiceapps.core.R;
import com.bt.voiceapps.core.view.Preferences;

/**
 * Feature switches are stored as boolean preferences keyed by the names below. Resource bools only
 * seed values that are missing.
 */
public class FeatureManager {
	
	protected static FeatureManager mInstance;
	
	public static String WITHOLD_NUMBER = "withhold_number_feature";
	public static String VOICEMAIL_TRANSCRIPTIONS = "voicemail_transcriptions_feature";
	public static String VOICEMAIL =  "voicemail_feature";
	public static String CALL_HISTORY_FILTERING = "call_history_filtering_feature";
	public static String INBOUND_CALLING = "inbound_calling_feature";
	public static String LOCAL_CALL_LOGS = "local_call_logs_feature";
	
	protected Context mCtx;
	
	/**
	 * createFeature writes only absent keys, so values stored earlier survive construction.
	 */
	protected FeatureManager(Context ctx) {
		mCtx = ctx;
		// If we don't have a preference for the core features yet, get from default bools
		Resources res = mCtx.getResources();
		createFeature(WITHOLD_NUMBER, res.getBoolean(R.bool.withhold_number_feature));
		createFeature(VOICEMAIL_TRANSCRIPTIONS, res.getBoolean(R.bool.voicemail_transcriptions_feature));
		createFeature(VOICEMAIL, res.getBoolean(R.bool.voicemail_feature));
		createFeature(CALL_HISTORY_FILTERING, res.getBoolean(R.bool.history_filter_feature));
		createFeature(INBOUND_CALLING, res.getBoolean(R.bool.inbound_calling_feature));
		createFeature(LOCAL_CALL_LOGS, res.getBoolean(R.bool.use_local_call_logs));
	}
	
	/**
	 * Forces every feature back to its default value from the resources
	 */
	public void initialiseFromDefaults() {
		Resources res = mCtx.getResources();
		// Unlike the constructor, this overwrites every stored value.
		setFeature(WITHOLD_NUMBER, res.getBoolean(R.bool.withhold_number_feature));
		setFeature(VOICEMAIL_TRANSCRIPTIONS, res.getBoolean(R.bool.voicemail_transcriptions_feature));
		setFeature(VOICEMAIL, res.getBoolean(R.bool.voicemail_feature));
		setFeature(CALL_HISTORY_FILTERING, res.getBoolean(R.bool.history_filter_feature));
		setFeature(INBOUND_CALLING, res.getBoolean(R.bool.inbound_calling_feature));
		setFeature(LOCAL_CALL_LOGS, res.getBoolean(R.bool.use_local_call_logs));
	}

	
	/**
	 * Created lazily. The context passed on the first call is kept, and contexts passed on later
	 * calls are ignored.
	 */
	public static FeatureManager getFeatureManager(Context ctx) {
		if (mInstance == null) {
			mInstance = new FeatureManager(ctx);
		}
		return mInstance;
	}
	
	/**
	 * Based on the named feature, returns true if feature is enabled else false
	 */
	public boolean isFeatureEnabled(String feature) {
		// A feature with no stored preference reads as disabled.
		return Preferences.getBooleanPreference(mCtx, feature, false);
	}
	
	/**
	 * Stores the boolean value against the named feature.  Will overwrite existing.
	 */
	public void setFeature(String feature, boolean value) {
		Preferences.setBooleanPreference(mCtx, feature, value);
	}
	
	/**
	 * Set initial preference if one not already exists
	 */
	public void createFeature(String feature, boolean initalValue) {
		if (!Preferences.preferenceExists(mCtx, feature)) setFeature(feature, initalValue);
	}
	

}
