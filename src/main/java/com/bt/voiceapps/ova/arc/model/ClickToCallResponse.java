package com.bt.voiceapps.ova.arc.model;

/**
 * Reply to a click-to-call request. A tracker id means the callback was placed.
 */
public class ClickToCallResponse {
	private String trackerId;

	public String getTrackerId() {
		return trackerId;
	}
}
