package com.zalbera.messages;

import com.zalbera.Session;
import com.zalbera.events.EventListener;
import com.zalbera.schema.Dispatch;
import com.zalbera.schema.Message;
import com.zalbera.schema.Resource;

/**
 * An {@link EventingMessage} is a {@link MessageHandler} that is bound to its
 * resource and listens to its events. Your application is notified when the
 * message is sent, when it fails and when it is deleted.
 * <br/>
 * For an example of how to use an {@link EventingMessage}, see {@link EventingMessage#EventingMessage(Session)}.
 * @see #EventingMessage(Message)
 * @see MessageHandler
 */
public abstract class EventingMessage extends MessageHandler implements EventListener {

	/**
	 * Constructor for an {@link EventingMessage} from a pre-existing {@link Message}.
	 * The message is refreshed, bound and registered as its own {@link EventListener}.
	 * @param message a pre-existing {@link Message}
	 */
	public EventingMessage(Message message) {
		// true forces a refresh, so the state is current before binding. Binding comes before the
		// listener is added, the same order create() and refresh() use.
		super(message, true);
		bind();
		addEventListener(this);
	}

	/**
	 * Constructor for a new {@link EventingMessage}. The message is bound and
	 * listens for events once {@link #create()} or {@link #refresh()} is called.
	 * <br/><br/>
	 * In the example that follows, we set a source URI, a target URI, a body
	 * and a type, then choose a {@link Dispatch} to dispatch it and log the result.
	 * <br/><br/>
	 * <pre>
	 * final EventingMessage message = new EventingMessage(zalberaSession) {
	 *  public void onMessageDeleted() {
	 *   LOG.info("EventListener. Message deleted.");
	 *  }
	 *  public void onMessageFailed() {
	 *   LOG.info("EventListener. address invalid.");
	 *  }
	 *  public void onMessageSent() {
	 *   LOG.info("EventListener. delivered.");
	 *  }
	 * };
	 * message.setSourceURI(SOURCE_URI);
	 * message.setTargetURI(TARGET_URI);
	 * message.setBody(SMS_ECHO_STRING + "Sent at: " + new Date());
	 * message.setType(Message.Type.SMS);
	 * 
	 * // and a dispatcher...
	 * message.dispatch(gateway);
	 * LOG.info(message.getJson().toJSONString());
	 * </pre>
	 * @param zalberaSession a valid {@link Session}
	 */
	public EventingMessage(Session zalberaSession) {
		// Deliberately left unbound. The create() or refresh() overrides below bind it and
		// register this object as its own listener.
		super(zalberaSession);		
	}

	/**
	 * Constructor for an {@link EventingMessage} that creates, binds and
	 * dispatches the message in one step.
	 * <br/><br/>
	 * <pre>
	 * final Type type = Message.Type.SMS;
	 * 
	 * final String targetURI = TARGET_URI;
	 * final String sourceURI = SOURCE_URI;
	 * 
	 * final String body = SMS_ECHO_STRING + (new Date()).toString();
	 * 
	 * final String subject = "subject";
	 * 
	 * final EventingMessage quickMessage =
	 * new EventingMessage(zalberaSession, gateway, type, targetURI, sourceURI, body, subject) {
	 *   public void onMessageDeleted() {
	 *     LOG.info("EventingMessage. Message deleted.");
	 * }
	 *
	 *   public void onMessageFailed() {
	 *     LOG.info("EventingMessage. Message failed.");
	 * }
	 *
	 *   public void onMessageSent() {    
	 *     LOG.info("EventingMessage. Message sent.");
	 * }
	 * };
	 * LOG.info(quickMessage.getJson().toJSONString());
	 * </pre>
	 * @param session a valid {@link Session}
	 * @param dispatcher an available {@link Dispatch}
	 * @param type the desired {@link Message.Type}
	 * @param targetURI The URI that is the target of this {@link Message}
	 * @param sourceURI The URI that is the source of this {@link Message}
	 * @param body The message body.
	 * @param subject The subject of this {@link Message}
	 */
	public EventingMessage(Session session, Dispatch dispatcher, Type type,
			String targetURI, String sourceURI, String body, String subject) {
		// The setters chain, so all fields are in place before create() runs.
		super(session);
		setTargetURI(targetURI).setSourceURI(sourceURI).setBody(body)
													 .setType(type).setSubject(subject);
		// This is the overridden create(), so the message is already bound and listening when
		// dispatch() saves it as QUEUED.
		create();
		bind();
		dispatch(dispatcher);
	}

	@Override
	public EventingMessage create() {
		// Every create re-binds and re-registers this listener. The narrowed return type keeps
		// EventingMessage through chained calls.
		super.create();bind();addEventListener(this);
		return this;
	}

	@Override
	public EventingMessage refresh() {
		// Same rebind and re-register as create(), so a refreshed message keeps delivering events
		// to this object.
		super.refresh();bind();addEventListener(this);
		return this;
	}

	public abstract void onMessageDeleted();

	public abstract void onMessageFailed();

	public abstract void onMessageSent();

	/**
	 * Maps message events onto the three callbacks. Other MessageEvent values are ignored.
	 */
	public void onEvent(Resource obj, Enum<?> messageEvent) {
		// The cast assumes only Message.MessageEvent values arrive. Any other enum throws
		// ClassCastException, and a null event throws NullPointerException at the switch.
		Message.MessageEvent m = (Message.MessageEvent)messageEvent;
		switch(m) {
		case DELETED:
			onMessageDeleted();
			break;
		case SENT:
			onMessageSent();
			break;
		case FAILED:
			onMessageFailed();
			break;
		default:
			break;
		}		
	}
}
