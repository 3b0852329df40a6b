/*
 * Maps each ARC bridge-control name to a shared BridgeControls.ControlType and back. The first
 * nine constants pair with plain control types. The Locked ones pair with the matching _EDITABLE
 * types, so each control has one entry for its value and one for its editability.
 */
package com.bt.voiceapps.ova.arc.model;

import com.bt.voiceapps.core.common.model.BridgeControls;

public enum BridgeControlName {
	automaticVolume (BridgeControls.ControlType.AUTOMATIC_VOLUME),
	muteMe (BridgeControls.ControlType.MUTE_ME),
	rollCall (BridgeControls.ControlType.ROLL_CALL),
	participantCount (BridgeControls.ControlType.PARTICIPANT_COUNT),
	muteParticipants (BridgeControls.ControlType.MUTE_PARTICIPANTS),
	recordConference (BridgeControls.ControlType.RECORD_CONFERENCE),
	lockConference (BridgeControls.ControlType.LOCK_CONFERENCE),
	stopAnnouncement (BridgeControls.ControlType.STOP_ANNOUNCEMENT),
	endConference (BridgeControls.ControlType.END_CONFERENCE),
	
	automaticVolumeLocked (BridgeControls.ControlType.AUTOMATIC_VOLUME_EDITABLE),
	muteMeLocked (BridgeControls.ControlType.MUTE_ME_EDITABLE),
	rollCallLocked (BridgeControls.ControlType.ROLL_CALL_EDITABLE),
	participantCountLocked (BridgeControls.ControlType.PARTICIPANT_COUNT_EDITABLE),
	muteParticipantsLocked (BridgeControls.ControlType.MUTE_PARTICIPANTS_EDITABLE),
	recordConferenceLocked (BridgeControls.ControlType.RECORD_CONFERENCE_EDITABLE),
	lockConferenceLocked (BridgeControls.ControlType.LOCK_CONFERENCE_EDITABLE),
	stopAnnouncementLocked (BridgeControls.ControlType.STOP_ANNOUNCEMENT_EDITABLE),
	endConferenceLocked (BridgeControls.ControlType.END_CONFERENCE_EDITABLE);
	
	private BridgeControls.ControlType type;

	BridgeControlName(BridgeControls.ControlType type) {
		this.type = type;
	}
	
	public BridgeControls.ControlType getCommonControlKey() {
		return type;
	}
	
	/**
	 * Reverse lookup by a linear scan over values(). It returns the first constant whose type is
	 * identical to t, or null when none matches. For example, RECORD_CONFERENCE_EDITABLE yields
	 * recordConferenceLocked.
	 */
	public static BridgeControlName getARCControlKey(BridgeControls.ControlType t) {
		for (BridgeControlName c:BridgeControlName.values()) {
			if (c.getCommonControlKey() == t) {
				return c;
			}
		}
		return null;
	}
}
