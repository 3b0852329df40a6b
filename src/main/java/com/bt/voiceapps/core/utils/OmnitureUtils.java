package com.bt.voiceapps.core.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;

/**
 * This class is responsible to send messages to tracking services.
 */
public class OmnitureUtils {
    
    public static final String ACTION_TAG = "com.bt.voiceapps.core.OMNITURE_TAG";
    public static final String ACTION_ERROR = "com.bt.voiceapps.core.OMNITURE_TAG_ERROR";
    public static final String EXTRA_TAG = "com.bt.voiceapps.core.EXTRA_TAG";
    public static final String EXTRA_ERROR = "com.bt.voiceapps.core.EXTRA_ERROR";
    public static final String EXTRA_SUCCESS = "com.bt.voiceapps.core.EXTRA_SUCCESS";
    public static final String EXTRA_ACTION = "com.bt.voiceapps.core.EXTRA_ACTION";
    public static final String EXTRA_SECTION = "com.bt.voiceapps.core.EXTRA_SECTION";
    
    /**
     * Neither track nor trackError reads this flag, so any gating on it is up to the caller.
     */
    public static boolean enableOmniture = false;
    
    public static boolean isOmnitureEnabled() {
        return OmnitureUtils.enableOmniture;
    }
    
    public static void setOmnitureEnabled(boolean enabled) {
        OmnitureUtils.enableOmniture = enabled;
    }

    /**
     * Method to track omniture tags
     * 
     * @param pageTag
     *            - Tag constant to track, as defined by OmnitureTags.Tags
     * @param success
     *            - Boolean to indicate whether the whether the action tagged by pageTag was successful or not.
     * @param data
     *            - Any further implicit data that you wish to pass as part of the tracking, where not already defined by a constant.
     */
    public static void track(Context context, OmnitureTags.Tags pageTag, boolean success, Bundle data) {
        // don't track if the tag isn't set
        if (pageTag != null) {
            // setPackage limits delivery to receivers in this app's own package.
            Intent trackingIntent = new Intent(ACTION_TAG).setPackage(context.getPackageName());
            trackingIntent.putExtra(EXTRA_TAG, pageTag.toString());
            trackingIntent.putExtra(EXTRA_SECTION, pageTag.getSection());
            trackingIntent.putExtra(EXTRA_SUCCESS, success);
            trackingIntent.putExtra(EXTRA_ACTION, pageTag.isAction());
            if (data != null) {
                // Caller extras are added last, so a data key equal to one of the EXTRA_ names
                // overwrites the value set above.
                trackingIntent.putExtras(data);
            }

            // send the tracker intent
            context.sendBroadcast(trackingIntent);
        }
    }

    /**
     * Method overloaded to use when no extra data is required.
     */
    public static void track(Context context, OmnitureTags.Tags pageTag, boolean success) {
        // Passing null skips the extras merge.
        track(context, pageTag, success, null);
    }

    /**
     * Method which should be used to log all the error codes that occur. The tag and the error tag should be set in the calling classes according to the recommendations.
     * 
     * @param pageTag
     *            - The Tag to log as it was before the error occurred
     * @param errorTag
     *            - the Error tag to track.
     */
    public static void trackError(Context context, OmnitureTags.Tags pageTag, OmnitureTags.Errors errorTag) {

        // The broadcast goes out only when both tags are non-null. Otherwise the problem is only
        // logged and nothing is sent.
        Intent trackerIntent = new Intent(ACTION_ERROR).setPackage(context.getPackageName());

        // check pageTag is set as mandatory
        if (pageTag != null) {
            trackerIntent.putExtra(EXTRA_TAG, pageTag.toString());

            // ensure that the error tag is not null
            if (errorTag != null) {
                trackerIntent.putExtra(EXTRA_ERROR, errorTag.getValue());
                trackerIntent.putExtra(EXTRA_SECTION, pageTag.getSection());
                context.sendBroadcast(trackerIntent);
            } else {
                Log.e("BTVoiceApps", "ErrorTag should not be null.  PageTag = " + pageTag);
            }

        } else {
            Log.e("BTVoiceApps", "PageTag should not be null.  ErrorTag = " + errorTag);
        }
    }
    
	/**
	 * The map is created lazily, is unsynchronized, and lives only as long as the process.
	 */
	private static HashMap<String, String> staticState;
    
	public static void storeState(String variable, String value){
		if (staticState == null){
			staticState = new HashMap<String, String>();
		}
		
		staticState.put(variable, value);
	}
	
	public static String getState(String variable){
		// Returns null before the first storeState call, and for unknown keys.
		return (staticState != null) ? staticState.get(variable) : null;
	}
    
}
