/*
 * Wraps a Call with actions such as hang up, hold, mute, play, record, transfer and digit
 * collection, each of which changes fields on the call and, for most, saves it. A call created
 * with events first observes the user's shared calls topic until a CREATED event carrying its
 * externalRefId arrives. It then adopts that id, binds, and switches to per-call events. The
 * inRaceCondition flag decides which of these two modes update() is in, and onEvent must be
 * supplied by a subclass.
 */
package com.zalbera.calls;

import com.zalbera.ZalberaException;
import com.zalbera.Session;
import com.zalbera.events.Event;
import com.zalbera.events.EventListener;
import com.zalbera.events.Topic;
import com.zalbera.messages.MessageHandler;
import com.zalbera.messages.MessageManager;
import com.zalbera.rest.ZalberaHttpRequest;
import com.zalbera.schema.Call;
import com.zalbera.schema.CallMedia;
import com.zalbera.schema.CallPlay;
import com.zalbera.schema.CallRecord;
import com.zalbera.schema.CallRequestDTMF;
import com.zalbera.schema.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.simple.JSONObject;

@SuppressWarnings("deprecation")
public class CallHandler extends Call implements EventListener, Observer {
  private Topic refSubscriber;
  /**
   * True until the server id is known; while true, update() only looks for the matching CREATED
   * event and does not pass events to the parent.
   */
  private boolean inRaceCondition = true;
  
  private void createSubscription(String externalRefId) {
    // Observes creation notices for all of the session user's calls, not just this one; update()
    // picks out this call by externalRefId.
    refSubscriber = Topic.subscribe(this.getSession(), "calls/" + this.getSession().getUserId());
    refSubscriber.addObserver(this);
  }
  
  public CallHandler(Session session) {
    super(session);
  }
  
  public CallHandler(Session session, String targetURI, String sourceURI, String sourceName, boolean withhold) {
    super(session);
    this
        .setTargetURI(targetURI)
        .setSourceURI(sourceURI);
    // An explicit sourceName wins over withhold; withhold alone sets the source name to ANONYMOUS.
    if (sourceName != null) {
      this.setSourceName(sourceName);
    } else if (withhold) {
      this.setSourceName("ANONYMOUS");
    }
    this.create();
  }
  
  protected CallHandler(Session session, JSONObject original) {
    super(session, original);
  }
  
  public CallHandler(Call call) {
    super(call.getSession(), call.getJson());
    if (call.getId() != null) {
      // A call that already has an id needs no CREATED matching, so update() goes straight to the
      // parent.
      inRaceCondition = false;
    }
    uri = call.getPath();
  }
  
  protected CallHandler(Call call, boolean forceRefresh) {
    super(call, forceRefresh);
  }
  
  public CallHandler(Session session, String targetURI, String sourceURI) {
    this(session, targetURI, sourceURI, null, false);
  }
  
  public CallHandler(Session session, String targetURI, String sourceURI, boolean withhold) {
    this(session, targetURI, sourceURI, null, withhold);
  }
  
  public CallHandler(Session session, String targetURI, String sourceURI, String callerId) {
    this(session, targetURI, sourceURI, callerId, false);
  }
  
  public CallHandler create() {
    return create(false);
  }
  
  public CallHandler create(boolean events) {
    // Subscribing before super.create() puts the observer in place before the create request is
    // sent; the externalRefId is read from the pending changes because it has not been saved yet.
    if (events) {
      createSubscription((String) getChanges().get("externalRefId"));
    }
    super.create();
    return this;
  }
  
  public CallHandler save() {
    super.save();
    return this;
  }
  
  public List<MessageHandler> getMessages() {
    return new MessageManager(getSession()).getMessagesForCall(getPath());
  }
  
  public CallHandler hangup() {
    // Saves only when the status actually changes, so hanging up a terminated call makes no
    // request.
    if (getStatus() != Status.TERMINATED) setStatus(Status.TERMINATED).save();
    return this;
  }
  
  public CallHandler hold() {
    // HOLD and MUTE exclude each other: asking for one while in the other throws instead of
    // switching.
    if (getMode() == Mode.MUTE) throw new ZalberaException("You cannot hold while on mute");
    if (getMode() != Mode.HOLD) setMode(Mode.HOLD).save();
    return this;
  }
  
  public CallHandler mute() {
    if (getMode() == Mode.HOLD) throw new ZalberaException("You cannot mute while on hold");
    if (getMode() != Mode.MUTE) setMode(Mode.MUTE).save();
    return this;
  }
  
  public CallHandler playFile(String pathToFile) {
    return this.playFile(pathToFile, false, null);
  }
  
  public CallHandler playFile(String pathToFile, boolean flushDigits, String stoptones) {
    return this.playFiles(Collections.singletonList(pathToFile), flushDigits, stoptones);
  }
  
  public CallHandler playFiles(List<String> pathsToFiles) {
    return this.playFiles(pathsToFiles, false, null);
  }
  
  public CallHandler playFiles(List<String> pathsToFiles, boolean flushDigits, String stoptones) {
    List<CallMedia> media = new ArrayList<CallMedia>();
    for (String path : pathsToFiles) {
      media.add(new CallMedia()
          .setType(CallMedia.Type.FILE)
          .setValue(path)
          .setOffset(0)
          .setLength(-1)); // full file
    }
    CallPlay p = new CallPlay()
      .setMedia(media)
      .setFlushTones(flushDigits);
    // Stop tones are set only when given, so a null keeps whatever CallPlay has by default.
    if (stoptones != null) p.setStopTones(stoptones); 
    this.setPlay(p).save();
    return this;
  }
  
  public CallHandler stopPlaying() {
    if (this.isPlaying()) this.setPlaying(false).save();
    return this;
  }
  
  public void reassign(String userId) {
    ZalberaHttpRequest http = new ZalberaHttpRequest(this.getSession());
    // Posts {"id": this call's id} to the target user's calls collection.
    String path = "calls/" + userId;
    JSONObject o = new JSONObject();
    o.put("id", this.getId());
    http.post(path, o.toJSONString());
  }
  
  public CallHandler requestDigits(int numberOfDigits, Number timeout, Boolean flush) {
    // timeout must be non-null because longValue() is called on it; the gap between digits is
    // fixed at 5000 and # ends the entry.
    this.setRequestDTMF(new CallRequestDTMF()
      .setMaxDigits(numberOfDigits)
      .setFlushTones(flush)
      .setTimeOut(timeout.longValue())
      .setMaxInterval(5000)
      .setStopTones("#"));
    this.save();
    return this;
  }
  
  public CallHandler record(String filename) {
    return this.record(filename, null, null, null, -1, false);
  }
  
  public CallHandler record(String filename, Number duration) {
    return this.record(filename, null, null, null, duration, false);
  }
  
  public CallHandler record(String filename, String stopTone, Boolean flushTones) {
    return this.record(filename, null, stopTone, flushTones, -1, false);
  }
  
  public CallHandler record(String filename, CallRecord.AudioFormat audioFormat) {
    return this.record(filename, audioFormat, null, null, -1, false);
  }
  
  public CallHandler record(String filename, CallRecord.AudioFormat audioFormat, String stopTone, Boolean flushTones, Number duration, Boolean append) {
    // Only non-null options are copied into the CallRecord; the shorter overloads pass -1 as
    // duration and false for append.
    CallRecord r = new CallRecord();
    r.setFile(filename);
    if (audioFormat != null) r.setAudioFormat(audioFormat);
    if (stopTone != null) r.setStopTones(stopTone);
    if (flushTones != null) r.setFlushTones(flushTones);
    if (append != null) r.setAppend(append);
    if (duration != null) r.setDuration(duration);
    this.setRecord(r);
    return this;
  }
  
  public CallHandler stopRecording() {
    if (this.isRecording()) this.setRecording(false).save();
    return this;
  }
  
  public CallHandler talk() {
    // Unlike hold and mute, talk has no precondition and leaves either HOLD or MUTE.
    if (getMode() != Mode.TALK) setMode(Mode.TALK).save();
    return this;
  }
  
  public CallHandler transfer(String bridgeId) {
    this.setBridgeId(bridgeId).save();
    return this;
  }
  
  public CallHandler transfer(Call callToJoinWith) {
    return this.transfer(callToJoinWith.getBridgeId());
  }
  
  public void update(Observable sender, Object e) {
    if (!inRaceCondition) super.update(sender, e);
    else {      
      if(e instanceof Event) {
        Event event = (Event) e;
        // The call's externalRefId comes from the pending changes first, where it sits before
        // creation, and from the stored value otherwise.
        String eventExternalRefId = (String) event.getChanges().get("externalRefId");
        String callExternalRefId = (String) this.getChanges().get("externalRefId");
        if (callExternalRefId == null) callExternalRefId = this.getExternalRefId();
  
        try {
          // Any exception here, such as a CREATED event with no externalRefId, is caught and
          // printed, and the handler keeps waiting for a later event.
          if((event.getType() == Event.Type.CREATED)&& (eventExternalRefId.equals(callExternalRefId))) {
            String id = (String) event.getChanges().get("id");
          	// Once matched, the call takes the server id, binds, stops observing the shared topic
          	// and registers for its own events; clearing the flag means this runs at most once.
          	this.setId(id, true);
          	bind();
          	refSubscriber.deleteObserver(this);//ok to delete this observer
          	refSubscriber = null;
          	addEventListener(this);
          	inRaceCondition = false;
          }
        } catch (Exception e1) {
          e1.printStackTrace();
        }
      }
    }
  }
  
  @Override
  public String getId() {
    // Reads the id through getOriginalValue rather than from the pending changes.
    return (String) this.getOriginalValue("id");
  }
  
  @Override
  public void onEvent(Resource resource, Enum<?> event) {
    // Any subclass that is registered with addEventListener, as update() does after a match, must
    // override this; BlockingCall does.
    throw new UnsupportedOperationException("Must override in sub-class");
  }
}
