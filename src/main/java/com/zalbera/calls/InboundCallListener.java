package com.zalbera.calls;

import com.zalbera.Session;
import com.zalbera.events.Event;
import com.zalbera.events.Topic;
import com.zalbera.schema.Call;

import java.util.Observable;
import java.util.Observer;

/**
 * <b>InboundCallListener</b>
 * <p>
 * A registration object to catch inbound calls
 *
 *
 */
public class InboundCallListener implements Observer {
    private InboundCallHandler incomingCallHandler = null;
    private Session zalberaSession;
    private Topic subscriber;

    /**
     * Instantiate an inbound call listener. This appears as a generic Observable interface to work with the topic service
     *
     * @param session session to listen for calls on
     * @param handler inbound call handler object with a newCall(CallHandler) method to respond to new calls
     */
    protected InboundCallListener(Session session, InboundCallHandler handler) {
        this.incomingCallHandler = handler;

        zalberaSession = session;
        // Subscribes to the per-user topic, so a user id of "u1" gives "calls/u1".
        subscriber = Topic.subscribe(zalberaSession, "calls/"+session.getUserId());

        subscriber.addObserver(this);
    }


    /**
     * Stop recieving events from the inbound call listener
     */
    public void deregister() {
        // Only detaches this observer. After this, the handler receives no further calls from this
        // listener.
        subscriber.deleteObserver(this);
    }


    /**
     * Handle an update to the subscriber listening for calls
     * @param o Object - this is the Topic that's listening
     * @param arg Object - the event argument, an Event
     */
    public void update(Observable o, Object arg) {
        Event event = (Event)arg;

        // Only CREATED events for INBOUND calls reach the handler. Other event types and outbound
        // calls are ignored.
        if (event.getType().equals(Event.Type.CREATED)) {
            CallHandler c = new CallHandler(zalberaSession, event.getChanges());
            if (c.getDirection().equals(Call.Direction.INBOUND))
                this.incomingCallHandler.newCall(c);
        }
    }


}
