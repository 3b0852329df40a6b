/*
 * Read-only pair of a transcription status and its text; the class exposes only getters.
 */
package com.bt.voiceapps.ova.arc.model;

public class Transcription {
	private TranscriptionStatus status;
	private String text;
	
	
	public TranscriptionStatus getStatus() {
		return status;
	}


	public String getText() {
		return text;
	}


	public enum TranscriptionStatus {
		PENDING,
		REQUEST_FAILED,
		NOT_TRANSCRIBED,
		INAUDIBLE,
		TRANSCRIBED,
		NOT_APPLICABLE;
	}
}
