/*
 * Mutable holder for three transcription settings: an enabled flag, a service name and a language.
 * They are stored as given, with no checks. The flag is a Boolean rather than a boolean, so an
 * unset value stays null and can be told apart from false.
 */
package com.bt.voiceapps.ova.arc.model;

public class TranscriptionConfig {
	private Boolean transcriptionEnabled;
	private String transcriptionService;
	private String language;
	
	public Boolean getTranscriptionEnabled() {
		return transcriptionEnabled;
	}
	public void setTranscriptionEnabled(Boolean transcriptionEnabled) {
		this.transcriptionEnabled = transcriptionEnabled;
	}
	public String getTranscriptionService() {
		return transcriptionService;
	}
	public void setTranscriptionService(String transcriptionService) {
		this.transcriptionService = transcriptionService;
	}
	public String getLanguage() {
		return language;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
}
