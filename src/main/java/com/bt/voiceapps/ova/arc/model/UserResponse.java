/*
 * Holds a user record as returned and converts it into core model objects. makeUser maps the
 * voicemail routing flag and the transcription flag onto User features. It also picks OVA3 or OVA2
 * from the service and derives a locale from homeCountry. makeClientMetadata and
 * makeProvisionMetadata parse the stored JSON strings and fall back to empty objects when parsing
 * yields null.
 */
package com.bt.voiceapps.ova.arc.model;

import com.bt.voiceapps.core.common.model.User;

public class UserResponse {
	/**
	 * In makeUser, any value other than ova3, including null, gives the OVA2 feature.
	 */
	public enum Service {
		ova2,
		ova3
	}
	
	private String name;
	private String networkNumber;
	private String presentationNumber;
	private PresentationRestriction presentationRestriction;
	private String provisionMetadata;
	private String clientMetadata;
	private TranscriptionConfig transcriptionConfig;
	private VoicemailConfig voicemailConfig;
	private Service service;
	
	private String firstname;
	private String lastname;
	private String email;
	public String getClientMetadata() {
		return clientMetadata;
	}

	public void setClientMetadata(String clientMetadata) {
		this.clientMetadata = clientMetadata;
	}

	/**
	 * makeUser calls equals on homeCountry, so it must be non-null by then.
	 */
	private String homeCountry;
	private String timezone;
	private String language;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNetworkNumber() {
		return networkNumber;
	}

	public void setNetworkNumber(String networkNumber) {
		this.networkNumber = networkNumber;
	}

	public String getPresentationNumber() {
		return presentationNumber;
	}

	public void setPresentationNumber(String presentationNumber) {
		this.presentationNumber = presentationNumber;
	}

	public PresentationRestriction getPresentationRestriction() {
		return presentationRestriction;
	}

	public void setPresentationRestriction(
			PresentationRestriction presentationRestriction) {
		this.presentationRestriction = presentationRestriction;
	}

	public String getProvisionMetadata() {
		return provisionMetadata;
	}

	public void setProvisionMetadata(String provisionMetadata) {
		this.provisionMetadata = provisionMetadata;
	}

	public TranscriptionConfig getTranscriptionConfig() {
		return transcriptionConfig;
	}

	public void setTranscriptionConfig(TranscriptionConfig transcriptionConfig) {
		this.transcriptionConfig = transcriptionConfig;
	}

	public VoicemailConfig getVoicemailConfig() {
		return voicemailConfig;
	}

	public void setVoicemailConfig(VoicemailConfig voicemailConfig) {
		this.voicemailConfig = voicemailConfig;
	}

	public Service getService() {
		return service;
	}

	public void setService(Service service) {
		this.service = service;
	}

	public void setTimeZone(String timeZone) {
		this.timezone = timeZone;
	}

	/**
	 * voicemailConfig, transcriptionConfig and homeCountry are all dereferenced here and must be
	 * set first.
	 */
	public User makeUser(String username) {
		User u = new User();
		u.setUsername(username);
		u.setPresentationNumber(presentationNumber);
		// This reverses UserRequest.fromUser. A route flag of false means calls are not sent
		// straight to voicemail, so FIND_ME_FOLLOW_ME is added. A flag of true or null removes it.
		if (voicemailConfig.getRouteDirectlyToVoicemail() != null && voicemailConfig.getRouteDirectlyToVoicemail() == Boolean.FALSE)
			u.addFeature(User.Feature.FIND_ME_FOLLOW_ME);
		else
			u.removeFeature(User.Feature.FIND_ME_FOLLOW_ME);
		// The feature is only ever added here, never removed. A null or false flag leaves it as
		// the new User already has it.
		if (transcriptionConfig.getTranscriptionEnabled() != null && transcriptionConfig.getTranscriptionEnabled() == Boolean.TRUE)
			u.addFeature(User.Feature.TRANSCRIPTIONS_ENABLED);
		u.setVoicemailPin(voicemailConfig.getPin());
		// A null service falls to the else branch and gets OVA2.
		if (service == Service.ova3)
			u.addFeature(User.Feature.OVA3);
		else
			u.addFeature(User.Feature.OVA2);
		u.setFirstname(firstname);
		u.setLastname(lastname);
		u.setEmail(email);
		// Both "uk" and "gb" become "en_uk". Any other code, such as "fr", is used as the locale
		// unchanged.
		if (homeCountry.equals("uk"))
			u.setLocale("en_uk");
		else if (homeCountry.equals("gb"))
			u.setLocale("en_uk");
		else
			u.setLocale(homeCountry);
		
		return u;
	}	
	
	/**
	 * The result is never null: a null parse result is replaced by an empty ClientMetadata.
	 */
	public ClientMetadata makeClientMetadata() {
		ClientMetadata cM = ClientMetadata.fromJson(clientMetadata);
		if (cM == null)
			cM = new ClientMetadata();
		
		return cM;
	}
	
	/**
	 * As with client metadata, a null parse result becomes an empty ProvisionMetadata, so callers
	 * need no null check.
	 */
	public ProvisionMetadata makeProvisionMetadata() {
		ProvisionMetadata pM = ProvisionMetadata.fromJson(provisionMetadata);
		if (pM == null)
			pM = new ProvisionMetadata();
		
		return pM;
	}
}
