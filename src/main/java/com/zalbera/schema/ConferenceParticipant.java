/*
 * Holds one conference participant as a plain JSON object rather than an addressable resource. It
 * exposes the host flag, target URIs, call URI and status through getters and chained setters that
 * record changes with putChange. Status is stored as a lower-case string and converted through
 * statusMap in both directions.
 */
package com.zalbera.schema;

import com.zalbera.util.BiDirectionalMap;

import java.util.List;

import org.json.simple.JSONObject;

public class ConferenceParticipant extends ObjectBase {
	
	public static final BiDirectionalMap<String, Status> statusMap = new BiDirectionalMap<String, Status>();
	
	static {
		
		statusMap.put("answered", Status.ANSWERED);
		statusMap.put("failed", Status.FAILED);
		statusMap.put("hungup", Status.HUNGUP);
		statusMap.put("pending", Status.PENDING);
		
	}

	public enum Status {
		
		ANSWERED, FAILED, HUNGUP, PENDING
		
	}
	
	public ConferenceParticipant(JSONObject obj) {
		
		super(obj);
		
	}
	
	/**
	 * Starts from an empty JSON object, for building a new participant to pass to
	 * Conference.setParticipants.
	 */
	public ConferenceParticipant() {
		
		super(new JSONObject());
		
	}

	public Boolean getHost() {
		
		return getBooleanValue("host");
		
	}
	
	public ConferenceParticipant setHost(Boolean host) {
		
		putChange("host", host);
		
		return this;
		
	}

	@SuppressWarnings("unchecked")
	public List<String> getTargetURI() {
		
		return getStringArray("targetURI");
		
	}
	
	public ConferenceParticipant setTargetURI(List<String> targetURI) {
		
		putChange("targetURI", targetURI);
		
		return this;
		
	}

	public String getCallURI() {
		
		return getStringValue("callURI");
		
	}
	
	public ConferenceParticipant setCallURI(String callURI) {
		
		putChange("callURI", callURI);
		
		return this;
		
	}

	/**
	 * A missing status gives null; otherwise the string is looked up, so "answered" gives
	 * ANSWERED.
	 */
	public Status getStatus() {
		
		Status out = null;
		
		String s = getStringValue("status");
		
		if (s != null) {
			
			out = statusMap.get(s);
			
		}
		
		return out;
		
	}
	
	/**
	 * Stores the wire string found by reverse lookup; for example, Status.HUNGUP becomes "hungup".
	 */
	public ConferenceParticipant setStatus(Status status) {
		
		putChange("status", statusMap.getKey(status));
		
		return this;
		
	}

}
