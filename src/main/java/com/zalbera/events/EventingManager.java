package com.zalbera.events;

import com.zalbera.ZalberaException;
import com.zalbera.Session;
import com.zalbera.util.InteractionLogger;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Zalbera eventing management
 *
 */
public abstract class EventingManager {

    /**
     * Eventing implementations supported by the Zalbera Java SDK<br>
     * <br>
     * Select one when initializing in {@link EventingManager#intialize(com.zalbera.events.EventingManager.Producer)}
     *
     */
    public static enum Producer {
	XMPP, HTTP_LONG_POLL
    }

    private static Producer eventProducer;

    private static EventingManager instance = null;

    /**
     * Obtain a singleton instance of the eventing manager
     */
    public static EventingManager getInstance() {
	// This throws until intialize has run, and throws again after stop() clears the instance.
	if (instance == null) {
	    throw new ZalberaException("You must initialize the event manager first");
	}
	return instance;
    }

    public static Producer getProducer() {
	return eventProducer;
    }

    /**
     * Initialize the event manager prior to use
     */
    public static void intialize(Producer producer) {
	// Only the first call builds an instance. Later calls are ignored until stop() resets it, even
	// if they pass a different producer.
	if (instance == null) {
	    synchronized (EventingManager.class) {
		eventProducer = producer;
		switch (producer) {
		case XMPP:
		    instance = new XmppEventManager();
		    instance.running = true;
		    break;
		case HTTP_LONG_POLL:
		    instance = new HttpLongPollEventManager();
		    instance.running = true;
		}

		// Set the eventing manager for the topic to fire events to
		Topic.setEventSource(instance);
	    }
	}
    }

    /**
     * Returns whether or not the {@link EventingManager} has been initialized
     */
    public static boolean isInitialized() {
	return instance != null;
    }

    private boolean includeRawEvents = false;
    private boolean running;

    private LinkedBlockingQueue<Topic> topics = new LinkedBlockingQueue<Topic>();
    private int totalEventsReceived = 0;

    protected EventingManager() {
    }

    public void addTopic(Topic topic) {
	// Each Topic is queued at most once, so publishEvent hands an event to a given topic only
	// once.
	if (!topics.contains(topic)) {
	    topics.add(topic);
	}
    }

    /**
     * Returns the total number of events received
     */
    public int getTotalEventsReceived() {
	return totalEventsReceived;
    }

    /**
     * Returns whether or not the {@link EventingManager} is running
     */
    public boolean isRunning() {
	return running;
    }

    public void publishEvent(Event event) {
	totalEventsReceived++;

	// The event is logged before distribution, whether or not any topic matches it.
	if (InteractionLogger.isLogging()) {
	    // Log the event to the interaction logger
	    InteractionLogger.logEvent(event.getType(), event.getResourceUri(), event.getUserId(),
		    event.getOriginalResource(), event.getChanges());
	}

	Iterator<Topic> i = topics.iterator();
	while (i.hasNext()) {
	    Topic t = i.next();
	    // "*" matches every event. Any other topic is a plain prefix match, so topic "accounts/1"
	    // receives both "accounts/1/calls" and "accounts/12".
	    if (t.getTopic().equalsIgnoreCase("*") || event.getResourceUri().startsWith(t.getTopic())) {
		t.distribute(event);
	    }
	}
    }

    public void removeAllSubscriptions(Session session) {
	// The queue's iterator is weakly consistent, so sessions can be removed during the loop
	// without an exception.
	for (Topic t : topics) {
	    if (t.hasSession(session)) {
		t.removeSession(session);
	    }
	}
    }

    public void removeTopic(Topic topic) {
	topics.remove(topic);
    }

    /**
     * Whether or not to send raw events to all session bindings that can accept them<br>
     * <br>
     * Ensure you disable sending raw events during time critical events to avoid processing overhead
     */
    public boolean sendRawEvents() {
	return includeRawEvents;
    }

    /**
     * Configure whether or not end points should be sent the raw, unabridged event data for their subscriptions
     */
    public void setSendRawEvents(boolean includePayloadInEvent) {
	includeRawEvents = includePayloadInEvent;
    }

    /**
     * Stop the event manager
     */
    public void stop() {
	// Topics are removed through removeTopic so that subclass overrides run for each topic.
	// Nulling the instance makes getInstance throw until intialize is called again.
	for (Topic t : topics) {
	    this.removeTopic(t);
	}
	topics.clear();
	running = false;
	instance = null;
    }
}
