package com.zalbera.messages;

import com.zalbera.Session;
import com.zalbera.events.Event;
import com.zalbera.events.Topic;
import com.zalbera.schema.Message;

import java.util.Observable;
import java.util.Observer;

/**
 * Observes the per-user message topic and passes newly created messages to a single handler. It is
 * created and dropped by MessageManager.registerIncomingMessageHandler.
 */
public class IncomingMessageListener implements Observer {

  private IncomingMessageHandler incomingMessageHandler = null;
  private Session zalberaSession;
  private Topic subscriber;

  /**
   * Subscribes to the message topic of the session's user.
   * @param session the current {@link Session}
   * @param handler notified of each new incoming message
   */
  protected IncomingMessageListener(Session session, IncomingMessageHandler handler) {
  	incomingMessageHandler = handler;
  	zalberaSession = session;
  	// The topic name is "messages/" plus the user id, so user 42 gives "messages/42".
  	subscriber = Topic.subscribe(zalberaSession, "messages/"+session.getUserId());
  	subscriber.addObserver(this);
  }

  public void deregister() {
  	// Detaches only this observer from the topic. Further events are no longer passed on.
  	subscriber.deleteObserver(this);
  }

	public void update(Observable o, Object arg) {
		// Every notification is assumed to be an Event. Anything else throws ClassCastException.
		Event event = (Event)arg;
		if (event.getType().equals(Event.Type.CREATED)) {
			MessageHandler m = new MessageHandler(zalberaSession, event.getChanges());
			// Only messages whose status is NEW reach the handler. Other created events are
			// dropped silently.
			if (m.getStatus().equals(Message.Status.NEW)) {
				incomingMessageHandler.newMessage(m);
			}
		}
	}
}
