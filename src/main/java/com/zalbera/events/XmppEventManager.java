package com.zalbera.events;

import com.zalbera.Session;

/**
 * Implementation of the {@link EventingManager} interface using XMPP as a channel for transfer of events
 *
 */
public class XmppEventManager extends EventingManager {

    protected XmppEventManager() {
	XmppBootstrapper.bootstrap();
    }

    @Override
    public void addTopic(Topic topic) {
	super.addTopic(topic);

	// getSession is called only for its side effect: it creates, shares or reconnects the XMPP
	// connection for each of the topic's sessions.
	for (Session s : topic.getSessions()) {
	    @SuppressWarnings("unused")
	    XmppSession xSession = XmppSession.getSession(s);
	}
    }

    @Override
    public void removeTopic(Topic topic) {
	super.removeTopic(topic);
    }

    @Override
    public void stop() {
	// Only the XMPP connections are closed. The topics and the singleton instance are left as they
	// are.
	XmppSession.disconnectAll();
    }
}
