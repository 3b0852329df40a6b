/*
 * Models a subscription to resource events, created by posting to
 * services/zalbera/eventsubscription. Session id, event group, resource URI, uid, resource type
 * and event type are staged through setters that throw Error once isCreated() is true. The two
 * enum fields are stored as strings and converted through resourceTypeMap and eventTypeMap in both
 * directions. create and delete go to the superclass, while save always throws, so an existing
 * subscription cannot be modified.
 */
package com.zalbera.schema;

import com.zalbera.Session;
import com.zalbera.util.BiDirectionalMap;

import org.json.simple.JSONObject;

public class EventSubscription extends Resource {
	
	/**
	 * Maps event-type strings such as "modified" to EventType; getEventType reads it and
	 * setEventType uses the reverse lookup.
	 */
	public static final BiDirectionalMap<String, EventType> eventTypeMap = new BiDirectionalMap<String, EventType>();
	/**
	 * Maps resource collection names such as "devices" to ResourceType.
	 */
	public static final BiDirectionalMap<String, ResourceType> resourceTypeMap = new BiDirectionalMap<String, ResourceType>();
	
	static {
		
		eventTypeMap.put("created", EventType.CREATED);
		eventTypeMap.put("deleted", EventType.DELETED);
		eventTypeMap.put("modified", EventType.MODIFIED);
		
		resourceTypeMap.put("calls", ResourceType.CALLS);
		resourceTypeMap.put("devices", ResourceType.DEVICES);
		resourceTypeMap.put("media", ResourceType.MEDIA);
		resourceTypeMap.put("messages", ResourceType.MESSAGES);
		resourceTypeMap.put("users", ResourceType.USERS);
		
	}
	
	public enum ResourceType {
		
		CALLS, DEVICES, MEDIA, MESSAGES, USERS
		
	}
	
	public enum EventType {
		
		CREATED, DELETED, MODIFIED
		
	}

	/**
	 * Fixed collection path shared by all subscriptions; no per-user segment is added.
	 */
	public EventSubscription(Session session) {
		
		super(session, "services/zalbera/eventsubscription");
		
	}
	
	/**
	 * Built from JSON with a null path, unlike the public constructor.
	 */
	protected EventSubscription(Session session, JSONObject original) {
		
		super(session, null, original);
		
	}
	
	@Override
	protected boolean hasId() {
		
		return true;
		
	}
	
	public String getId() {
		
		return getStringValue("id");
		
	}

	public String getSessionId() {
		
		return getStringValue("sessionId");
		
	}

	public EventSubscription setSessionId(String sessionId) {
		
		if (isCreated()) {
			
			throw new Error("You cannot change this");
			
		}
		putChange("sessionId", sessionId);
		
		return this;
		
	}

	public String getEventGroup() {
		
		return getStringValue("eventGroup");
		
	}

	public EventSubscription setEventGroup(String eventGroup) {
		
		if (isCreated()) {
			
			throw new Error("You cannot change this");
			
		}
		putChange("eventGroup", eventGroup);
		
		return this;
		
	}

	public String getResourceURI() {
		
		return getStringValue("resourceURI");
		
	}

	public EventSubscription setResourceURI(String resourceURI) {
		
		if (isCreated()) {
			
			throw new Error("You cannot change this");
			
		}
		putChange("resourceURI", resourceURI);
		
		return this;
		
	}

	public String getUid() {
		
		return getStringValue("uid");
		
	}

	public EventSubscription setUid(String uid) {
		
		if (isCreated()) {
			
			throw new Error("You cannot change this");
			
		}
		putChange("uid", uid);
		
		return this;
		
	}

	/**
	 * A missing field gives null; otherwise the string is looked up, so "calls" gives CALLS.
	 */
	public ResourceType getResourceType() {
		
		ResourceType out = null;
		
		String s = getStringValue("resourceType");
		
		if (s != null) {
			
			out = resourceTypeMap.get(s);
			
		}
		
		return out;
		
	}
	
	/**
	 * Stores the string form by reverse lookup; for example, ResourceType.MEDIA becomes "media".
	 */
	public EventSubscription setResourceType(ResourceType resourceType) {
		
		if (isCreated()) {
			
			throw new Error("You cannot change this");
			
		}
		putChange("resourceType", resourceTypeMap.getKey(resourceType));
		
		return this;
		
	}

	public EventType getEventType() {
		
		EventType out = null;
		
		String s = getStringValue("eventType");
		
		if (s != null) {
			
			out = eventTypeMap.get(s);
			
		}
		
		return out;
		
	}
	
	/**
	 * Follows the same pattern as setResourceType, so EventType.CREATED is stored as "created".
	 */
	public EventSubscription setEventType(EventType eventType) {
		
		if (isCreated()) {
			
			throw new Error("You cannot change this");
			
		}
		putChange("eventType", eventTypeMap.getKey(eventType));
		
		return this;
		
	}

	@Override
	public EventSubscription create() {
		
		return (EventSubscription) super.create();
		
	}

	@Override
	public EventSubscription delete() {
		
		return (EventSubscription) super.delete();
		
	}

	@Override
	public EventSubscription save() {
		
		throw new UnsupportedOperationException("You cannot modify a EventSubscription Resource");
		
	}
}
