/*
 * Request body carrying just the transcription-enabled flag. The one-argument constructor sets it
 * directly, while the no-argument one leaves it null until the setter is called.
 */
package com.bt.voiceapps.ova.arc.model;

public class TranscriptionConfigRequest {
	
	public TranscriptionConfigRequest(Boolean transcriptionEnabled) {
		this.transcriptionEnabled = transcriptionEnabled;
	}

	public TranscriptionConfigRequest() {
	}

	private Boolean transcriptionEnabled;

	public Boolean getTranscriptionEnabled() {
		return transcriptionEnabled;
	}

	public void setTranscriptionEnabled(Boolean transcriptionEnabled) {
		this.transcriptionEnabled = transcriptionEnabled;
	}

}
