package com.zalbera.events;

import org.json.simple.JSONObject;

/**
 * An instance of a single event, delivered to a Zalbera end point by one of the various eventing channels for consumption by a listener
 *
 */
public class Event {
    /**
     * The type of events
     */
    public static enum Type {
        CREATED, DELETED, MODIFIED
    }

    private static final String CREATED_EVENT_TYPE = "created";
    private JSONObject changes;
    private String guid;
    private JSONObject original;
    private String raw;
    private String resource;
    private Type type;

    private static final String MODIFIED_EVENT_TYPE = "modified";

    protected Event(String resourceUri, String userId, String eventType, JSONObject originalResource, JSONObject delta,
	    String rawEvent) {
	this.resource = resourceUri;
	this.original = originalResource;
	// The user id is stored as guid and returned by getUserId.
	this.guid = userId;
	this.changes = delta;
	// Any eventType other than "created" or "modified" becomes DELETED, including unknown values.
	// A null eventType throws NullPointerException here.
	if (eventType.equals(Event.CREATED_EVENT_TYPE)) {
	    this.type = Type.CREATED;
	} else if (eventType.equals(Event.MODIFIED_EVENT_TYPE)) {
	    this.type = Type.MODIFIED;
	} else {
	    this.type = Type.DELETED;
	}
	this.raw = rawEvent;
    }

    public JSONObject getChanges() {
	return changes;
    }

    /**
     * Returns the event data as a raw string if the end point supports it<br>
     * You can control whether end points receiving this event support the raw event data or not in {@link EventingManager#setSendRawEvents(boolean)}
     *
     * @return the raw event data
     */
    public String getEventData() {
	return raw;
    }

    public JSONObject getOriginalResource() {
	return original;
    }

    public String getResourceUri() {
	return resource;
    }

    public Type getType() {
	return type;
    }

    public String getUserId() {
	return guid;
    }
}
