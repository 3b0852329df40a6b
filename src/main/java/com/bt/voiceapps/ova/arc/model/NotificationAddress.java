/*
 * A user's notification address: it adds the address and its type to the inherited flag fields,
 * and it converts to and from the app's Alert.
 */
package com.bt.voiceapps.ova.arc.model;

import com.bt.voiceapps.core.common.model.Alert;

public class NotificationAddress extends NotificationAddressUpdate {
	private String address;
	private Type type;
	
	public void setAddress(String address) {
		this.address = address;
	}
	public void setType(Type type) {
		this.type = type;
	}
	
	public String getAddress() {
		return address;
	}
	public Type getType() {
		return type;
	}



	public enum Type {
		EMAIL
	}

	

	
	/**
	 * Each flag that is true adds its Alert feature; a null or false flag adds nothing.
	 */
	public Alert makeAlert() {
		Alert a = new Alert();
		a.setAddress(address);
		
		if ((sendOnTranscription != null) && sendOnTranscription) {
			a.addFeature(Alert.Feature.ALERT_ON_TRANSCRIPTION_READY);
		}
		if ((sendOnVoicemail != null) && sendOnVoicemail) {
			a.addFeature(Alert.Feature.ALERT_ON_NEW_VOICEMAIL);
		}
		if ((includeAudio != null) && includeAudio) {
			a.addFeature(Alert.Feature.ATTACH_AUDIO_WITH_ALERT);
		}
		return a;
	}

	/**
	 * Type is set to EMAIL, the only constant, and every flag comes out as a definite true or
	 * false from the alert's features.
	 */
	public static NotificationAddress fromAlert(Alert a) {
		NotificationAddress nA = new NotificationAddress();
		nA.setAddress(a.getAddress());
		nA.setType(Type.EMAIL);
		nA.includeAudio = a.hasFeature(Alert.Feature.ATTACH_AUDIO_WITH_ALERT);
		nA.sendOnVoicemail = a.hasFeature(Alert.Feature.ALERT_ON_NEW_VOICEMAIL);
		nA.sendOnTranscription = a.hasFeature(Alert.Feature.ALERT_ON_TRANSCRIPTION_READY);		
		return nA;
	}
}
