/*
 * Wraps a conference-dialer resource whose JSON fields are read through typed getters and staged
 * through chained setters before creation. Every constructor builds a path under
 * services/zalbera/conferencedialer/ followed by the session's active user id, and adds an id
 * segment when one is known. Each setter throws Error once isCreated() reports true, and save and
 * delete always throw, so a conference can only be set up, created and then observed. Incoming
 * events go to update, which hands them to the superclass first and then broadcasts the
 * ConferenceEvent that matches the new status string.
 */
package com.zalbera.schema;

import com.zalbera.Session;
import com.zalbera.events.Event;
import com.zalbera.util.BiDirectionalMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Conference extends Resource {
	
	/**
	 * Pairs each wire string with an event constant, and each key is the lower-case form of its
	 * constant; update compares literal strings rather than reading this map.
	 */
	public static final BiDirectionalMap<String, ConferenceEvent> conferenceEventMap = new BiDirectionalMap<String, ConferenceEvent>();
	/**
	 * Lets getStatus turn the stored status string into a Status; it has the same four keys as
	 * conferenceEventMap.
	 */
	public static final BiDirectionalMap<String, Status> statusMap  = new BiDirectionalMap<String, Status>();
	
	static {
		conferenceEventMap.put("connected", ConferenceEvent.CONNECTED);
		conferenceEventMap.put("failed", ConferenceEvent.FAILED);
		conferenceEventMap.put("initiated", ConferenceEvent.INITIATED);
		conferenceEventMap.put("ringing", ConferenceEvent.RINGING);
		
		statusMap.put("connected", Status.CONNECTED);
		statusMap.put("failed", Status.FAILED);
		statusMap.put("initiated", Status.INITIATED);
		statusMap.put("ringing", Status.RINGING);
	}

	public enum Status {
		
		CONNECTED, FAILED, INITIATED, RINGING
		
	}
	
	public enum ConferenceEvent {
		
		CONNECTED, FAILED, INITIATED, RINGING
		
	}

	/**
	 * Targets the collection path for the active user with no id segment, for a conference that is
	 * still to be created.
	 */
	public Conference(Session session) {
		
		super(session, "services/zalbera/conferencedialer/" + session.getActiveUserId());
		
	}

	/**
	 * Addresses an existing conference by id and sets the inherited created flag, so this instance
	 * starts out as already created.
	 */
	public Conference(Session session, String id) {
		
		super(session, "services/zalbera/conferencedialer/" + session.getActiveUserId() + "/" + id);
		this.created = true;
		
	}

	protected Conference(Session session, JSONObject original) {
		
		// The id segment is appended only when the JSON carries one. For example, active user "u1"
		// and id "42" give "services/zalbera/conferencedialer/u1/42".
		super(session, "services/zalbera/conferencedialer/" + session.getActiveUserId()
				+ (original.containsKey("id")
						? ("/" + original.get("id"))
						: ""), original);
		
	}
	
	
	/**
	 * Copy constructor that passes the source resource and the refresh flag straight to the
	 * superclass.
	 */
	protected Conference(Conference resource, boolean refresh) {
		
		super(resource, refresh);
		
	}
	
	protected boolean hasId() {
		
		return true;
		
	}
	
	public String getId() {
		
		return getStringValue("id");
		
	}

	public String getBridgeId() {
		
		return getStringValue("bridgeId");
		
	}

	/**
	 * Reads the raw status string and maps it to a Status; a missing status gives null without a
	 * map lookup.
	 */
	public Status getStatus() {
		
		Status out = null;
		
		String s = getStringValue("status");
		
		if (s != null) {
			
			out = statusMap.get(s);
			
		}
		
		return out;
		
	}

	public String getError() {
		
		return getStringValue("error");
		
	}

	/**
	 * Builds a new list on each call and wraps every JSON object in the participants array as a
	 * ConferenceParticipant; when the array is absent the result is empty, never null.
	 */
	@SuppressWarnings("unchecked")
	public List<ConferenceParticipant> getParticipants() {
		
		List<ConferenceParticipant> out = new ArrayList<ConferenceParticipant>();
		
		JSONArray arr = getJsonArray("participants");
		
		if (arr != null) {
			
			Iterator<JSONObject> i = arr.iterator();
			
			while (i.hasNext()) {
				
				out.add(new ConferenceParticipant((JSONObject)i.next()));
				
			}
			
		}

		return out;
		
	}

	/**
	 * Stages the list to be sent on creation; like every setter in this class, it throws Error
	 * once the resource counts as created.
	 */
	public Conference setParticipants(List<ConferenceParticipant> participants) {
		
		if (isCreated()) {
			
			throw new Error("You cannot change this");
			
		}

		putChange("participants", participants);
		
		return this;
		
	}
	
	public String getUid() {
		
		return getStringValue("uid");
		
	}

	public String getSourceURI() {
		
		return getStringValue("sourceURI");
		
	}
	
	public Conference setSourceURI(String sourceURI) {
		
		if (isCreated()) {
			
			throw new Error("You cannot change this");
			
		}
		putChange("sourceURI", sourceURI);
		
		return this;
		
	}

	public String getExternalRefId() {
		
		return getStringValue("externalRefId");
		
	}
	
	public Conference setExternalRefId(String externalRefId) {
		
		if (isCreated()) {
			
			throw new Error("You cannot change this");
			
		}
		putChange("externalRefId", externalRefId);
		
		return this;
		
	}

	public String getFoilDigits() {
		
		return getStringValue("foilDigits");
		
	}
	
	public Conference setFoilDigits(String foilDigits) {
		
		if (isCreated()) {
			
			throw new Error("You cannot change this");
			
		}
		putChange("foilDigits", foilDigits);
		
		return this;
		
	}

	public String getFoilPrompt() {
		
		return getStringValue("foilPrompt");
		
	}
	
	public Conference setFoilPrompt(String foilPrompt) {
		
		if (isCreated()) {
			
			throw new Error("You cannot change this");
			
		}
		putChange("foilPrompt", foilPrompt);
		
		return this;
		
	}
	
	public String getHostGreeting() {
		
		return getStringValue("hostGreeting");
		
	}
	
	public Conference setHostGreeting(String hostGreeting) {
		
		if (isCreated()) {
			
			throw new Error("You cannot change this");
			
		}
		putChange("hostGreeting", hostGreeting);
		
		return this;
		
	}

	public String getHoldMusic() {
		
		return getStringValue("holdMusic");
		
	}
	
	public Conference setHoldMusic(String holdMusic) {
		
		if (isCreated()) {
			
			throw new Error("You cannot change this");
			
		}
		putChange("holdMusic", holdMusic);
		
		return this;
		
	}

	public String getLeaveTone() {
		
		return getStringValue("leaveTone");
		
	}
	
	public Conference setLeaveTone(String leaveTone) {
		
		if (isCreated()) {
			
			throw new Error("You cannot change this");
			
		}
		putChange("leaveTone", leaveTone);
		
		return this;
		
	}

	public String getJoinTone() {
		
		return getStringValue("joinTone");
		
	}
	
	public Conference setJoinTone(String joinTone) {
		
		if (isCreated()) {
			
			throw new Error("You cannot change this");
			
		}
		putChange("joinTone", joinTone);
		
		return this;
		
	}

	/**
	 * Returns the stored numeric value as it is, with no conversion or unit handling.
	 */
	public Number getRingTimeOut() {
		
		return getNumberValue("ringTimeOut");
		
	}
	
	public Conference setRingTimeOut(Number ringTimeOut) {
		
		if (isCreated()) {
			
			throw new Error("You cannot change this");
			
		}
		putChange("ringTimeOut", ringTimeOut);
		
		return this;
		
	}

	public Number getFoilTimeOut() {
		
		return getNumberValue("foilTimeOut");
		
	}
	
	public Conference setFoilTimeOut(Number foilTimeOut) {
		
		if (isCreated()) {
			
			throw new Error("You cannot change this");
			
		}
		putChange("foilTimeOut", foilTimeOut);
		
		return this;
		
	}

	/**
	 * Narrows the return type so that chained calls keep the Conference type.
	 */
	@Override
	public Conference create() {
		
		return (Conference) super.create();
		
	}

	/**
	 * Always throws, so a conference cannot be removed through this class.
	 */
	@Override
	public Conference delete() {
		
		throw new UnsupportedOperationException("You cannot delete a Conference Resource");
		
	}

	/**
	 * Always throws, so setters only matter for changes staged before create().
	 */
	@Override
	public Conference save() {
	
		throw new UnsupportedOperationException("You cannot modify a Conference Resource");
		
	}

	/**
	 * Broadcasts a ConferenceEvent when an incoming change carries a new status.
	 */
	@Override
	public void update(Observable o, Object arg) {

		// Runs the superclass handling before any broadcast is made.
		super.update(o, arg);
		
		// The argument must be an Event; any other type makes this cast throw ClassCastException.
		Event e = ((Event)arg);
		
		// Only the fields in this change set are checked, not the whole resource, so a delta with
		// no status key broadcasts nothing.
		JSONObject delta = e.getChanges();
		
		// For example, a delta of {status: "ringing"} passes only the second test and broadcasts
		// RINGING; an unlisted status string matches none of the four tests.
		if (delta.containsKey("status") && delta.get("status").equals("initiated")) {
			
			this.broadcastEvent(ConferenceEvent.INITIATED);
			
		}
		
		if (delta.containsKey("status") && delta.get("status").equals("ringing")) {
			
			this.broadcastEvent(ConferenceEvent.RINGING);
			
		}
		
		if (delta.containsKey("status") && delta.get("status").equals("connected")) {
			
			this.broadcastEvent(ConferenceEvent.CONNECTED);

		}
		
		if (delta.containsKey("status") && delta.get("status").equals("failed")) {
			
			this.broadcastEvent(ConferenceEvent.FAILED);

		}

	}

	/**
	 * Returns true, declaring that this resource takes part in event handling.
	 */
	@Override
	public boolean handlesEvents() {
		
		return true;
		
	}

}
