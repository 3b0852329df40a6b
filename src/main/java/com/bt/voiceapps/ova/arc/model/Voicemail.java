/*
 * Holds a voicemail entry as received and converts it into a core Message through makeMessage. A
 * read status of false marks the message NEW. The transcription status sets the message's
 * transcription state, and the text is copied into the body only when transcribed. A missing
 * transcription yields INAUDIBLE.
 */
package com.bt.voiceapps.ova.arc.model;

import com.bt.voiceapps.core.common.model.Message;

public class Voicemail {
	private String caller;
	private Long id;
	private Long mediaId;
	private Long messageLength;
	private Boolean readStatus;
	private Long timestamp;
	private Transcription transcription;
	
	public Voicemail() {
	}
	
	public String getCaller() {
		return caller;
	}
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getMediaId() {
		return mediaId;
	}
	public Long getMessageLength() {
		return messageLength;
	}
	public Boolean getReadStatus() {
		return this.readStatus;
	}
	
	public Long getTimestamp() {
		return this.timestamp;
	}
	
	public Transcription getTranscription() {
		return this.transcription;
	}
	
	public Message makeMessage() {
		Message m = new Message();
		
		// A null or true read status leaves the Message status at whatever its default is.
		if (readStatus != null && readStatus == false)
			m.setStatus(Message.Status.NEW);
		
		if (transcription != null) {
			// The switch throws NullPointerException if the status is null. Any status other than
			// PENDING or TRANSCRIBED ends up INAUDIBLE.
			switch(transcription.getStatus()) {
			case PENDING:
				m.setTranscriptionState(Message.TranscriptionState.PENDING);
				break;
			case TRANSCRIBED:
				m.setBody(transcription.getText());
				m.setTranscriptionState(Message.TranscriptionState.TRANSCRIBED);
				break;
			default:
				m.setTranscriptionState(Message.TranscriptionState.INAUDIBLE);
				break;
			}
		} else {
			m.setTranscriptionState(Message.TranscriptionState.INAUDIBLE);
		}
		
		// mediaId, messageLength and id must all be non-null here. messageLength is in
		// milliseconds and is truncated to an int duration.
		m.setMediaId(mediaId.toString());
		m.setDuration(messageLength.intValue());
		m.setSourceURI(caller);
		m.setPlatformId(Long.toString(id));
		m.setTimestamp(timestamp);
		
		return m;
	}

	/**
	 * The parameter is a primitive, so this setter can never store null, though the field starts
	 * null.
	 */
	public void setReadStatus(boolean readStatus) {
		this.readStatus = readStatus;
	}
}
