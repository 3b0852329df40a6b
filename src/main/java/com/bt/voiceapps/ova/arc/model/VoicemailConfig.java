/*
 * Holds a voicemail PIN and a flag saying whether calls go straight to voicemail. UserRequest and
 * UserResponse both use it. The no-argument constructor leaves both fields null.
 */
package com.bt.voiceapps.ova.arc.model;

public class VoicemailConfig {

	private String pin;
	/**
	 * UserResponse.makeUser treats null here the same as true and removes FIND_ME_FOLLOW_ME.
	 */
	private Boolean routeDirectlyToVoicemail;
	
	public VoicemailConfig (String vmPin, Boolean routeDirectlyToVoicemail) {
		super();
		this.pin = vmPin;
		this.routeDirectlyToVoicemail = routeDirectlyToVoicemail;
	}
	
	public Boolean getRouteDirectlyToVoicemail() {
		return routeDirectlyToVoicemail;
	}

	public void setRouteDirectlyToVoicemail(Boolean routeDirectlyToVoicemail) {
		this.routeDirectlyToVoicemail = routeDirectlyToVoicemail;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public VoicemailConfig() {
		
	}
}
