/*
 * Wraps a call so the caller's thread can block until one of a chosen set of call events arrives.
 * Events delivered through onEvent are queued, and each waitFor drains the queue until a wanted
 * event turns up or the deadline passes, and otherwise throws TimeoutException. Calls built from
 * target and source URIs are created with a subscription, so the server's CREATED notice ties the
 * new id to this object. Calls built from an existing Call that has an id are bound and listen at
 * once.
 */
package com.zalbera.calls;

import com.zalbera.ZalberaException;
import com.zalbera.Session;
import com.zalbera.events.EventListener;
import com.zalbera.events.EventingManager;
import com.zalbera.events.TimeoutException;
import com.zalbera.events.XmppSession;
import com.zalbera.schema.Call;
import com.zalbera.schema.Resource;

import java.util.EnumSet;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BlockingCall extends CallHandler implements EventListener {
  /**
   * Each wait is split into this many poll slices, so a 10000 ms timeout polls for up to 2000 ms
   * at a time and rechecks the deadline after each slice.
   */
  private static final int MAX_POLL_ATTEMPTS_PER_WAIT = 5;
  
  /**
   * Holds every event that has not yet been taken by a waitFor call.
   */
  private BlockingQueue<Call.CallEvent> callEvents = new LinkedBlockingQueue<Call.CallEvent>();
  private int defaultTimeout = 14400000 / 2; // 2 hours in milliseconds
  
  public BlockingCall(Session session) {
    super(session);
    
    // If our system is set for messaging then we need to create the XMPP session
    //   within the asynchronous framework
    if (EventingManager.getProducer().equals(EventingManager.Producer.XMPP)) {
      XmppSession.getSession(session);
    }
  }
  
  /**
   * A new externalRefId lets the CREATED event be matched to this call.
   */
  public BlockingCall(Session session, String targetURI, String sourceURI) {
    this(session, targetURI, sourceURI, UUID.randomUUID().toString());
  }

  public BlockingCall(Session session, String targetURI, String sourceURI, String externalRefId) {
    super(session);
    this.setTargetURI(targetURI).setSourceURI(sourceURI).setExternalRefId(externalRefId);
    // create() goes through create(true), which subscribes to the user's calls topic before the
    // create request is sent.
    this.create();
  }
  
  public BlockingCall(Call call) {
    super(call);
    if (call.getId() != null) {
      this.bind();
      // Only a call that already has an id is bound and registered here; without an id no events
      // reach the queue through this constructor.
      this.addEventListener(this);
    }
  }
  
  public BlockingCall create() {
    super.create(true);
    return this;
  }
  
  @Override
  public void onEvent(Resource resource, Enum<?> event) {
    // The cast assumes every delivered event is a CallEvent; events stay queued until a waitFor
    // takes them.
    callEvents.add((CallEvent) event);
  }
  
  public BlockingCall waitFor(EnumSet<CallEvent> callEventsRequired) {
    return this.waitFor(callEventsRequired, null);
  }
  
  public BlockingCall waitFor(EnumSet<CallEvent> callEventsRequired, Number timeout) {
    // A null timeout falls back to defaultTimeout; a timeout of 0 makes endTime equal to now, so
    // the loop never runs and the method throws at once.
    long waitTime = timeout != null ? timeout.longValue() : defaultTimeout;
    long endTime = System.currentTimeMillis() + waitTime;
    boolean found = false;
    
    // wait for the required event
    while (System.currentTimeMillis() < endTime) {
      CallEvent ev;
      try {
        ev = callEvents.poll(waitTime / MAX_POLL_ATTEMPTS_PER_WAIT, TimeUnit.MILLISECONDS);
      } catch (InterruptedException er) {
        throw new ZalberaException("BlockingCall queue interrupted", er);
      }
      // Events outside the required set are taken off the queue and dropped, so a later waitFor
      // for them will not see them.
      if (ev != null) {
        if (callEventsRequired.contains(ev)) {
          found = true;
          break;
        }
      }
    }
    
    // we've either timed out or got what we wanted
    if (!found) {
      StringBuffer sb = new StringBuffer();
      for (CallEvent e : callEventsRequired) {
        sb.append((sb.length() > 0 ? "," : "") + e.toString());
      }
      throw new TimeoutException("Timed out waiting " + sb.toString() + " events");
    }
    
    return this;
  }
  
  public BlockingCall waitFor(CallEvent callEvent) {
    return this.waitFor(callEvent, null);
  }
  
  public BlockingCall waitFor(CallEvent callEvent, Number timeout) {
    return this.waitFor(EnumSet.of(callEvent), timeout);
  }
  
  public void setDefaultTimeout(int timeout) {
    defaultTimeout = timeout;
  }
  
  public int getDefaultTimeout() {
    return defaultTimeout;
  }
}
