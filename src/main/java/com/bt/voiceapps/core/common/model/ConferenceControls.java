/*
 * Holds one named set of nine conference control values, each with an int lock flag, in public
 * fields that default to empty strings and 0. The string constants give one name for the whole
 * group plus one name per field. A set is filled either through the full constructor or by
 * makeDefaultBridgeControls, which loads the values from string resources and clears every lock
 * flag. hasDuplicateControl then checks that no non-empty value is used twice.
 */
package com.bt.voiceapps.core.common.model;

import android.content.Context;

import com.bt.voiceapps.core.R;

import java.util.HashSet;
import java.util.Set;

public class ConferenceControls {
    public static final String DEFAULT_CONTROL_SET_NAME = "default_controls";

    /**
     * Each name below this one equals the name of a field of this class, and the Locked names
     * match the int lock fields.
     */
    public static String BRIDGE_CONTROL_JSON_KEY = "bridgeControls";
    public static String BRIDGE_CONTROL_AUTOMATIC_VOLUME = "automaticVolume";
    public static String BRIDGE_CONTROL_MUTE_ME = "muteMe";
    public static String BRIDGE_CONTROL_ROLL_CALL = "rollCall";
    public static String BRIDGE_CONTROL_PARTICIPANT_COUNT = "participantCount";
    public static String BRIDGE_CONTROL_MUTE_PARTICIPANT =  "muteParticipants";
    public static String BRIDGE_CONTROL_RECORD_CONFERENCE = "recordConference";
    public static String BRIDGE_CONTROL_LOCK_CONFERENCE = "lockConference";
    public static String BRIDGE_CONTROL_STOP_ANNOUNCEMENT = "stopAnnouncement";
    public static String BRIDGE_CONTROL_END_CONFERENCE = "endConference";
    public static String BRIDGE_CONTROL_AUTOMATIC_VOLUME_LOCKED = "automaticVolumeLocked";
    public static String BRIDGE_CONTROL_MUTE_ME_LOCKED = "muteMeLocked";
    public static String BRIDGE_CONTROL_ROLL_CALL_LOCKED = "rollCallLocked";
    public static String BRIDGE_CONTROL_PARTICIPANT_COUNT_LOCKED = "participantCountLocked";
    public static String BRIDGE_CONTROL_MUTE_PARTICIPANT_LOCKED =  "muteParticipantsLocked";
    public static String BRIDGE_CONTROL_RECORD_CONFERENCE_LOCKED = "recordConferenceLocked";
    public static String BRIDGE_CONTROL_LOCK_CONFERENCE_LOCKED  = "lockConferenceLocked";
    public static String BRIDGE_CONTROL_STOP_ANNOUNCEMENT_LOCKED = "stopAnnouncementLocked";
    public static String BRIDGE_CONTROL_END_CONFERENCE_LOCKED = "endConferenceLocked";

    /**
     * Neither constructor nor makeDefaultBridgeControls sets anything but the default name here;
     * only direct assignment changes it.
     */
    public String controlSetName = DEFAULT_CONTROL_SET_NAME;
    /**
     * An empty string is the unset value, which hasDuplicateControl skips.
     */
    public String automaticVolume = "";
    public String muteMe = "";
    public String rollCall = "";
    public String participantCount = "";
    public String muteParticipants = "";
    public String recordConference = "";
    public String lockConference = "";
    public String stopAnnouncement = "";
    public String endConference = "";

    /**
     * Zero is the value makeDefaultBridgeControls restores for every lock flag.
     */
    public int automaticVolumeLocked = 0;
    public int muteMeLocked = 0;
    public int rollCallLocked = 0;
    public int participantCountLocked = 0;
    public int muteParticipantsLocked = 0;
    public int recordConferenceLocked = 0;
    public int lockConferenceLocked = 0;
    public int stopAnnouncementLocked = 0;
    public int endConferenceLocked = 0;

    public ConferenceControls() {
    }

    /**
     * Leaves controlSetName at its default; the stopAnnouncements arguments fill the singular
     * stopAnnouncement fields, and null values are stored as given.
     */
    public ConferenceControls(
            String automaticVolume,
            String muteMe,
            String rollCall,
            String participantCount,
            String muteParticipants,
            String recordConference,
            String lockConference,
            String stopAnnouncements,
            String endConference,
            int automaticVolumeLocked,
            int muteMeLocked,
            int rollCallLocked,
            int participantCountLocked,
            int muteParticipantsLocked,
            int recordConferenceLocked,
            int lockConferenceLocked,
            int stopAnnouncementsLocked,
            int endConferenceLocked
        ) {
        this.automaticVolume = automaticVolume;
        this.muteMe = muteMe;
        this.rollCall = rollCall;
        this.participantCount = participantCount;
        this.muteParticipants = muteParticipants;
        this.recordConference = recordConference;
        this.lockConference = lockConference;
        this.endConference = endConference;
        this.stopAnnouncement = stopAnnouncements;

        this.automaticVolumeLocked = automaticVolumeLocked;
        this.muteMeLocked = muteMeLocked;
        this.rollCallLocked = rollCallLocked;
        this.participantCountLocked = participantCountLocked;
        this.muteParticipantsLocked = muteParticipantsLocked;
        this.recordConferenceLocked = recordConferenceLocked;
        this.lockConferenceLocked = lockConferenceLocked;
        this.endConferenceLocked = endConferenceLocked;
        this.stopAnnouncementLocked = stopAnnouncementsLocked;
    }

    /**
     * Needs a non-null Context; the values come from the same default resources the BridgeControls
     * Context constructor uses, so both start with the same control values.
     */
    public void makeDefaultBridgeControls(final Context ctx) {
        // Resetting the name as well turns any existing set back into the default set.
        controlSetName = DEFAULT_CONTROL_SET_NAME;
        automaticVolume = ctx.getString(R.string.bridge_controls_default_automatic_volume);
        muteMe = ctx.getString(R.string.bridge_controls_default_mute_me);
        rollCall = ctx.getString(R.string.bridge_controls_default_roll_call);
        participantCount = ctx.getString(R.string.bridge_controls_default_participant_count);
        muteParticipants = ctx.getString(R.string.bridge_controls_default_mute_participants);
        recordConference = ctx.getString(R.string.bridge_controls_default_record_conference);
        lockConference = ctx.getString(R.string.bridge_controls_default_lock_conference);
        endConference = ctx.getString(R.string.bridge_controls_default_end_conference);
        stopAnnouncement = ctx.getString(R.string.bridge_controls_default_stop_announcement);

        automaticVolumeLocked = 0;
        muteMeLocked = 0;
        rollCallLocked = 0;
        participantCountLocked = 0;
        muteParticipantsLocked = 0;
        recordConferenceLocked = 0;
        lockConferenceLocked = 0;
        stopAnnouncementLocked = 0;
        endConferenceLocked = 0;
    }

    /**
     * Empty controls are ignored when looking for duplicates
     * @return true if any non-empty control value appears more than once
     */
    public boolean hasDuplicateControl() {
        // Puts the nine control values in one array; lock flags and controlSetName are not
        // compared.
        String[] controls = {automaticVolume, muteMe, rollCall, participantCount, muteParticipants, recordConference, lockConference, endConference, stopAnnouncement};
        Set<String> mySet = new HashSet<>();
        for (String str: controls) {
            // The check comes before adding, so the second occurrence of a value returns true at
            // once: "1", "2", "", "", "1" returns on the fifth entry.
            if (mySet.contains(str)) {
                return true;
            } else if (!str.equals("")) {
                // Empty strings are never added, so any number of them never match; a null value
                // is never in the set, reaches equals and throws NullPointerException, so all nine
                // values must be non-null.
                mySet.add(str);
            }
        }
        return false;
    }
}
