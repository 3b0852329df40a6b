/*
 * Provisioning details, a customer name and a support email, written to and parsed from JSON with
 * a new Gson instance on each call.
 */
package com.bt.voiceapps.ova.arc.model;

import com.google.gson.Gson;

public class ProvisionMetadata {
	
	private String customer;
	private String supportEmail;
	
	public String getSupportEmail() {
		return supportEmail;
	}
	
	public void setSupportEmail(String supportEmail) {
		this.supportEmail = supportEmail;
	}
	
	public String getCustomer() {
		return customer;
	}
	

	public void setCustomer(String customer) {
		this.customer = customer;
	}
	
	/**
	 * Fields absent from the JSON stay null.
	 */
	public static ProvisionMetadata fromJson(String fromJson) {
		Gson gson = new Gson();
		ProvisionMetadata c = gson.fromJson(fromJson, ProvisionMetadata.class);
		return  c;
	}
	
	public String toJson() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
