/*
 * Takes queued intents that each carry a serialized OmnitureTag and reports every tag to Adobe
 * Mobile Analytics on the IntentService worker thread, one at a time. Tags whose isAction is true
 * go to trackAction. All other tags are page states: their contextual map is logged entry by entry
 * and then sent with trackState. OmnitureTracker builds the intents that this service reads.
 */
package com.bt.voiceapps.ova.omniture;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.adobe.mobile.Analytics;

import java.util.Iterator;
import java.util.Map;

/*
 * This IntentService processes all Omniture tags. Being an IntentService, the requests
 * are queued and handled one after another on its worker thread.
 */
public class OmnitureTrackService extends IntentService {
    public static final String ACTION_OMNITURE_TAG = "com.bt.voiceapps.ova.action.OMNITURE_TAG";
    public static final String EXTRA_OMNITURE_TAG = "EXTRA_OMNITURE_TAG";

    public OmnitureTrackService() {
        super(OmnitureTrackService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The extra must hold a Serializable OmnitureTag under EXTRA_OMNITURE_TAG, because the
        // cast and the isAction call both need it.
        OmnitureTag tag = (OmnitureTag) intent.getSerializableExtra(OmnitureTrackService.EXTRA_OMNITURE_TAG);
        if (tag.isAction()) {
            // Tag ACTION
            Log.d("BTVoiceApps", "Omniture tag sent: Track Action: " + tag.getState());
            Analytics.trackAction(tag.getState(), tag.getMap());
        } else {
            // Tag STATE = Page
            Log.d("BTVoiceApps", "Omniture tag sent: Track State: " + tag.getState());

            // For the Tags enum, getMap builds a new map on each call, so the map logged here and
            // the one later passed to trackState hold the same entries.
            Map<String, Object> vars = tag.getMap();
            Iterator it = vars.entrySet().iterator();
            Log.d("BTVoiceApps", "Omniture tag contextual variables: ");
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                Log.d("BTVoiceApps", pairs.getKey() + ":" + pairs.getValue());
            }
            Analytics.trackState(tag.getState(), tag.getMap());
        }
    }
}
