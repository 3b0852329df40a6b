/*
 * Keeps one observable per subscribed resource URI, recording which sessions subscribed and which
 * Resource observers each session bound. subscribe creates or reuses the Topic in the static
 * subscriptions map, adds the session and registers the Topic with the event manager, which calls
 * distribute for events whose URI starts with the topic string, or for every event when the topic
 * is "*". When the last session or last observer goes, deleteObservers notifies each session,
 * unregisters the Topic and drops it from the map.
 */
package com.zalbera.events;

import com.zalbera.Session;
import com.zalbera.schema.Resource;
import com.zalbera.util.LinkedObservable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Topic extends LinkedObservable {

    /**
     * Read from the manager when the class loads, so EventingManager must already be initialised
     * or getInstance throws; setEventSource replaces it during initialisation.
     */
    private static EventingManager eventSource = EventingManager.getInstance();

    private static Map<String, Topic> subscriptions = new ConcurrentHashMap<String, Topic>();

    public static synchronized void clearSubscriptions(Session session) {
	Iterator<Map.Entry<String, Topic>> i = subscriptions.entrySet().iterator();
	while (i.hasNext()) {
	    Map.Entry<String, Topic> e = i.next();
	    e.getValue().removeSession(session);
	}
    }

    protected static void setEventSource(EventingManager source) {
	eventSource = source;
    }

    public static synchronized Topic subscribe(Session session, String resourceUri) {
	Topic out = subscriptions.get(resourceUri);

	if (out == null) {
	    out = new Topic(session, resourceUri);
	    subscriptions.put(resourceUri, out);
	}

	if (!out.hasSession(session)) {
	    out.addSession(session);
	}

	eventSource.addTopic(out);
	return out;
    }

    public static void unsubscribe(Session session, String resourceUri) {
	Topic t = subscriptions.get(resourceUri);
	if (t != null) {
	    if (t.hasSession(session)) {
		t.removeSession(session);
	    }
	}
    }

    private Map<Session, List<Resource>> bindings = new ConcurrentHashMap<Session, List<Resource>>();
    private boolean subscribed = false;
    private String topic;

    private Topic(Session session, String uri) {
	bindings.put(session, new ArrayList<Resource>());
	topic = uri;
	session.subscribed(topic);
    }

    @Override
    public synchronized void addObserver(Observer o) {
	super.addObserver(o);
	if (o instanceof Resource) {
	    Resource r = (Resource) o;
	    // The resource's session must already be bound through subscribe, since its list is looked
	    // up in bindings.
	    bindings.get(r.getSession()).add(r);
	}
    }

    private void addSession(Session session) {
	if (!hasSession(session)) {
	    bindings.put(session, new ArrayList<Resource>());
	    session.subscribed(topic);
	}
    }

    @Override
    public synchronized void deleteObserver(Observer o) {
	super.deleteObserver(o);
	// Removing the final observer tears the whole topic down through deleteObservers.
	if (countObservers() == 0) {
	    deleteObservers();
	}
	if (o instanceof Resource) {
	    ((Resource) o).getSession().unsubscribed(topic);
	}
    }

    @Override
    public synchronized void deleteObservers() {
	super.deleteObservers();
	for (Session s : bindings.keySet()) {
	    s.unsubscribed(topic);
	}
	eventSource.removeTopic(this);
	subscriptions.remove(topic);
	bindings.clear();
    }

    public boolean disconnected() {
	return !subscribed;
    }

    protected void distribute(Event event) {
	setChanged();
	notifyObservers(event);
    }

    protected Set<Session> getSessions() {
	return bindings.keySet();
    }

    public String getTopic() {
	return topic;
    }

    protected boolean hasSession(Session session) {
	return bindings.containsKey(session);
    }

    protected void removeSession(Session session) {
	if (hasSession(session)) {
	    // Every resource bound by this session is unbound before the session's entry is dropped.
	    for (Resource r : bindings.get(session)) {
		r.unbind();
	    }
	    bindings.remove(session);

	    if (bindings.size() == 0) {
		deleteObservers();
	    }
	}
	session.unsubscribed(topic);
    }

}
