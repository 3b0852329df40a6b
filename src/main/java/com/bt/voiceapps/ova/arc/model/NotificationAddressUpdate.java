/*
 * Three nullable alert flags, used as the PUT body when changing a notification address. They are
 * protected so NotificationAddress can read and set them directly in its conversions.
 */
package com.bt.voiceapps.ova.arc.model;

public class NotificationAddressUpdate {
	protected Boolean sendOnVoicemail;
	protected Boolean sendOnTranscription;
	protected Boolean includeAudio;
	
	public void setIncludeAudio(Boolean includeAudio) {
		this.includeAudio = includeAudio;
	}
	public void setSendOnTranscription(Boolean sendOnTranscription) {
		this.sendOnTranscription = sendOnTranscription;
	}
	public void setSendOnVoicemail(Boolean sendOnVoicemail) {
		this.sendOnVoicemail = sendOnVoicemail;
	}
	public Boolean getIncludeAudio() {
		return includeAudio;
	}
	public Boolean getSendOnTranscription() {
		return sendOnTranscription;
	}
	public Boolean getSendOnVoicemail() {
		return sendOnVoicemail;
	}
}
