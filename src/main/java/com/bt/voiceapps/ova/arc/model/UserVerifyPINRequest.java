/*
 * Carries a single PIN string, exposed under the property name verifyPIN.
 */
package com.bt.voiceapps.ova.arc.model;

public class UserVerifyPINRequest {
	private String pin;
	
	public UserVerifyPINRequest() {
		
	}
	
	public void setVerifyPIN(String pin) {
		this.pin = pin;
	}
	
	public String getVerifyPIN() {
		return this.pin;
	}
}
