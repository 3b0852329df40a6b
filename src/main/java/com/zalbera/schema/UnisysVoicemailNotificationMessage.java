/*
 * Wraps one voicemail message inside a notification. Status and type are kept in the JSON as
 * strings and exposed as enums, each translated through a static two-way map filled once at class
 * load. The other fields are plain getters, plus setters that record changes via putChange and
 * return this.
 */
package com.zalbera.schema;

import com.zalbera.util.BiDirectionalMap;

import java.util.Date;

import org.json.simple.JSONObject;

public class UnisysVoicemailNotificationMessage extends ObjectBase {

	public static enum MessageStatus { DELETED, NEW, NEW_URGENT, SAVED };
	/**
	 * Pairs each status with its wire string; the getter uses it from string to enum and the
	 * setter from enum to string.
	 */
	public static final BiDirectionalMap<String, MessageStatus> messageStatusMap = new BiDirectionalMap <String, MessageStatus>();
	static {
		messageStatusMap.put("deleted", MessageStatus.DELETED);
		messageStatusMap.put("new", MessageStatus.NEW);
		messageStatusMap.put("newUrgent", MessageStatus.NEW_URGENT);
		messageStatusMap.put("saved", MessageStatus.SAVED);
	}
	
	public static enum MessageType { BROADCAST, MISSED_CALL, OTHER, TEXT, VIDEO, VOICE };
	/**
	 * Same two-way translation for message types, for example MISSED_CALL and "missedCall".
	 */
	public static final BiDirectionalMap<String, MessageType> messageTypeMap = new BiDirectionalMap <String, MessageType>();
	static {
		messageTypeMap.put("broadcast", MessageType.BROADCAST);
		messageTypeMap.put("missedCall", MessageType.MISSED_CALL);
		messageTypeMap.put("other", MessageType.OTHER);
		messageTypeMap.put("text", MessageType.TEXT);
		messageTypeMap.put("video", MessageType.VIDEO);
		messageTypeMap.put("voice", MessageType.VOICE);
	}	
	
	
	public UnisysVoicemailNotificationMessage(JSONObject obj) {
		super(obj);
	}
	
	public UnisysVoicemailNotificationMessage() {
		super(new JSONObject());
	}
	
	public String getCaller() {
		return getStringValue("caller");
	}
	public UnisysVoicemailNotificationMessage setCaller(String caller) {
		putChange("caller", caller);
		return this;
	}	
	
	public Number getMessageLength() {
		return getNumberValue("messageLength");
	}
	public UnisysVoicemailNotificationMessage setMessageLength(Number messageLength) {
		putChange("messageLength", messageLength);
		return this;
	}	
	
	public String getMessageId() {
		return getStringValue("messageId");
	}
	public UnisysVoicemailNotificationMessage setMessageId(String messageId) {
		putChange("messageId", messageId);
		return this;
	}	
	
	/**
	 * Returns null when the field is absent; otherwise the stored string, such as "newUrgent", is
	 * looked up to give NEW_URGENT.
	 */
	public MessageStatus getMessageStatus() {
		MessageStatus out = null;
		String s = getStringValue("messageStatus");		
		if (s != null) {			
			out = messageStatusMap.get(s);
		}
		return out;
	}
	public UnisysVoicemailNotificationMessage setMessageStatus(MessageStatus messageStatus) {
		// Stores the wire string, not the enum: SAVED is written as "saved".
		putChange("messageStatus", messageStatusMap.getKey(messageStatus));
		return this;
	}	
	
	/**
	 * Mirrors getMessageStatus using messageTypeMap, so "voice" comes back as VOICE.
	 */
	public MessageType getMessageType() {
		MessageType out = null;
		String s = getStringValue("messageType");		
		if (s != null) {			
			out = messageTypeMap.get(s);
		}
		return out;
	}
	public UnisysVoicemailNotificationMessage setMessageType(MessageType messageType) {
		// Writes the wire string, so VIDEO is stored as "video".
		putChange("messageType", messageTypeMap.getKey(messageType));
		return this;
	}	
	
	public String getMessageURI() {
		return getStringValue("messageURI");
	}
	public UnisysVoicemailNotificationMessage setMessageURI(String messageURI) {
		putChange("messageURI", messageURI);
		return this;
	}	
	
	public Date getCreateDate() {
		return getDateValue("createDate");
	}
	public UnisysVoicemailNotificationMessage setCreateDate(Date createDate) {
		putChange("createDate", createDate);
		return this;
	}
}
