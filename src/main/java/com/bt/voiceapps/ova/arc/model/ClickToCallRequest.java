package com.bt.voiceapps.ova.arc.model;

/**
 * Body of POST /callback/{username}: the two numbers to connect, without "tel:".
 */
public class ClickToCallRequest {
	private String sourceNumber;
	private String targetNumber;

	public ClickToCallRequest() {
	}

	public void setSourceNumber(String sourceNumber) {
		this.sourceNumber = sourceNumber;
	}

	public void setTargetNumber(String targetNumber) {
		this.targetNumber = targetNumber;
	}
}
