/*
 * Wraps a voicemail notification JSON object holding a mailbox extension, a service URI and a list
 * of messages. It has no session or path, only getters over the object and setters that record
 * changes through putChange.
 */
package com.zalbera.schema;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class UnisysVoicemailNotification extends ObjectBase {

	public UnisysVoicemailNotification(JSONObject obj) {
		super(obj);
	}
	
	public UnisysVoicemailNotification() {
		super(new JSONObject());
	}
	
	public String getMailboxExtension() {
		return getStringValue("mailboxExtension");
	}
	public UnisysVoicemailNotification setMailboxExtension(String mailboxExtension) {
		putChange("mailboxExtension", mailboxExtension);
		return this;
	}	
	
	public String getServiceURI() {
		return getStringValue("serviceURI");
	}
	public UnisysVoicemailNotification setServiceURI(String serviceURI) {
		putChange("serviceURI", serviceURI);
		return this;
	}	
	
	/**
	 * Builds a fresh list on every call, wrapping each array element in a message object. A
	 * missing array yields an empty list, and an element that is not a JSONObject throws
	 * ClassCastException when it is wrapped.
	 */
	public List<UnisysVoicemailNotificationMessage> getMessages() {
		List<UnisysVoicemailNotificationMessage> out = new ArrayList<UnisysVoicemailNotificationMessage>();
		JSONArray arr = getJsonArray("messages");
		if (arr != null) {
			Iterator<JSONObject> i = arr.iterator();
			while (i.hasNext()) {
				out.add(new UnisysVoicemailNotificationMessage(i.next()));
			}
		}
		return out;
	}
	public UnisysVoicemailNotification setMessages(List<UnisysVoicemailNotificationMessage> messages) {
		putChange("messages", messages);
		return this;
	}

}
