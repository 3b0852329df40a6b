/*
 * Turns each analytics broadcast into an OmnitureTag and passes it, with the receiving context,
 * straight to OmnitureTracker.track. The tag reads all the intent's extras once, in its
 * constructor, so the tracker gets a fixed copy rather than the intent itself.
 */
package com.bt.voiceapps.ova.omniture;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bt.voiceapps.core.utils.OmnitureUtils;

import java.util.HashMap;
import java.util.Map;

/*
 * Takes the tags the screens broadcast through OmnitureUtils.track/trackError and hands them to OmnitureTracker.
 */
public class OmnitureTagReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        OmnitureTracker.track(new BroadcastTag(intent), context);
    }

    /**
     * One broadcast's tag name, action flag and contextual map. A missing action extra reads as
     * false, so such a tag is sent as a state.
     */
    static class BroadcastTag implements OmnitureTag {
        private String state;
        private boolean action;
        private HashMap<String, Object> map = new HashMap<String, Object>();

        BroadcastTag(Intent intent) {
            state = intent.getStringExtra(OmnitureUtils.EXTRA_TAG);
            action = intent.getBooleanExtra(OmnitureUtils.EXTRA_ACTION, false);
            // Section is always put, as null when the extra is absent. Success and the error entry
            // are added only when their extras exist, so the map holds one to three entries.
            map.put("Section", intent.getStringExtra(OmnitureUtils.EXTRA_SECTION));
            if (intent.hasExtra(OmnitureUtils.EXTRA_SUCCESS)) {
                map.put("Success", intent.getBooleanExtra(OmnitureUtils.EXTRA_SUCCESS, false));
            }
            if (intent.hasExtra(OmnitureUtils.EXTRA_ERROR)) {
                map.put(OmnitureContextualVariable.ERROR.getType(), intent.getStringExtra(OmnitureUtils.EXTRA_ERROR));
            }
        }

        public boolean isAction() {
            return action;
        }

        public String getState() {
            return state;
        }

        public Map<String, Object> getMap() {
            return map;
        }
    }
}
