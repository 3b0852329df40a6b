package com.zalbera.messages;

import com.zalbera.ZalberaException;
import com.zalbera.Session;
import com.zalbera.rest.ZalberaHttpRequest;
import com.zalbera.schema.CollectionFilter;
import com.zalbera.schema.Dispatch;
import com.zalbera.schema.EventGroups;
import com.zalbera.schema.Filter;
import com.zalbera.schema.Manager;
import com.zalbera.schema.Message;
import com.zalbera.schema.PagedList;
import com.zalbera.schema.UnisysVoicemailNotification;
import com.zalbera.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Manager for the message collection at Message's path. It keeps a default dispatcher per type for
 * each instance and at most one incoming-message listener.
 */
public class MessageManager extends Manager {

  /**
   * Ends with a slash because the caller's directory number is appended directly after it.
   */
  private static final String SERVICES_ZALBERA_VOICEMAIL_NOTIFICATION_UNISYS = "/services/zalbera/voicemailNotification/unisys/";
  /**
   * Static. It holds the list for the session that last loaded it and is fetched again when a
   * different session asks.
   */
  private static List<Dispatch> dispatchers = null;
  private static Session dispatchersSession = null;
  /**
   * Null until the first lookup in getDefaultDispatcher or a call to the matching setter.
   */
  private Dispatch defaultEmailDispatcher = null;
  private Dispatch defaultImDispatcher = null;
  private Dispatch defaultSmsDispatcher = null;
  /**
   * Non-null only while an incoming handler is registered.
   */
  private IncomingMessageListener messageListener = null;

	/**
	 * Loads the dispatcher list lazily. An empty list is cached too, so later lookups keep finding
	 * nothing.
	 */
	private static List<Dispatch> getDispatchers(Session zalberaSession) {
		if (dispatchers == null || dispatchersSession != zalberaSession) {
			dispatchers = new DispatchManager(zalberaSession).getAllDispatchers();
			dispatchersSession = zalberaSession;
		}
		return dispatchers;
	}

	public MessageManager(Session session) {
	  // The collection path is taken from a throwaway Message on this session.
	  super(session, new Message(session).getPath());
	}

	/**
	 * Creates a Message and queues it on the default dispatcher for the given type.
	 * @param type the {@link Message.Type}
	 * @param dispatchType the {@link Dispatch.Type} used to pick the dispatcher
	 * @param sender
	 * @param recipient
	 * @param subject optional subject
	 * @param body the body text, or null to use bodyUri
	 * @param bodyUri
	 * @param bodyType optional {@link Message.ContentType}
	 * @return a {@link MessageHandler} object
	 */
  private MessageHandler createAndDispatchMessage(Message.Type type,
																									Dispatch.Type dispatchType,
                                                  String sender,
                                                  String recipient,
                                                  String subject,
                                                  String body,
                                                  String bodyUri,
                                                  Message.ContentType bodyType) {
  	// The default dispatcher is looked up before create(). If none exists, ZalberaException is
  	// thrown and nothing is created on the server.
  	MessageHandler m = new MessageHandler(getSession());
    m.setType(type);
    m.setSourceURI(sender);
    m.setTargetURI(recipient);
    // A null subject or content type leaves that field unset rather than clearing it.
    if (subject != null) {m.setSubject(subject);}
    if (bodyType != null) {m.setContentType(bodyType);}
    // Exactly one of body and bodyUri is set. A null body makes bodyUri the content, even if
    // bodyUri is null as well.
    if (body == null) {
    	m.setBodyURI(bodyUri);
    } else {
    	m.setBody(body);
    }
    // The message is created already QUEUED with its dispatch service, in a single create.
    m.setDispatchService(getDefaultDispatcher(dispatchType).getId())
    	.setStatus(Message.Status.QUEUED)
    	.create();
    return m;
  }

  /**
   * Gets all messages associated with the current
   * {@link Session#getUserId()} and {@link Session#getAccount()}
   * <br/><br/>
   * <pre>
   * public static List<MessageHandler> getAllMessages(MessageManager messageManager) {
   *   return messageManager.getAllMessages();
   * }
   * </pre>
   * @return a List of {@link MessageHandler}
   */
	public List<MessageHandler> getAllMessages() {
		// A null filter returns all messages for the session.
		return getCollection(null);
	}

   /**
    * Gets all messages for a range
    * <br/><br/>
    * <pre>
    * public static PagedList<MessageHandler> getAllMessages(MessageManager messageManager, Integer from, Integer to) {
    *    return messageManager.getAllMessages(from, to);
    * }
    * </pre>
    * @param firstInRange a base 0 integer
    * @param lastInRange and integer greater than from
    * @return a List of {@link MessageHandler}
    */
	public PagedList<MessageHandler> getAllMessages(Number firstInRange, Number lastInRange) {
		// The unchecked cast holds only if a ranged query returns a PagedList. Otherwise it throws
		// ClassCastException.
		return (PagedList<MessageHandler>) getCollection(new CollectionFilter(firstInRange, lastInRange));
	}

	/**
	 * Gets a {@link Message} Collection by filter parameters specified
	 * in {@link CollectionFilter}.
	 * 
	 * @param collectionFilter the filter to apply to the current query.
	 * @return a List of {@link MessageHandler}s
	 */
	public List<MessageHandler> getCollection(CollectionFilter collectionFilter) {
		// Filter fields are checked against Message.filterMap before any request. getAllMessages
		// passes null here, so validation must accept a null filter.
		Util.validateFilter(collectionFilter, Message.filterMap);
		return (List<MessageHandler>) super.getCollection(collectionFilter, MessageHandler.class);
	}
	
	/**
	 * Lazy per-type default. A dispatcher set through a setter wins over the lookup. A failed
	 * lookup is not cached, so every call scans again and throws again.
	 */
	private Dispatch getDefaultDispatcher(Dispatch.Type dispatchType) {
		Dispatch out = null;
		// A null dispatchType throws NullPointerException here. A type other than EMAIL, SMS or IM
		// leaves out null and falls through to the exception.
		switch (dispatchType) {
		case EMAIL:
			if (defaultEmailDispatcher == null) {
				defaultEmailDispatcher = getFirstDispatcher(dispatchType);
			}
			out = defaultEmailDispatcher;
			break;
		case SMS:
			if (defaultSmsDispatcher == null) {
				defaultSmsDispatcher = getFirstDispatcher(dispatchType);
			}
			out = defaultSmsDispatcher;
			break;
		case IM:
			if (defaultImDispatcher == null) {
				defaultImDispatcher = getFirstDispatcher(dispatchType);
			}
			out = defaultImDispatcher;
			break;
		}
		if (out == null) {
			// The message names the type through Dispatch.typeMap.
			throw new ZalberaException("Could not find a dispatcher to send " + Dispatch.typeMap.get(dispatchType));
		}
		return out;
	}

	/**
	 * Gets all messages that have been deleted from the current
	 * {@link Session#getUserId()} and {@link Session#getAccount()}
	 * <br/><br/>
	 * <pre>
	 * public static List<MessageHandler> getDeletedMessages(MessageManager messageManager) {
	 *   return (List<MessageHandler>)messageManager.getDeletedMessages();
	 * }
	 * </pre>
	 * @return a List of {@link MessageHandler}s
	 */
	public List<MessageHandler> getDeletedMessages() {
  	// Status-only query. The type is null, so no type filter is added.
  	return getMessagesByStatusAndType(Message.Status.DELETED, null);
	}

   /**
    * Gets all messages that have been deleted for a range
    * @param firstInRange a base 0 integer
    * @param lastInRange and integer greater than from
    * @return a List of {@link MessageHandler}s
    */
  public List<MessageHandler> getDeletedMessages(Number firstInRange, Number lastInRange) {
      return getMessagesByStatusAndType(Message.Status.DELETED, null, firstInRange, lastInRange);
  }

  /**
   * Used to find the first dispatcher that will also handle the desired {@link Dispatch.Type}.
   * @param type
   * @return null if there is no associated dispatcher
   */
	private Dispatch getFirstDispatcher(Dispatch.Type type) {
    // The first dispatcher in list order that supports the type wins. A dispatcher can list
    // several types, since getType() is tested with contains.
    Dispatch out = null;
		for (Dispatch d : getDispatchers(getSession())) {
			if (d.getType().contains(type)) {
				out = d;
				break;
			}
		}
		return out;
	}

  /**
   * Gets a list of messages by status.
   * @param status Status.NEW, Status.DELETED, etc.
   * @return a List of {@link MessageHandler}s
   */
  public List<MessageHandler> getMessagesByStatus(Message.Status status) {
  	return getMessagesByStatusAndType(status, null);
  }

  /**
   * Gets a list of messages by status and type, like a list of VOICEMAIL MESSAGEs with
   * a specific status.
   * @param status Status.NEW, Status.DELETED, etc.
   * @param type Message.Type.VOICEMAIL, Message.Type.SMS, etc.
   * @return a List of {@link MessageHandler}s
   */
  public List<MessageHandler> getMessagesByStatusAndType(Message.Status status, Message.Type type) {
  	// Null bounds mean the result is not paged.
  	return getMessagesByStatusAndType(status, type, null, null);
  }

    /**
     * Gets a list of messages by status and type, like a list of VOICEMAIL MESSAGEs with
     * a specific status, optionally for a range.
     * @param status Status.NEW, Status.DELETED, etc.
     * @param type Message.Type.VOICEMAIL, Message.Type.SMS, etc.
     * @param firstInRange a base 0 integer, or null
     * @param lastInRange and integer greater than from, or null
     * @return a List of {@link MessageHandler}s
     */
    public List<MessageHandler> getMessagesByStatusAndType(Message.Status status, Message.Type type, Number firstInRange, Number lastInRange) {
      // With both status and type null the filter list is empty. The wire values come from
      // Message.statusMap and typeMap.
      CollectionFilter c;
      List<Filter> f = new LinkedList<Filter>();
      if (status != null) {
      	f.add(new Filter("status", Message.statusMap.getKey(status), Filter.CombinationOperator.OR));
      }
      if (type != null) {
      	f.add(new Filter("type", Message.typeMap.getKey(type), Filter.CombinationOperator.AND));
      }
    	// Paging applies only when both bounds are given. A single bound is ignored.
    	if (firstInRange != null && lastInRange != null) {
        c = new CollectionFilter(f, firstInRange, lastInRange);
    	} else {
        c = new CollectionFilter(f);
    	}
      return getCollection(c);
    }

    /**
    * Gets a list of all messages by {@link Message.Type}, like a list of
    * {@link Message.Type#SMS} messages.
    * @param type Message.Type.VOICEMAIL, Message.Type.SMS, etc.
    * @return a List of {@link MessageHandler}s
    */
    public List<MessageHandler> getMessagesByType(Message.Type type) {
    	return getMessagesByStatusAndType(null, type, null, null);
    }

    /**
     * Gets all {@link Message}s for a given callId.
     * <br/><br/>
     * <pre>
     * public static List<MessageHandler> getMessagesForCall(MessageManager messageManager, String callId) {
     * 	return messageManager.getMessagesForCall(callId);
     * }
     * </pre>
     * @param callId a call id
     * @return a List of {@link MessageHandler}s associated with this call.
     */
    public List<MessageHandler> getMessagesForCall(String callId) {
    	return getCollection(new CollectionFilter("callId", callId));
    }

    /**
     * Gets all {@link MessageHandler}s that have a certain label set
     * and returns them in a List.
     * <br/><br/>
     * <pre>
     * public static List<MessageHandler> getMessagesForLabel(MessageManager messageManager, String label) {
     *  return messageManager.getMessagesForLabel(label);
     * }
     * </pre>
     * @param label a label to search for
     * @return a List of {@link MessageHandler}s
     */
    public List<MessageHandler> getMessagesForLabel(String label) {
    	// A single label is wrapped in an immutable one-element list.
    	return getMessagesForLabels(Collections.singletonList(label));
    }

    /**
     * Gets all {@link MessageHandler}s that have a set of labels set and returns
     * them in a List.
     * <br/><br/>
     * <pre>
     * public static List<MessageHandler> getMessagesForLabels(MessageManager messageManager, List<String> labels) {
     * 	return messageManager.getMessagesForLabels(labels);
     * }
     * </pre>
     * @param labels a List of labels to search for
     * @return a List of {@link MessageHandler}s
     */
    public List<MessageHandler> getMessagesForLabels(List<String> labels) {
    	return getCollection(new CollectionFilter("labels", labels));
    }

    /**
     * Gets all {@link MessageHandler}s created on or after a given {@link Date},
     * optionally restricted to a {@link Message.Type}.
     * @param since a valid date
     * @param type the message type, or null for all types
     * @return a List of {@link MessageHandler}s
     */
    public List<MessageHandler> getMessagesSinceDate(Date since, Message.Type type) {
    	List<Filter> filters = new ArrayList<Filter>();
    	// GREATER_THAN_OR_EQUAL makes the since date inclusive.
    	filters.add(new Filter("createDate", Filter.Operator.GREATER_THAN_OR_EQUAL, since));
    	if (type != null) {
    		filters.add(new Filter("type", Message.typeMap.getKey(type)));
    	}
    	return getCollection(new CollectionFilter(filters));
    }

    /**
    * Gets all undeleted voice mail messages with a filter
    * on the server-side.
    *
    * @return a List of {@link MessageHandler}s
    */
    public List<MessageHandler> getUndeletedVoicemail() {
    	List<Filter> filters = new ArrayList<Filter>();
    	// These wire values are written out literally, so a change to Message.statusMap or typeMap
    	// does not reach them.
    	filters.add(new Filter("status", Filter.Operator.NOT_EQUALS, "deleted"));
    	filters.add(new Filter("type", "voice"));
      return getCollection(new CollectionFilter(filters));
    }


  /**
   * Gets all new messages for the current
   * {@link Session#getUserId()} and {@link Session#getAccount()}
   * <br/><br/>
   * <pre>
   * public static List<MessageHandler> getNewReceivedMessages(MessageManager messageManager) {
   *   return messageManager.getReceivedMessages();
   * }
   * </pre>
   * @return a List of {@link MessageHandler}s
   */
		public List<MessageHandler> getReceivedMessages() {
			// Received means status NEW.
			List<MessageHandler> messages = getMessagesByStatusAndType(Message.Status.NEW, null);
			return messages;
		}

    /**
    * Gets all new messages for a range
    * <br/><br/>
    * <pre>
    * public static PagedList<MessageHandler> getNewReceivedMessages(MessageManager messageManager, Integer from, Integer to) {
    *    return messageManager.getReceivedMessages(from, to);
    * }
    * </pre>
    * @param firstInRange a base 0 integer
    * @param lastInRange and integer greater than from
    * @return a PagedList of {@link MessageHandler}s
    */
    public PagedList<MessageHandler> getReceivedMessages(Number firstInRange, Number lastInRange) {
      // Same unchecked PagedList cast as getAllMessages(Number, Number). It holds only for a
      // ranged query.
      return (PagedList<MessageHandler>)getMessagesByStatusAndType(Message.Status.NEW, null, firstInRange, lastInRange);
    }

		@SuppressWarnings("unchecked")
		protected PagedList<MessageHandler> getSelection(Number firstInRange, Number lastInRange) {
			// Narrows the superclass selection to MessageHandler elements.
			return (PagedList<MessageHandler>)super.getSelection(firstInRange, lastInRange, MessageHandler.class);
		}

  /**
   * Gets all messages that have been dispatched.
   * @return a List of {@link MessageHandler}s
   */
  public List<MessageHandler> getSentMessages() {
  	// Sent means status DISPATCHED.
  	return getMessagesByStatusAndType(Message.Status.DISPATCHED, null);
  }

  /**
   * Gets all sent messages for a range
   * @param firstInRange a base 0 integer
   * @param lastInRange and integer greater than from
   * @return a List of {@link MessageHandler}s
   */
  public PagedList<MessageHandler> getSentMessages(Number firstInRange, Number lastInRange) {
    return (PagedList<MessageHandler>)getMessagesByStatusAndType(Message.Status.DISPATCHED, null, firstInRange, lastInRange);
  }
  
  /**
   * A non-null handler takes effect only when none is registered, so a second handler is ignored.
   * To replace one, pass null first. Passing null with no listener does nothing.
   */
  public void registerIncomingMessageHandler(IncomingMessageHandler incomingMessageHandler) {
  	if (messageListener != null && incomingMessageHandler == null) {
  		messageListener.deregister();
  		messageListener = null;
    } else if (messageListener == null && incomingMessageHandler != null) {
    	messageListener = new IncomingMessageListener(getSession(), incomingMessageHandler);
    }
  }

	/**
	 * Sends an email, adding the mailto: scheme to the sender and
	 * the destination where it is missing.
	 * @param email the address of the sender
	 * @param destination the address of the intended target
	 * @param subject
	 * @param body
	 * @param contentStyle the {@link Message.ContentType} of the body
	 * @see #sendHtmlEmail(String, String, String, String)
	 * @return a new {@link MessageHandler}
	 */
	public MessageHandler sendEmail(String email, String destination, String subject,
																	String body, Message.ContentType contentStyle) {
		String d = destination;
		String e = email;
		if (!destination.startsWith("mailto:")) {
			d = "mailto:" + destination;
		}
		if (!email.startsWith("mailto:")) {
			e = "mailto:" + email;
		}
		// Uses BODY_TEXT, so body is sent as text and never as a URI.
		return sendEmail(e, d, subject, body, Message.BodyType.BODY_TEXT, contentStyle);
	}

  /**
   * Sends an outgoing HTML email with a specific HTML body.
   * @param email
   * @param destination
   * @param subject
   * @param htmlBody
   * @see #sendEmail(String, String, String, String, Message.ContentType)
   * @return a new {@link MessageHandler}
   */
  public MessageHandler sendHtmlEmail(String email, String destination, String subject,
																				String htmlBody) {
    // No mailto: prefixing happens here. Callers must pass addresses in final form.
    return sendEmail(email, destination, subject, htmlBody, Message.BodyType.BODY_TEXT, Message.ContentType.TEXT_HTML);
  }

	/**
	 * Sends an outgoing plain text email.
	 * @param email
	 * @param destination
	 * @param subject
	 * @param body
	 * @return a new {@link MessageHandler}
	 */
	public MessageHandler sendEmail(String email, String destination, String subject,
																	String body) {
		return sendEmail(email, destination, subject, body, Message.BodyType.BODY_TEXT, Message.ContentType.TEXT_PLAIN);
	}

	public MessageHandler sendEmail(String email, String destination, String subject,
																	String bodyUri, Message.BodyType bodyType, Message.ContentType contentType) {
		// Only BODY_URI routes the string into bodyUri. Any other value, null included, sends it
		// as text. Reference comparison is exact for enum constants.
		return (Message.BodyType.BODY_URI == bodyType) ?
  		createAndDispatchMessage(Message.Type.EMAIL, Dispatch.Type.EMAIL, email, destination, subject, null, bodyUri, contentType) :
  		createAndDispatchMessage(Message.Type.EMAIL, Dispatch.Type.EMAIL, email, destination, subject, bodyUri, null, contentType);
	}

	/**
	 * Sends an instant message.
	 * @param email the sender
	 * @param destination the destination
	 * @param body the body text
	 * @return a {@link MessageHandler} that is sent
	 */
	public MessageHandler sendIm(String email, String destination, String body) {
		return sendIm(email, destination, body, Message.BodyType.BODY_TEXT);
	}

	/**
	 * Sends an instant message.
	 * @param email the sender
	 * @param destination the destination
	 * @param body the body text or a body URI
	 * @param bodyType {@link Message.BodyType}
	 * @return a {@link MessageHandler} that is sent
	 */
	public MessageHandler sendIm(String email, String destination, String body,
																Message.BodyType bodyType) {
		// Same routing as for email. IM messages get no subject and no content type.
		return (Message.BodyType.BODY_URI == bodyType) ?
	  		createAndDispatchMessage(Message.Type.IM, Dispatch.Type.IM, email, destination, null, null, body, null) :
	  		createAndDispatchMessage(Message.Type.IM, Dispatch.Type.IM, email, destination, null, body, null, null);
	}

	/**
	 * Creates a message with the specified body and dispatches it
	 * through the given {@link Dispatch}.
	 * <pre>
	 *    public static Message sendSms(MessageManager messageManager, Dispatch dispatcher, String fromPhone, String toPhone, String smsBody) {
     *       Message message = messageManager.sendSms(dispatcher, fromPhone, toPhone, smsBody);
     *       REPORTER.log("message id: " + message.getId());
     *       REPORTER.log("message status: " + message.getStatus());
     *       return message;
     *   }
	 * </pre>
	 * @param dispatcher a valid {@link Dispatch}
	 * @param normalizedSenderUri the URI of the sender
	 * @param normalizedRecipientURI the URI that the {@link MessageHandler} will go to
	 * @param body the body to send.
	 * @return the {@link MessageHandler} object as it was sent.
	 */
	public MessageHandler sendSms(Dispatch dispatcher, String normalizedSenderUri, String normalizedRecipientURI, String body) {
		// Created first, then dispatch() sets the service and QUEUED status and saves again, so
		// the message is written to the server twice.
		Message m = new MessageHandler(getSession());
		m.setType(Message.Type.SMS).setSourceURI(normalizedSenderUri)
									.setTargetURI(normalizedRecipientURI).setBody(body).create();
		return ((MessageHandler)m).dispatch(dispatcher);
	}

	/**
	 * Creates a message with the specified body or body URI and dispatches it
	 * through the given {@link Dispatch}.
	 * @param dispatcher a valid {@link Dispatch}
	 * @param normalizedSenderUri the URI of the sender
	 * @param normalizedRecipientURI the URI that the {@link MessageHandler} will go to
	 * @param body the body or body URI to send.
	 * @param bodyType whether the body is a URI or a body
	 * @return the {@link MessageHandler} as it was sent
	 */
  public MessageHandler sendSms(Dispatch dispatcher, String normalizedSenderUri, String normalizedRecipientURI, String body, Message.BodyType bodyType) {
    Message m = new MessageHandler(getSession());
  	// A null bodyType is treated as text.
  	if (Message.BodyType.BODY_URI == bodyType) {
  		m.setType(Message.Type.SMS).setSourceURI(normalizedSenderUri)
  									.setTargetURI(normalizedRecipientURI).setBodyURI(body).create();
  	} else {
  		m.setType(Message.Type.SMS).setSourceURI(normalizedSenderUri)
  									.setTargetURI(normalizedRecipientURI).setBody(body).create();
  	}
  	return ((MessageHandler)m).dispatch(dispatcher);
  }

	/**
	 * Sends an outgoing sms through the default SMS dispatcher.
	 * @param email the sender
	 * @param destination the recipient
	 * @param body the body text or a body URI
	 * @param bodyType whether the body is a URI or a body
	 * @return a new {@link MessageHandler}
	 */
	public MessageHandler sendSms(String email, String destination, String body,
																Message.BodyType bodyType) {
		// Only BODY_URI routes the string into bodyUri. Anything else, null included, sends it as
		// text.
		return (Message.BodyType.BODY_URI == bodyType) ?
	  		createAndDispatchMessage(Message.Type.SMS, Dispatch.Type.SMS, email, destination, null, null, body, null) :
	  		createAndDispatchMessage(Message.Type.SMS, Dispatch.Type.SMS, email, destination, null, body, null, null);
	}

	/**
	 * Sends an SMS with the given text through the default SMS dispatcher.
	 * @param email a valid URI for a sender of this {@link Message}
	 * @param destination the valid mobile URI of the recipient
	 * @param body the actual SMS body to be sent.
	 * @return a {@link MessageHandler}.
	 */
	public MessageHandler sendSms(String email, String destination, String body) {
		// May throw ZalberaException if no SMS dispatcher exists and none was set.
		return createAndDispatchMessage(Message.Type.SMS, Dispatch.Type.SMS, email, destination, null, body, null, null);
	}

	public MessageManager setDefaultImDispatcher(Dispatch dispatcher) {
		// A dispatcher lacking the IM type is rejected and the previous default stays. A null
		// dispatcher throws NullPointerException.
		if (dispatcher.getType().contains(Dispatch.Type.IM)) {
			defaultImDispatcher = dispatcher;
		} else {
			throw new ZalberaException("You must specify a Dispatch with type IM");
		}
		return this;
	}

	public MessageManager setEmailDispatcher(Dispatch dispatcher) {
		// Same check for EMAIL. On rejection the previous default stays unchanged.
		if (dispatcher.getType().contains(Dispatch.Type.EMAIL)) {
			defaultEmailDispatcher = dispatcher;
		} else {
			throw new ZalberaException("You must specify a Dispatch with type EMAIL");
		}
		return this;
	}

	/**
	 * Sets the dispatcher used by default when sending SMS messages.
	 * @param dispatcher a valid {@link Dispatch} object of type SMS
	 * @return <code>this as a MessageManager.</code>
	 */
	public MessageManager setSmsDispatcher(Dispatch dispatcher) {
		// Same check for SMS. On rejection the previous default stays unchanged.
		if (dispatcher.getType().contains(Dispatch.Type.SMS)) {
			defaultSmsDispatcher = dispatcher;
		} else {
			throw new ZalberaException("You must specify a Dispatch with type SMS");
		}
		return this;
	}

  public MessageManager postVoicemailNotification(String uri, UnisysVoicemailNotification notification) {
    ZalberaHttpRequest http = new ZalberaHttpRequest(getSession());
    // No separator is added, so a leading slash on uri gives a doubled slash. The body is the
    // notification's getChanges() as a JSON string.
    http.post(SERVICES_ZALBERA_VOICEMAIL_NOTIFICATION_UNISYS + uri, notification.getChanges().toJSONString());
  	return this;
  }

	/**
	 * Deletes the {@link UnisysVoicemailNotification} resource for a directory number.
	 * @param uri the directory number
	 * @return this as a MessageManager
	 */
	@Deprecated
	public MessageManager deletetVoicemailNotification(String uri) {
	    // Performs the same request as deleteVoicemailNotification.
	    ZalberaHttpRequest http = new ZalberaHttpRequest(getSession());
	    http.delete(SERVICES_ZALBERA_VOICEMAIL_NOTIFICATION_UNISYS + uri);
		return this;
	}

	/**
	 * Deletes the {@link UnisysVoicemailNotification} resource for a directory number.
	 * @param uri the directory number
	 * @return this as a MessageManager
	 */
	public MessageManager deleteVoicemailNotification(String uri) {
    ZalberaHttpRequest http = new ZalberaHttpRequest(getSession());
    http.delete(SERVICES_ZALBERA_VOICEMAIL_NOTIFICATION_UNISYS + uri);
		return this;
	}
	
	public EventGroups updateEventGroups(Message message, EventGroups eventGroups) {
    // Event groups sit under the message path, so path "messages/1" becomes
    // "messages/1/eventgroups".
    String path = new StringBuffer(message.getPath()).append("/eventgroups").toString();
		return super.updateEventGroups(path, eventGroups);
	}

}
