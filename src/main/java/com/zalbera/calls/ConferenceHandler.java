/*
 * Builds and drives a conference: the long constructor fills in host, participants, prompts and
 * tones and then creates it, and the other methods act on the calls sharing the conference's
 * bridge. The host's call id is found from its participant entry, so muteAllButHost can leave that
 * call talking.
 */
package com.zalbera.calls;

import com.zalbera.Session;
import com.zalbera.schema.Call;
import com.zalbera.schema.Conference;
import com.zalbera.schema.ConferenceParticipant;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@SuppressWarnings("deprecation")
public class ConferenceHandler extends Conference {
  public ConferenceHandler(Session session) {
    super(session);
  }

  public ConferenceHandler(Session session, String id) {
    super(session, id);
  }
  
  List<CallHandler> callsOnConference = null;
  
  public ConferenceHandler(Session session, String externalReference, List<String> hostTargetUri, List<List<String>> participantTargetUris, String sourceURI, Number ringTimeOut, String hostGreeting, String foilPrompt, String foilDigits, Number foilTimeOut, String holdMusic, String joinTone, String leaveTone) {
    super(session);
    setup(externalReference, hostTargetUri, participantTargetUris, sourceURI, ringTimeOut, hostGreeting, foilPrompt, foilDigits, foilTimeOut, holdMusic, joinTone, leaveTone);
  }
  
  public ConferenceHandler(Conference conference) {
    super(conference.getSession(), conference.getJson());
  }
  
  private void setup(String externalReference, List<String> hostTargetUri, List<List<String>> participantTargetUris, String sourceURI, Number ringTimeOut, String hostGreeting, String foilPrompt, String foilDigits, Number foilTimeOut, String holdMusic, String joinTone, String leaveTone) {
    this.setExternalRefId(externalReference);
    List<ConferenceParticipant> parties = new ArrayList<ConferenceParticipant>();
    // The host is always the first participant; each inner list holds one non-host participant's
    // target URIs.
    parties.add(new ConferenceParticipant().setTargetURI(hostTargetUri).setHost(true));
    for (List<String> p : participantTargetUris) {
      parties.add(new ConferenceParticipant().setTargetURI(p).setHost(false));
    }
    this.setParticipants(parties);
    this.setSourceURI(sourceURI);
    this.setRingTimeOut(ringTimeOut);
    this.setHostGreeting(hostGreeting);
    this.setFoilPrompt(foilPrompt);
    this.setFoilDigits(foilDigits);
    this.setFoilTimeOut(foilTimeOut);
    this.setHoldMusic(holdMusic);
    this.setJoinTone(joinTone);
    this.setLeaveTone(leaveTone);
    // create() runs as the last step of the constructor, after every field has been set.
    create();
  }
  
  public ConferenceHandler create() {
    super.create();
    return this;
  }
  
  public List<CallHandler> getCallsOnBridge() {
    return new CallManager(this.getSession()).getCallsOnBridge(getBridgeId());
  }
  
  public String getHostCallId() {
    String id = null;
    for (ConferenceParticipant p : getParticipants()) {
      if (p.getHost()) {
        // The host call id is the last path segment of its callURI, so a callURI ending in /abc
        // gives abc; with no host participant the result is null.
        String[] bits = p.getCallURI().split("/");
        id = bits[bits.length-1];
        break;
      }
    }
    return id;
  }
  
  public ConferenceHandler muteAllButHost() {
    String hostId = this.getHostCallId();
    for (CallHandler c : this.getCallsOnBridge()) {
      // With a null host id every call not already muted is muted; a call on hold makes mute()
      // throw, which ends the loop.
      if (!Objects.equals(c.getId(), hostId) && c.getMode() != Call.Mode.MUTE) c.mute();
    }
    return this;
  }
  
  public ConferenceHandler unmuteAll() {
    for (CallHandler c : this.getCallsOnBridge()) {
      // Calls on hold and calls on mute are both switched to TALK.
      if (c.getMode() != Call.Mode.TALK) c.talk();
    }
    return this;
  }
}
