/*
 * Creates and fetches conferences for one session and updates their event groups. The string-based
 * createConference turns single URIs into one-element lists and hands off to the list-based form.
 */
package com.zalbera.calls;

import com.zalbera.Session;
import com.zalbera.schema.Conference;
import com.zalbera.schema.EventGroups;
import com.zalbera.schema.Manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConferenceManager extends Manager {
  public ConferenceManager(Session session) {
    super(session, new Conference(session).getPath());
  }
  
  public ConferenceHandler createConference(String externalReference, List<String> hostTargetUri, List<List<String>> participantTargetUris, String sourceURI, Number ringTimeOut, String hostGreeting, String foilPrompt, String foilDigits, Number foilTimeOut, String holdMusic, String joinTone, String leaveTone) {
    return new ConferenceHandler(this.getSession(), externalReference, hostTargetUri, participantTargetUris, sourceURI, ringTimeOut, hostGreeting, foilPrompt, foilDigits, foilTimeOut, holdMusic, joinTone, leaveTone);
  }
  
  public ConferenceHandler createConference(String externalReference, String hostTargetUri, List<String> participantTargetUris, String sourceURI, Number ringTimeOut, String hostGreeting, String foilPrompt, String foilDigits, Number foilTimeOut, String holdMusic, String joinTone, String leaveTone) {
    List<List<String>> parties = new ArrayList<List<String>>();
    // Each participant URI becomes its own one-element list, and the host URI is wrapped the same
    // way, so both overloads build the conference through one path.
    for (String p : participantTargetUris) {
      parties.add(Collections.singletonList(p));
    }
    return createConference(externalReference, Collections.singletonList(hostTargetUri), parties, sourceURI, ringTimeOut, hostGreeting, foilPrompt, foilDigits, foilTimeOut, holdMusic, joinTone, leaveTone);
  }
  
  public ConferenceHandler getConference (String id) {
    return new ConferenceHandler(this.getSession(), id);
  }
  
  public EventGroups updateEventGroups(Conference conference, EventGroups eventGroups) {
    // A conference's event groups sit under its own path plus /eventgroups.
    String path = new StringBuffer(conference.getPath()).append("/eventgroups").toString(); 
    return super.updateEventGroups(path, eventGroups);
  }
}
