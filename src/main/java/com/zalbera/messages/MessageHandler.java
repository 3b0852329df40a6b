package com.zalbera.messages;

import com.zalbera.Session;
import com.zalbera.media.File;
import com.zalbera.rest.ZalberaHttpRequest;
import com.zalbera.schema.Dispatch;
import com.zalbera.schema.Message;

import org.json.simple.JSONObject;

/**
 * The {@link MessageHandler} is a more functional Message than the simple {@link Message}.
 * The intent of {@link MessageHandler} is to enable methods in {@link Message} that
 * return {@link Message} objects to return objects of a class that supports more
 * functionality than the simpler {@link Message} can provide.
 *
 * @see com.zalbera.schema.Message
 * @see EventingMessage
 */
public class MessageHandler extends Message {

	/**
	 * Constructor for a new {@link MessageHandler} object.
	 * 
	 * <pre>
	 *    final MessageHandler message = new MessageHandler(zalberaSession); // constructor for Message
	 *    message.setSourceURI(SOURCE_URI);
	 *    message.setTargetURI(TARGET_URI);
	 *    message.setBody(SMS_ECHO_STRING + "Sent at: " + new Date());
	 *    message.setType(Message.Type.SMS);

	 *    LOG.info(message.getJson().toJSONString()); // log output 
	 * </pre>
	 * @param zalberaSession a {@link Session}
	 */
	public MessageHandler(Session zalberaSession) {
	  super(zalberaSession);
	}

	/**
	 * Constructor that can build a {@link MessageHandler} object from a base
	 * {@link Message} the {@link Session} of which is also that of the new object.
	 *
	 * @param message a pre-existing {@link Message}
	 */
	public MessageHandler(Message message) {
		// Shares the source message's session and JSON. Copying its path into uri makes the new
		// object address the same resource.
		super(message.getSession(), message.getJson());
		uri = message.getPath();
	}

	/**
	 * Constructor that can build a {@link MessageHandler} object from a base
	 * {@link Message} but with another's {@link Session} that you can specify.
	 *
	 * <pre>
	 *    final MessageHandler message = new MessageHandler(mainSession, baseMessage);
	 * </pre>
	 * @param session a {@link Session}
	 * @param message a pre-existing {@link Message}
	 */
	public MessageHandler(Session session, Message message) {
		// The same as the constructor above, but the given session is used, so the resource is
		// read and written through that session.
		super(session, message.getJson());
		uri = message.getPath();
	}

	/**
	 * Constructor that builds a {@link MessageHandler} from the JSON
	 * representation of a message, such as the changes carried by an event.
	 * 
	 * @param zalberaSession a {@link Session} object
	 * @param messageEventResponse a {@link JSONObject} describing the message
	 */
	protected MessageHandler(Session zalberaSession, JSONObject messageEventResponse) {
		// Used for event payloads such as Event.getChanges(). Unlike the Message-based
		// constructors, uri is not assigned here.
		super(zalberaSession, messageEventResponse);
	}

	/**
	 * Constructor that can build a {@link MessageHandler} object that selects
	 * on the URI for this {@link MessageHandler}.
	 * <pre>
	 * final MessageHandler message = new MessageHandler(zalberaSession, uri);
	 * </pre>
	 * @param zalberaSession
	 * @param id - id for URI 
	 */
	public MessageHandler(Session zalberaSession, String id) {
    super(zalberaSession, id);
  }

	/**
	 * forceRefresh is passed straight through. EventingMessage passes true so its state is current
	 * before it binds.
	 */
	protected MessageHandler(Message message, boolean forceRefresh) {
    super(message, forceRefresh);
  }

	/**
	 * Get media associated with this Message with a particular
	 * accepted mimetype.
	 * <br/><br/>
	 * Here are some commands to get a media file. First
	 * we retrieve our {@link Message} from the {@link MessageManager}.
	 * We then retrieve the media from it.
	 * <br/><br/>
	 * <pre>
	 * // 0. get message manager...
	 * 
	 * // 1. get the Message.
	 * final MessageHandler message = messageManager.getMessagesByType(Message.Type.VOICE).get(0);
	 * 
	 * // 2. get media from message as a byte array...
	 * final byte[] audio = message.getMedia(AcceptType.WAV);
	 * </pre>
	 * @param accept an {@link File.AcceptType} for the media
	 * @return byte array of media bytes
	 */
	public byte[] getMedia(File.AcceptType accept) {
	  // Each call makes a new request on this message's session, and nothing is cached between
	  // calls.
	  ZalberaHttpRequest http = new ZalberaHttpRequest(getSession());
	  // The accept type is turned into the value sent with the GET through File.ACCEPT_MAP.
	  http.get(getMediaURI(), File.ACCEPT_MAP.get(accept)); 
	  return http.getResponseBytes();
	}

	/**
	 * Dispatches this message using the {@link Dispatch} service
	 * specified in the argument.
	 * @param dispatcher the {@link Dispatch} object.
	 * @return this as a {@link MessageHandler}.
	 * @see MessageManager#getDispatchers(Session zalberaSession)
	 */
	public MessageHandler dispatch(Dispatch dispatcher) {
		// The dispatcher path gets a leading slash, so a path "a/b" is stored as "/a/b".
		setDispatchService("/" + dispatcher.getPath());
		// Status and service must both be set before save(), or the dispatch is not persisted.
		setStatus(Status.QUEUED);
		save();
		return this;
	}

	/**
	 * Dispatches this message using the {@link Dispatch} service
	 * specified in the argument.
	 * @param dispatcherURI valid URI for a {@link Dispatch}
	 * @return this as a {@link MessageHandler}.
	 * @see MessageManager#getDispatchers(Session zalberaSession)
	 */
	public MessageHandler dispatch(String dispatcherURI) {
		// The URI is stored as given. No slash is added, unlike dispatch(Dispatch).
		setDispatchService(dispatcherURI);
		setStatus(Status.QUEUED);
		save();
		return this;
	}
}
