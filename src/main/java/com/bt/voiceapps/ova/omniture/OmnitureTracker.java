/*
 * Wraps an OmnitureTag in an explicit intent and starts OmnitureTrackService, so the tag is
 * reported off the caller's thread.
 */
package com.bt.voiceapps.ova.omniture;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/*
 * Sends Omniture tags to OmnitureTrackService
 */
public class OmnitureTracker {
    /**
     * With a null context the tag is only logged as a warning and then dropped. The tag travels as
     * a Serializable extra.
     */
    public static void track(OmnitureTag tag, Context context) {
        // Without a context the service cannot be started
        if (context == null) {
            Log.w("BTVoiceApps", "OmnitureTracker:: Unable to TAG " + tag.toString());
        } else {
            Intent tagIntent = new Intent(context, OmnitureTrackService.class);
            tagIntent.setAction(OmnitureTrackService.ACTION_OMNITURE_TAG);
            tagIntent.putExtra(OmnitureTrackService.EXTRA_OMNITURE_TAG, tag);
            context.startService(tagIntent);
        }
    }
}
