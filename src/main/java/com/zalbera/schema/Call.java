/*
 * Models a call resource kept under the active user's path, 'calls/<userId>' for a new call or
 * 'calls/<userId>/<id>' for an existing one, reading fields from the base resource's JSON and
 * staging edits with putChange until create or save sends them. Static bidirectional maps convert
 * each enum to and from its wire string: getters return null when a field is absent, and setters
 * stage the string form. Once created, identity and endpoint fields throw on change, while control
 * fields such as mode, status, play and record stay writable. Incoming events reach update, which
 * inspects the change delta and broadcasts matching CallEvent values; delete is refused outright.
 */
package com.zalbera.schema;

import com.zalbera.Session;
import com.zalbera.events.Event;
import com.zalbera.util.BiDirectionalMap;

import java.util.Date;
import java.util.List;
import java.util.Observable;

import org.json.simple.JSONObject;

public class Call extends Resource
{
	/**
	 * Pairs each CallEvent with its lowercase name; update broadcasts the constants directly
	 * rather than looking them up here.
	 */
	public static final BiDirectionalMap<String, CallEvent> callEventMap = new BiDirectionalMap<String, CallEvent>();
	public static final BiDirectionalMap<String, Direction> directionMap = new BiDirectionalMap<String, Direction>();
	public static final BiDirectionalMap<String, DivertReason> divertReasonMap = new BiDirectionalMap<String, DivertReason>();
	/**
	 * Field names accepted when filtering call collections, each paired with its Filter constant.
	 */
	public static final BiDirectionalMap<String, Filter> filterMap = new BiDirectionalMap<String, Filter>();
	public static final BiDirectionalMap<String, Mode> modeMap = new BiDirectionalMap<String, Mode>();
	/**
	 * The status strings here are the same literals update compares against, e.g. "connected" and
	 * "terminated", so changing one here alone would desynchronise the two.
	 */
	public static final BiDirectionalMap<String, Status> statusMap = new BiDirectionalMap<String, Status>();
	public static final BiDirectionalMap<String, VoiceFont> voiceFontMap = new BiDirectionalMap<String, VoiceFont>();
	
	static
	{
	    callEventMap.put("connected", CallEvent.CONNECTED);
	    callEventMap.put("dtmf_received", CallEvent.DTMF_RECEIVED);
	    callEventMap.put("initiated", CallEvent.INITIATED);
	    callEventMap.put("play_complete", CallEvent.PLAY_COMPLETE);
	    callEventMap.put("record_complete", CallEvent.RECORD_COMPLETE);
	    callEventMap.put("ringing", CallEvent.RINGING);
	    callEventMap.put("terminated", CallEvent.TERMINATED);
	    callEventMap.put("transferred", CallEvent.TRANSFERRED);
	    
	    directionMap.put("inbound", Direction.INBOUND);
	    directionMap.put("outbound", Direction.OUTBOUND);
	    
	    divertReasonMap.put("invalid", DivertReason.INVALID);
	    divertReasonMap.put("no_answer", DivertReason.NO_ANSWER);
	    divertReasonMap.put("unavailable", DivertReason.UNAVAILABLE);
	    divertReasonMap.put("unconditional", DivertReason.UNCONDITIONAL);
	    divertReasonMap.put("user_busy", DivertReason.USER_BUSY);
	    
	    filterMap.put("active", Filter.ACTIVE);
	    filterMap.put("appURI", Filter.APP_URI);
	    filterMap.put("bridgeId", Filter.BRIDGE_ID);
	    filterMap.put("divertURI", Filter.DIVERT_URI);
	    filterMap.put("newest", Filter.NEWEST);
	    filterMap.put("oldest", Filter.OLDEST);
	    filterMap.put("sourceURI", Filter.SOURCE_URI);
	    filterMap.put("targetURI", Filter.TARGET_URI);
	    
	    modeMap.put("hold", Mode.HOLD);
	    modeMap.put("mute", Mode.MUTE);
	    modeMap.put("talk", Mode.TALK);
	    
	    statusMap.put("connected", Status.CONNECTED);
	    statusMap.put("earlyMedia", Status.EARLY_MEDIA);
	    statusMap.put("events_queued", Status.EVENTS_QUEUED);
	    statusMap.put("initiated", Status.INITIATED);
	    statusMap.put("ringing", Status.RINGING);
	    statusMap.put("terminated", Status.TERMINATED);
	    
	    voiceFontMap.put("uk_en_female", VoiceFont.UK_EN_FEMALE);
	    voiceFontMap.put("us_en_female", VoiceFont.US_EN_FEMALE);
	}
	
	public enum VoiceFont
	{
	    UK_EN_FEMALE,
	    US_EN_FEMALE
	}
    
    public enum Status
    {
        CONNECTED,
        EARLY_MEDIA,
        EVENTS_QUEUED,
        INITIATED,
        RINGING,
        TERMINATED
    }

    public enum Mode
    {
        HOLD,
        MUTE,
        TALK
    }

    public enum Filter
    {
        ACTIVE,
        APP_URI,
        BRIDGE_ID,
        DIVERT_URI,
        NEWEST,
        OLDEST,
        SOURCE_URI,
        TARGET_URI
    }

    public enum DivertReason 
    {
        INVALID,
        NO_ANSWER,
        UNAVAILABLE,
        UNCONDITIONAL,
        USER_BUSY
    }

    public enum Direction 
    {
        INBOUND,
        OUTBOUND 
    }

    public enum CallEvent
    {
        CONNECTED,
        DTMF_RECEIVED,
        INITIATED,
        PLAY_COMPLETE,
        RECORD_COMPLETE,
        RINGING,
        TERMINATED,
        TRANSFERRED, 
    }
    
	/**
	 * Path for a call not yet created: 'calls/<activeUserId>' with no call id appended, so the
	 * session must already know its active user.
	 */
	public Call(Session session)
	{
		super(session, "calls/" + session.getActiveUserId());
	}
	
	
	/**
	 * Points at an existing call, e.g. active user 'u1' and id 'c9' give 'calls/u1/c9'.
	 */
	public Call(Session session, String id)
	{
		super(session, "calls/" + session.getActiveUserId() + "/" + id);
		// Marking it created makes the guarded setters for externalRefId, sourceURI, targetURI,
		// sourceName and targetName throw.
		created = true;
	}
	
	protected Call(Session session, JSONObject original)
	{
		// As with the id constructor, '/<id>' is appended to the user's path only when the JSON
		// contains an id.
		super(session, "calls/" +  session.getActiveUserId() + (original.containsKey("id") ? "/" + original.get("id") : ""), original);
	}
	
	/**
	 * Copy constructor that hands the existing Call and the forceRefresh flag straight to
	 * Resource.
	 */
	protected Call(Call call, boolean forceRefresh)
	{
		super(call, forceRefresh);
	}

	@Override
	protected boolean hasId() 
	{
		return true;
	}
	
	public String getId()
	{
		return getStringValue("id");
	}
	
	public String getExternalRefId()
	{
		return getStringValue("externalRefId");
	}
	
	public Call setExternalRefId(String externalRefId)
	{
		// An external reference id is fixed once the call exists; on a created Call this throws an
		// Error rather than staging a change.
		if (isCreated())
		{
			throw new Error("You cannot change this");
		}
		
		putChange("externalRefId", externalRefId);
		return this;
	}
	
	public String getBridgeId()
	{
		return getStringValue("bridgeId");
	}
		
	/**
	 * Unlike the endpoint setters, bridgeId may be staged at any time; a bridgeId arriving in an
	 * event delta is reported as TRANSFERRED.
	 */
	public Call setBridgeId(String bridgeId)
	{
		putChange("bridgeId", bridgeId);
		return this;
	}   
	
	public String getSourceURI()
	{
		return getStringValue("sourceURI");
	}
		
	public Call setSourceURI(String sourceURI)
	{
		// Source and target URIs and names describe the call's endpoints, so each of their setters
		// refuses changes once the Call is created.
		if (isCreated())
		{
			throw new Error("You cannot change this");
		}
		
		putChange("sourceURI", sourceURI);
		return this;
	}	
	
	public String getTargetURI()
	{
		return getStringValue("targetURI");
	}
		
	public Call setTargetURI(String targetURI)
	{
		if (isCreated())
		{
			throw new Error("You cannot change this");
		}
		
		putChange("targetURI", targetURI);
		return this;
	}	
	   
	public String getSourceName()
	{
		return getStringValue("sourceName");
	}
		
	public Call setSourceName(String sourceName)
	{
		if (isCreated())
		{
			throw new Error("You cannot change this");
		}
		
		putChange("sourceName", sourceName);
		return this;
	}	
	
	public String getTargetName()
	{
		return getStringValue("targetName");
	}
		
	public Call setTargetName(String targetName)
	{
		if (isCreated())
		{
			throw new Error("You cannot change this");
		}
		
		putChange("targetName", targetName);
		return this;
	}	

	/**
	 * Exposed without a setter; the value only arrives with data loaded into the resource, as with
	 * the three time fields below.
	 */
	public String getDivertURI()
	{
		return getStringValue("divertURI");
	}
	
	public Date getStartTime()
	{
		return getDateValue("startTime");
	}
	
	public Date getConnectedTime()
	{
		return getDateValue("connectedTime");
	}
	
	public Date getEndTime()
	{
		return getDateValue("endTime");
	}
	
	/**
	 * Returns null when the JSON has no direction; otherwise the string is looked up, e.g.
	 * "inbound" becomes Direction.INBOUND.
	 */
	public Direction getDirection()
	{
		Direction out = null;
		String s = getStringValue("direction");
		
		if (s != null)
		{
			out = directionMap.get(s);
		}
		
		return out;
	}
	
	/**
	 * Same lookup pattern as getDirection, e.g. "earlyMedia" becomes Status.EARLY_MEDIA.
	 */
	public Status getStatus()
	{
		Status out = null;
		String s = getStringValue("status");
		
		if (s != null)
		{
			out = statusMap.get(s);
		}
		
		return out;
	}
	
	/**
	 * Stages the wire string, e.g. Status.TERMINATED is sent as "terminated"; the value is only
	 * transmitted on the next save.
	 */
	public Call setStatus(Status status)
	{
		putChange("status", statusMap.getKey(status));
		return this;
	}
	
	public Boolean isActive()
	{
		return getBooleanValue("active");
	}
	
	public Mode getMode()
	{
		Mode out = null;
		String s = getStringValue("mode");
		
		if (s != null)
		{
			out = modeMap.get(s);
		}
		
		return out;
	}
	
	/**
	 * Stages the mode by name, e.g. Mode.HOLD is sent as "hold".
	 */
	public Call setMode(Mode mode)
	{
		putChange("mode", modeMap.getKey(mode));
		return this;
	}
	
	public Date getStatusDate()
	{
		return getDateValue("statusDate");
	}
		
	/**
	 * Wraps the nested cause object in a new CallCause on every call, or returns null when the
	 * call has no cause.
	 */
	public CallCause getCause()
	{
		CallCause out = null;
		JSONObject o = getJsonObject("cause");
		
		if (o != null)
		{
			out = new CallCause(o);
		}
		
		return out;
	}
	
	public List<String> getRecordedFiles()
	{
		return getStringArray("recordedFiles");
	}
	
	public Boolean isPeerToPeer()
	{
		return getBooleanValue("peerToPeer");
	}
	
	public Call setPeerToPeer(Boolean peerToPeer)
	{
		putChange("peerToPeer", peerToPeer);
		return this;
	}
		
	public Boolean isRecording()
	{
		return getBooleanValue("recording");
	}

	public Call setRecording(Boolean recording)
	{
		putChange("recording", recording);
		return this;
	}
	
	public Boolean isPlaying()
	{
		return getBooleanValue("playing");
	}
	
	public Call setPlaying(Boolean playing)
	{
		putChange("playing", playing);
		return this;
	}
	
	public Boolean isRequestingDTMF()
	{
		return getBooleanValue("requestingDTMF");
	}
	
	public Call setRequestingDTMF(Boolean requestingDTMF)
	{
		putChange("requestingDTMF", requestingDTMF);
		return this;
	}
	
	public String getAppURI()
	{
		return getStringValue("appURI");
	}
	
	/**
	 * Same wrapping pattern as getCause; any incoming delta containing receivedDTMF also triggers
	 * a DTMF_RECEIVED broadcast.
	 */
	public CallReceivedDTMF getReceivedDTMF()
	{
		CallReceivedDTMF out = null;
		JSONObject o = getJsonObject("receivedDTMF");
		
		if (o != null)
		{
			out = new CallReceivedDTMF(o);
		}
		
		return out;
	}
	
	public CallRecord getRecord()
	{
		CallRecord out = null;
		JSONObject o = getJsonObject("record");
		
		if (o != null)
		{
			out = new CallRecord(o);
		}
		
		return out;
	}
	
	/**
	 * The CallRecord object itself is staged as the value, while getRecord builds a fresh
	 * CallRecord from the stored JSON object.
	 */
	public Call setRecord(CallRecord record)
	{
		putChange("record", record);
		return this;
	}
	
	public CallRequestDTMF getRequestDTMF()
	{
		CallRequestDTMF out = null;
		JSONObject o = getJsonObject("requestDTMF");
		
		if (o != null)
		{
			out = new CallRequestDTMF(o);
		}
		
		return out;
	}
	
	public Call setRequestDTMF(CallRequestDTMF requestDTMF)
	{
		putChange("requestDTMF", requestDTMF);
		return this;
	}
	
	/**
	 * Has no matching getter; the font is staged as its wire string, e.g. VoiceFont.UK_EN_FEMALE
	 * becomes "uk_en_female".
	 */
	public Call setVoiceFont(VoiceFont voiceFont)
	{
		putChange("voiceFont", voiceFontMap.getKey(voiceFont));
		return this;
	}
	
	public CallPlay getPlay()
	{
		CallPlay out = null;
		JSONObject o = getJsonObject("play");
		
		if (o != null)
		{
			out = new CallPlay(o);
		}
		
		return out;
	}
	
	public Call setPlay(CallPlay play)
	{
		putChange("play", play);
		return this;
	}
	
	public DivertReason getDivertReason()
	{
		DivertReason out = null;
		String s = getStringValue("divertReason");
		
		if (s != null)
		{
			out = divertReasonMap.get(s);
		}
		
		return out;
	}
	
	public Number getKeepAliveTime()
	{
		return getNumberValue("keepAliveTime");
	}
	
	public Call setKeepAliveTime(Number keepAliveTime)
	{
		putChange("keepAliveTime", keepAliveTime);
		return this;
	}
		
	//------------------------------------------------------------------------------
	// Resource overrides
	//------------------------------------------------------------------------------

	@Override
	public Call create()
	{	
		return (Call) super.create();
	}
	
	@Override
	public Call save()
	{	
		return (Call) super.save();
	}
	
	/**
	 * Overrides Resource.delete so any attempt fails at once, before any request is built.
	 */
	@Override
	public Call delete()
	{
		// Calls cannot be deleted
		throw new UnsupportedOperationException("You cannot delete a Call Resource");
	}
	
	@Override
	public void update(Observable o, Object arg) 
	{
		// The base update runs first, so the stored values already reflect the delta when
		// listeners receive the broadcasts below.
		super.update(o, arg);
		
		// The argument must be an Event; anything else fails this cast with a ClassCastException.
		Event e = (Event) arg;
		
		JSONObject delta = e.getChanges();
		
		// The checks are independent, so one delta can raise several events; e.g.
		// {"status":"terminated","playing":false} broadcasts TERMINATED and then PLAY_COMPLETE, in
		// that order.
		if (delta.containsKey("status") && delta.get("status").equals("connected"))
		{
			broadcastEvent(CallEvent.CONNECTED);
		}
		
		if (delta.containsKey("status") && delta.get("status").equals("initiated"))
		{
			broadcastEvent(CallEvent.INITIATED);
		}
		
		if (delta.containsKey("status") && delta.get("status").equals("ringing"))
		{
			broadcastEvent(CallEvent.RINGING);
		}
		
		if (delta.containsKey("status") && delta.get("status").equals("terminated"))
		{
			broadcastEvent(CallEvent.TERMINATED);
		}
		
		// Only a change of playing to false counts as playback finishing; a true value broadcasts
		// nothing.
		if (delta.containsKey("playing") && delta.get("playing").equals(false))
		{
			broadcastEvent(CallEvent.PLAY_COMPLETE);
		}
		
		// Any receivedDTMF key counts as received input, whatever its value.
		if (delta.containsKey("receivedDTMF"))
		{
			broadcastEvent(CallEvent.DTMF_RECEIVED);
		}
		
		// Recording turning false marks the end of a recording; a true value broadcasts nothing.
		if (delta.containsKey("recording") && delta.get("recording").equals(false))
		{
			broadcastEvent(CallEvent.RECORD_COMPLETE);
		}
		
		// Any bridgeId in the delta, whatever its value, is reported as a transfer.
		if (delta.containsKey("bridgeId"))
		{
			broadcastEvent(CallEvent.TRANSFERRED);
		}
	}
	
	/**
	 * Declares that Call consumes events, which goes with its update override.
	 */
	@Override
	public boolean handlesEvents() 
	{
		return true;
	}
	
}
