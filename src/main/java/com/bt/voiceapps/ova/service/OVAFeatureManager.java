package com.bt.voiceapps.ova.service;

import android.content.Context;
import android.content.res.Resources;

import com.bt.voiceapps.core.service.FeatureManager;
import com.bt.voiceapps.ova.R;

/**
 * Implementation of FeatureManager for OVA
 *
 */
public class OVAFeatureManager extends FeatureManager {

	/**
	 * OVA feature.
	 */
	public static final String OVA3 = "ova3_feature";
	
	/**
	 * Conference feature.
	 */
	public static final String CONFERENCE = "conference_feature";

    /**
     * Platform Notifications feature.
     */
    public static final String PLATFORM_NOTIFCATION = "platform_notification_feature";

    /**
     * Platform call routing feature.
     */
    public static final String PLATFORM_CALL_ROUTING = "platform_call_routing_feature";

    /**
     * Platform web device notifications feature.
     */
    public static final String PLATFORM_INC_WEB_DEVICE = "platform_web_device_feature";

	/**
	 * Do we need to check the Device?
	 */
	public static final String SHOULD_CHECK_DEVICE_ID = "ova3_check_id";

	/** The product identifier */
	public static String mProductIdentifier;

	/**
	 * Factory/singleton method.
	 *
	 * @param ctx the context to use.
	 * @return the singleton reference.
	 */
	public static FeatureManager getFeatureManager(final Context ctx) {

		// A shared instance that is only a base FeatureManager is replaced, so a cast to
		// OVAFeatureManager after this call holds. The instance keeps the context it was first
		// built with.
		if (mInstance == null || !(mInstance instanceof OVAFeatureManager)) {
			mInstance = new OVAFeatureManager(ctx);
		}

		return mInstance;
	}

	/**
	 * Protected constructor to initialise all the features we are aware of.
	 *
	 * @param ctx the context to use.
	 */
	protected OVAFeatureManager(final Context ctx) {
		super(ctx);

		final Resources res = mCtx.getResources();
		// Defaults come from boolean resources. SHOULD_CHECK_DEVICE_ID is not created here; it
		// gets a value only in initialiseToOVA3 or initialiseToOVA2.
		createFeature(OVA3, res.getBoolean(R.bool.ova3_feature));
		createFeature(CONFERENCE, res.getBoolean(R.bool.conference_feature));
        createFeature(PLATFORM_NOTIFCATION, res.getBoolean(R.bool.platform_notification_feature));
        createFeature(PLATFORM_CALL_ROUTING, res.getBoolean(R.bool.platform_call_routing_feature));
        createFeature(PLATFORM_INC_WEB_DEVICE, res.getBoolean(R.bool.platform_web_device_feature));
	}

	/**
	 * Initialise the instance to OVA3 settings. 
	 * 
	 * @param ctx the context to use.
	 * */
	public static void initialiseToOVA3(final Context ctx) {
		
		final FeatureManager fm = getFeatureManager(ctx);
		
		// Defaults are restored first so each profile starts from the same baseline.
		// initialiseToOVA2 sets the same ten features to the opposite values.
		fm.initialiseFromDefaults();
		
		fm.setFeature(CONFERENCE, false);
		fm.setFeature(VOICEMAIL, false);
		fm.setFeature(CALL_HISTORY_FILTERING, false);
		fm.setFeature(INBOUND_CALLING, false);
		fm.setFeature(LOCAL_CALL_LOGS, true);
		fm.setFeature(OVA3, true);
        fm.setFeature(PLATFORM_NOTIFCATION, false);
        fm.setFeature(PLATFORM_CALL_ROUTING, false);
        fm.setFeature(PLATFORM_INC_WEB_DEVICE, false);
		fm.setFeature(SHOULD_CHECK_DEVICE_ID, true);

		// Public and static, so it stays null until one of the initialise methods runs, and the
		// last one called wins.
		mProductIdentifier = "OVA3";
	}
	
	/**
	 * Initialise the instance to OVA2 settings. 
	 * 
	 * @param ctx the context to use.
	 * */
	public static void initialiseToOVA2(final Context ctx) {

		final FeatureManager fm = getFeatureManager(ctx);

		fm.initialiseFromDefaults();
		
		fm.setFeature(CONFERENCE, true);
		fm.setFeature(VOICEMAIL, true);
		fm.setFeature(CALL_HISTORY_FILTERING, true);
		fm.setFeature(INBOUND_CALLING, true);
		fm.setFeature(LOCAL_CALL_LOGS, false);
		fm.setFeature(OVA3, false);
        fm.setFeature(PLATFORM_NOTIFCATION, true);
        fm.setFeature(PLATFORM_CALL_ROUTING, true);
        fm.setFeature(PLATFORM_INC_WEB_DEVICE, true);
		fm.setFeature(SHOULD_CHECK_DEVICE_ID, false);

		mProductIdentifier = "OVA2";
	}
	
}
