/*
 * Response type with no fields and only a no-argument constructor.
 */
package com.bt.voiceapps.ova.arc.model;

public class UserVerifyResponse {
	
	public UserVerifyResponse() {
		
	}
}
