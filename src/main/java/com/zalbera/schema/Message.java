/*
 * Represents a message owned by the session's active user, addressed under messages/<active user
 * id>. Type, status and content type are stored in JSON as strings. Static BiDirectionalMaps
 * translate those strings to enums in both directions: getters map a string to an enum, and
 * setters write the string key back. create and save go through the Resource base, while delete
 * always throws. As an observer, update reads each event's changes and rebroadcasts a "sent",
 * "failed" or "deleted" status as a MessageEvent.
 */
package com.zalbera.schema;

import com.zalbera.Session;
import com.zalbera.events.Event;
import com.zalbera.util.BiDirectionalMap;

import java.util.Date;
import java.util.List;
import java.util.Observable;

import org.json.simple.JSONObject;

public class Message extends Resource  {

	// Create
	public Message(Session session) {
		// The active user id is read once, so the path is fixed from whichever user is active at
		// construction.
		super(session, "messages/" + session.getActiveUserId());
	}

	// Reference
	public Message(Session session, String id) {
		super(session, "messages/" + session.getActiveUserId() + "/" + id);
		this.created = true;
	}


	protected Message(Session session, JSONObject original) {
		super(session, "messages/" + session.getActiveUserId() + (original.containsKey("id") ? "/" + original.get("id") : ""), original);
	}

    /**
     * Copy constructor; forceRefresh is passed through to the base unchanged.
     */
    protected Message(Message message, boolean forceRefresh) {
        super(message, forceRefresh);
    }


	public enum BodyType {
			BODY_TEXT, BODY_URI
	}

	/**
	 * Keys are the wire strings stored in the "type" field; the static block below fills this map
	 * when the class loads.
	 */
	public static final BiDirectionalMap<String, Type> typeMap = new BiDirectionalMap<String, Type>();

	public enum Type {
			EMAIL, IM, MMS, SMS, VIDEO, VOICE
	;
	}
	
	static {
		typeMap.put("email", Type.EMAIL);
		typeMap.put("im", Type.IM);
		typeMap.put("mms", Type.MMS);
		typeMap.put("sms", Type.SMS);
		typeMap.put("video", Type.VIDEO);
		typeMap.put("voice", Type.VOICE);
	}


	public static final BiDirectionalMap<String, Status> statusMap = new BiDirectionalMap<String, Status>();

	public enum Status {
			DELETED, DISPATCHED, DRAFT, ERROR, NEW, QUEUED, READ
	;
	}
	
	static {
		statusMap.put("deleted", Status.DELETED);
		statusMap.put("dispatched", Status.DISPATCHED);
		statusMap.put("draft", Status.DRAFT);
		statusMap.put("error", Status.ERROR);
		statusMap.put("new", Status.NEW);
		statusMap.put("queued", Status.QUEUED);
		statusMap.put("read", Status.READ);
	}


	/**
	 * The values broadcast by update; their keys match the status strings that update compares
	 * against.
	 */
	public static final BiDirectionalMap<String, MessageEvent> messageEventMap = new BiDirectionalMap<String, MessageEvent>();

		
			public enum MessageEvent {
					DELETED, FAILED, SENT
			;
			}
		
	
			static {
				messageEventMap.put("deleted", MessageEvent.DELETED);
				messageEventMap.put("failed", MessageEvent.FAILED);
				messageEventMap.put("sent", MessageEvent.SENT);
			}
		


	/**
	 * Keys are JSON field names, so each Filter corresponds to a field that a getter in this class
	 * reads, such as createDate or sourceURI.
	 */
	public static final BiDirectionalMap<String, Filter> filterMap = new BiDirectionalMap<String, Filter>();

		
			public enum Filter {
					CALL_ID, CREATE_DATE, LABELS, PRIORITY, SOURCE_URI, STATUS, TYPE
			;
			}
		
	
			static {
				filterMap.put("callId", Filter.CALL_ID);
				filterMap.put("createDate", Filter.CREATE_DATE);
				filterMap.put("labels", Filter.LABELS);
				filterMap.put("priority", Filter.PRIORITY);
				filterMap.put("sourceURI", Filter.SOURCE_URI);
				filterMap.put("status", Filter.STATUS);
				filterMap.put("type", Filter.TYPE);
			}
		


	/**
	 * Keys are MIME type strings; for example, "text/plain" maps to TEXT_PLAIN.
	 */
	public static final BiDirectionalMap<String, ContentType> contentTypeMap = new BiDirectionalMap<String, ContentType>();

		
			public enum ContentType {
					TEXT_HTML, TEXT_PLAIN
			;
			}
		
	
			static {
				contentTypeMap.put("text/html", ContentType.TEXT_HTML);
				contentTypeMap.put("text/plain", ContentType.TEXT_PLAIN);
			}
		



			@Override
			protected boolean hasId() {
				return true;
			}


			public String getId() {
				return this.getStringValue("id");
			}
			
													

			public String getSourceURI() {
				return this.getStringValue("sourceURI");
			}
			
			public Message setSourceURI(String sourceURI) {
				this.putChange("sourceURI", sourceURI);
				return this;
			}
					
									
			
								

			public String getTargetURI() {
				return this.getStringValue("targetURI");
			}
			
			public Message setTargetURI(String targetURI) {
				this.putChange("targetURI", targetURI);
				return this;
			}
					
									
			
								
																
			public String getSourceName() {
				return this.getStringValue("sourceName");
			}
			
			public Message setSourceName(String sourceName) {
				this.putChange("sourceName", sourceName);
				return this;
			}
					
									
			
								
																
			public String getTargetName() {
				return this.getStringValue("targetName");
			}
			
			public Message setTargetName(String targetName) {
				this.putChange("targetName", targetName);
				return this;
			}
					
									
			
								
															

			public Date getCreateDate() {
				return this.getDateValue("createDate");
			}
			
															

			public Date getStatusDate() {
				return this.getDateValue("statusDate");
			}
			
							

			/**
			 * Returns null when the message has no status field; a stored "queued" comes back as
			 * QUEUED.
			 */
			public Status getStatus() {
				Status out = null;
				String s = this.getStringValue("status");
				
				if (s != null) {
					out = statusMap.get(s);
				}
				
				return out;

			}
			
			public Message setStatus(Status status) {
				// Stages the string form through the reverse lookup, so Status.READ is written as
				// "read".
				this.putChange("status", statusMap.getKey(status));
				return this;
			}
					
									
			
								

			public String getSubject() {
				return this.getStringValue("subject");
			}
			
			public Message setSubject(String subject) {
				this.putChange("subject", subject);
				return this;
			}
					
									
			
								
							

			/**
			 * Mirrors getStatus through typeMap, so "sms" becomes SMS and a missing type field
			 * gives null.
			 */
			public Type getType() {
				Type out = null;
				String s = this.getStringValue("type");
				
				if (s != null) {
					out = typeMap.get(s);
				}
				
				return out;

			}
			
			public Message setType(Type type) {
				this.putChange("type", typeMap.getKey(type));
				return this;
			}
					
									
			
								

			public Number getPriority() {
				return this.getNumberValue("priority");
			}
			
			public Message setPriority(Number priority) {
				this.putChange("priority", priority);
				return this;
			}
					
									
			
								

			public String getBody() {
				return this.getStringValue("body");
			}
			
			public Message setBody(String body) {
				this.putChange("body", body);
				return this;
			}
					
			/**
			 * Staged under its own "bodyURI" key, separate from the "body" field.
			 */
			public Message setBodyURI(String bodyURI) {
				this.putChange("bodyURI", bodyURI);
				return this;
			}
					
								
			
								

			public String getMediaURI() {
				return this.getStringValue("mediaURI");
			}
			
			public Message setMediaURI(String mediaURI) {
				this.putChange("mediaURI", mediaURI);
				return this;
			}
					
									
			
								

			public Number getCallId() {
				return this.getNumberValue("callId");
			}
			
			public Message setCallId(Number callId) {
				this.putChange("callId", callId);
				return this;
			}
					
									
			
								
															

			public String getDispatchService() {
				return this.getStringValue("dispatchService");
			}
			
			public Message setDispatchService(String dispatchService) {
				this.putChange("dispatchService", dispatchService);
				return this;
			}
					
									
			
								

			public List<String> getLabels() {
				return this.getStringArray("labels");
			}
			
			public Message setLabels(List<String> labels) {
				this.putChange("labels", labels);
				return this;
			}
					
									
			
								

			public String getError() {
				return this.getStringValue("error");
			}
			
			public Message setError(String error) {
				this.putChange("error", error);
				return this;
			}
					
									
			
								

			public Number getDuration() {
				return this.getNumberValue("duration");
			}
			
															

			/**
			 * The stored value is a MIME string that is mapped through contentTypeMap; a missing
			 * field gives null.
			 */
			public ContentType getContentType() {
				ContentType out = null;
				String s = this.getStringValue("contentType");
				
				if (s != null) {
					out = contentTypeMap.get(s);
				}
				
				return out;

			}
			
			public Message setContentType(ContentType contentType) {
				this.putChange("contentType", contentTypeMap.getKey(contentType));
				return this;
			}
					
									
			
								
			@Override
			public Message create () {
				return (Message) super.create();
			}

			@Override
			public Message save () {
				return (Message) super.save();
			}

			@Override
			public Message delete () {
				// Always throws, so messages cannot be deleted through this object.
				throw new UnsupportedOperationException("You cannot delete a Message Resource");
			}

			@Override
			public void update(Observable o, Object arg) {
				// The base handling runs first, before any MessageEvent is broadcast.
				super.update(o, arg);
				
				// arg must be an Event; any other object fails this cast.
				Event e = (Event) arg;
				JSONObject delta = e.getChanges();
				
				// The three checks are independent, but a single status string can match at most
				// one of them. A status such as "read" broadcasts nothing.
				if (delta.containsKey("status") && delta.get("status").equals("sent")) {
					this.broadcastEvent(MessageEvent.SENT);
				}
				if (delta.containsKey("status") && delta.get("status").equals("failed")) {
					this.broadcastEvent(MessageEvent.FAILED);
				}
				if (delta.containsKey("status") && delta.get("status").equals("deleted")) {
					this.broadcastEvent(MessageEvent.DELETED);
				}
			}

	@Override
	public boolean handlesEvents() {
		return true;
	}
			
}
