/*
 * Holds a bridge's control settings as two maps keyed by control type: a string value per type and
 * a boolean state per type. The Context constructor fills the nine control values from string
 * resources, sets every _EDITABLE entry to "true" and gives all eighteen types a false state; the
 * no-arg constructor leaves both maps empty. setKey keeps the state map covering every keyed type,
 * and hasEmpty and hasDuplicate check the values once they are set.
 */
package com.bt.voiceapps.core.common.model;

import android.content.Context;

import com.bt.voiceapps.core.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * POJO to represent the Bridge Controls Settings for specific bridge
 */
public class BridgeControls {
    public static enum ControlType {
        AUTOMATIC_VOLUME,
        MUTE_ME,
        ROLL_CALL,
        PARTICIPANT_COUNT,
        MUTE_PARTICIPANTS,
        RECORD_CONFERENCE,
        LOCK_CONFERENCE,
        STOP_ANNOUNCEMENT,
        END_CONFERENCE,
        AUTOMATIC_VOLUME_EDITABLE,
        MUTE_ME_EDITABLE,
        ROLL_CALL_EDITABLE,
        PARTICIPANT_COUNT_EDITABLE,
        MUTE_PARTICIPANTS_EDITABLE,
        RECORD_CONFERENCE_EDITABLE,
        LOCK_CONFERENCE_EDITABLE,
        STOP_ANNOUNCEMENT_EDITABLE,
        END_CONFERENCE_EDITABLE,

    }

    /**
     * Holds the control values; the _EDITABLE types share this map and start as the string "true".
     */
    private Map<ControlType, String> key = new HashMap<>();
    private Map<ControlType, Boolean> state = new HashMap<>();

    public BridgeControls() {
    }

    public BridgeControls(Context context) {
        key.put(ControlType.AUTOMATIC_VOLUME, context.getString(R.string.bridge_controls_default_automatic_volume));
        key.put(ControlType.MUTE_ME, context.getString(R.string.bridge_controls_default_mute_me));
        key.put(ControlType.ROLL_CALL, context.getString(R.string.bridge_controls_default_roll_call));
        key.put(ControlType.PARTICIPANT_COUNT, context.getString(R.string.bridge_controls_default_participant_count));
        key.put(ControlType.MUTE_PARTICIPANTS, context.getString(R.string.bridge_controls_default_mute_participants));
        key.put(ControlType.RECORD_CONFERENCE, context.getString(R.string.bridge_controls_default_record_conference));
        key.put(ControlType.LOCK_CONFERENCE, context.getString(R.string.bridge_controls_default_lock_conference));
        key.put(ControlType.STOP_ANNOUNCEMENT, context.getString(R.string.bridge_controls_default_stop_announcement));
        key.put(ControlType.END_CONFERENCE, context.getString(R.string.bridge_controls_default_end_conference));
        key.put(ControlType.AUTOMATIC_VOLUME_EDITABLE,"true");
        key.put(ControlType.MUTE_ME_EDITABLE,"true");
        key.put(ControlType.ROLL_CALL_EDITABLE,"true");
        key.put(ControlType.PARTICIPANT_COUNT_EDITABLE,"true");
        key.put(ControlType.MUTE_PARTICIPANTS_EDITABLE,"true");
        key.put(ControlType.RECORD_CONFERENCE_EDITABLE,"true");
        key.put(ControlType.LOCK_CONFERENCE_EDITABLE,"true");
        key.put(ControlType.STOP_ANNOUNCEMENT_EDITABLE,"true");
        key.put(ControlType.END_CONFERENCE_EDITABLE,"true");
        // Runs after every put, so each of the 18 keyed types gets a false state.
        for (ControlType controlType: key.keySet()) {
            state.put(controlType, false);
        }
    }

    public String getKey(ControlType controlType) {
        return key.get(controlType);
    }

    public void setKey(ControlType controlType, String keyValue) {
        key.put(controlType, keyValue);
        // An existing state is kept, so re-keying a type does not reset it; only a newly keyed
        // type starts false.
        if (!state.containsKey(controlType)) {
            state.put(controlType, false);
        }
    }

    /**
     * Returns the map's own entry set, so removals through it change this object.
     */
    public Set<Map.Entry<ControlType, String>> getKeySet() {
        return key.entrySet();
    }

    /**
     * A type with no state entry, as after the no-arg constructor, gives null, and unboxing it
     * throws NullPointerException.
     */
    public boolean getState(ControlType controlType) {
        return state.get(controlType);
    }

    public void setState(ControlType controlType, boolean s) {
        state.put(controlType, s);
    }

    /**
     * Checks every value, the _EDITABLE entries included.
     */
    public boolean hasEmpty() {
        return key.containsValue("");
    }

    /**
     * Only the control values are compared; the _EDITABLE entries are skipped.
     */
    public boolean hasDuplicate() {
        Set<String> controlSet = new HashSet<>();
        int controlCount = 0;
        for (Map.Entry<ControlType, String> entry : key.entrySet()) {
            if (!entry.getKey().name().endsWith("_EDITABLE")) {
                controlSet.add(entry.getValue());
                controlCount++;
            }
        }

        // Repeated values collapse in the set, so it ends smaller than the count: values "1", "2",
        // "1" give size 2 against count 3, so the result is true. Two empty or two null control
        // values also count as duplicates.
        return controlSet.size() < controlCount;
    }
}
