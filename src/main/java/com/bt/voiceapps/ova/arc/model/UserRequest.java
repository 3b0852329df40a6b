/*
 * Carries the user details sent in a request and builds them from a core User and its
 * ClientMetadata. fromUser serialises the metadata to a JSON string. It turns the transcription
 * feature into a transcription config and stores the voicemail PIN with a route-to-voicemail flag.
 * UserResponse.makeUser maps these flags back onto features the opposite way.
 */
package com.bt.voiceapps.ova.arc.model;

import com.bt.voiceapps.core.common.model.User;

public class UserRequest {
	private String firstname;
	private String lastname;
	private String email;
	private VoicemailConfig voicemailConfig;
	/**
	 * Accessors for this field use the name TranscriptionConfigRequest, not the field name.
	 */
	private TranscriptionConfigRequest transcriptionConfig;
	private String clientMetadata;

	public UserRequest () {
		super();
	}
	
	public String getFirstname() {
		return firstname;
	}
	
	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}
	
	public String getLastname() {
		return lastname;
	}
	
	public void setLastname(String lastname) {
		this.lastname = lastname;
	}
	
	public String getEmail() {
		return email;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}
	
	public VoicemailConfig getVoicemailConfig() {
		return voicemailConfig;
	}
	
	public void setVoicemailConfig(VoicemailConfig voicemailConfig) {
		this.voicemailConfig = voicemailConfig;
	}
	
	public TranscriptionConfigRequest getTranscriptionConfigRequest() {
		return transcriptionConfig;
	}
	
	public void setTranscriptionConfigRequest(TranscriptionConfigRequest transcriptionConfigRequest) {
		this.transcriptionConfig = transcriptionConfigRequest;
	}

	public String getClientMetadata() {
		return clientMetadata;
	}

	public void setClientMetadata(String clientMetadata) {
		this.clientMetadata = clientMetadata;
	}
	
	/**
	 * Both arguments are dereferenced, so neither may be null.
	 */
	static public UserRequest fromUser(User u, ClientMetadata c) {
		UserRequest request = new UserRequest();
		
		request.setClientMetadata(c.toJson());
		// The flag is true only when the user has TRANSCRIPTIONS_ENABLED.
		request.setTranscriptionConfigRequest(new TranscriptionConfigRequest(u.hasFeature(User.Feature.TRANSCRIPTIONS_ENABLED)));
		// We only want to route directly to voicemail if we aren't performing find me follow me.
		request.setVoicemailConfig(new VoicemailConfig(u.getVoicemailPin(), !u.hasFeature(User.Feature.FIND_ME_FOLLOW_ME)));
		return request;
	}
}
