/*
 * Manages the XMPP connections that deliver Zalbera events, shared by every Session with the same
 * logged-on user id through a static two-way map. Connecting logs in with a fresh random resource
 * id, subscribes to or creates the pubsub node for that id, then sends an activation IQ and waits
 * briefly for a reply carrying a session id. Items published to the node reach the item listener,
 * are parsed from XML into an Event and passed to the EventingManager captured at construction.
 * removeSession disconnects only once no other Session still maps to the same XmppSession.
 */
package com.zalbera.events;

import com.zalbera.Session;
import com.zalbera.Settings;
import com.zalbera.util.BiDirectionalMap;
import com.zalbera.util.Constants;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.pubsub.AccessModel;
import org.jivesoftware.smackx.pubsub.ConfigureForm;
import org.jivesoftware.smackx.pubsub.FormType;
import org.jivesoftware.smackx.pubsub.ItemPublishEvent;
import org.jivesoftware.smackx.pubsub.Node;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jivesoftware.smackx.pubsub.listener.ItemEventListener;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Wrapper for the Smack API to send the correct control packets to activate a user session in communicator
 *
 */
public class XmppSession {
    //Messages
    private static final String XMPP_ACTIVATE_SESSION = "<query xmlns=\"jabber:iq:register\" action=\"activate_session\" />";
    private static final String XMPP_CONNECTED_LOG = "Connected to XMPP server at %s";
    private static final String XMPP_CONNECTION_ATTEMPT = "Trying to connect to XMPP server at %s";
    private static final String XMPP_CONNECT_ERROR = "Could not connect to xmpp server at %s";
    private static final String XMPP_DISCONNECTED_LOG = "disconnected from XMPP server at %s";

    private static final String XMPP_EVENT_LOG = "Received XMPP event -  %s";
    private static final String XMPP_LOGIN_ERROR = "Could not login to xmpp server at %s with username %s";
    private static final String XMPP_LOGIN_LOG = "Logged on to XMPP server as %s";
    /**
     * Number of 100 ms polling rounds in IQPacketListener.getSessionId.
     */
    private static final int XMPP_MAX_WAITING_TIMEOUT = 3;
    private static final String XMPP_PARSE_ERROR = "Could not parse XML string %s";
    private static final String XMPP_PUBSUB_PREFIX = "pubsub.";
    private static final String XMPP_SUBSCRIBED_LOG = "Subscribed to node %s";
    private static final String XMPP_SUBSCRIBE_ERROR = "Could not subscribe to node %s";
    /**
     * Shared by all instances and rewritten on every connect; it names both the XMPP login
     * resource and the pubsub node /resource/ followed by the id.
     */
    private static String resourceId;
    /**
     * Raised when getSession opens a new connection and lowered when removeSession disconnects the
     * last Session mapped to one.
     */
    private static int sessionCount;


    /**
     * Several Zalbera sessions can map to one XmppSession when they share a logged-on user. The
     * connection closes only when the last of them is removed.
     */
    private static BiDirectionalMap<Session, XmppSession> connections = new BiDirectionalMap<Session, XmppSession>();
    /**
     * Captures the text between sessionId tags in the activation reply; the greedy group runs to
     * the last closing tag in the string.
     */
    private static final Pattern XMPP_SESSION_ID_PATTERN = Pattern.compile("<sessionId>(.*)</sessionId>");

    public static XmppSession getSession(Session session) {
	// Lookup order: a direct mapping for this Session, then a connection already opened for
	// another Session with the same logged-on user id, then a new connection.
	XmppSession out = connections.get(session);
	if (out == null) {
	    Iterator<Map.Entry<Session, XmppSession>> cns = connections.entrySet().iterator();
	    while (cns.hasNext()) {
		Map.Entry<Session, XmppSession> e = cns.next();
		if (e.getKey().getLoggedOnUserId().equals(session.getLoggedOnUserId())) {
		    out = e.getValue();
		    // Maps this Session to the shared connection so later lookups hit directly and
		    // removeSession sees it as a sharer.
		    connections.put(session, out);
		    break;
		}
	    }
	}

	if (out == null) {
	    out = new XmppSession(session);
	    connections.put(session, out);
	    sessionCount += 1;
	}

	// A reused connection that has dropped is reconnected in place, which replaces its
	// XMPPConnection and logs in again with a new resource id.
	if (!out.xmpp.isConnected()) {
	    // Auto reconnect
	    out.connect(session);
	}
	return out;
    }

    /**
     * Disconnect and remove the session for the supplied zalbera session
     *
     * @param session
     */
    public static void removeSession(Session session) {
	// The mapping is removed first, so the scan only sees other Sessions. For Sessions A and B
	// sharing one connection, removing A finds B and keeps it open; removing B then disconnects
	// and lowers sessionCount.
	XmppSession xs = connections.remove(session);
	if (xs != null) {
	    synchronized (xs) {
		Iterator<Map.Entry<Session, XmppSession>> cns = connections.entrySet().iterator();

		boolean last = true;
		while (cns.hasNext()) {
		    Map.Entry<Session, XmppSession> e = cns.next();
		    if (e.getValue().equals(xs)) {
			last = false;
			break;
		    }
		}
		if (last) {
		    xs.disconnect();
		    sessionCount -= 1;
		}
	    }
	}
    }

    public static int getSessionCount() {
	return sessionCount;
    }

    private String sessionId;

    public String getSessionId() {
	return this.sessionId;
    }

    public static void disconnectAll() {
	// Passes the mapped Sessions one by one to removeSession, whose last-sharer check decides when
	// a connection is disconnected.
	Iterator<Map.Entry<Session, XmppSession>> cns = connections.entrySet().iterator();
	while (cns.hasNext()) {
	    Map.Entry<Session, XmppSession> e = cns.next();
	    removeSession(e.getKey());
	}
    }

    private XMPPConnection xmpp;

    private final IQPacketListener iqPacketListener = new IQPacketListener();

    /**
     * One factory per XmppSession; receiveEvent sets its DOCTYPE feature before each parse.
     */
    private DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

    /**
     * Smack calls this for items published to the subscribed node; each item's payload XML is
     * handed to receiveEvent.
     */
    private ItemEventListener listener = new ItemEventListener() {
	@SuppressWarnings("rawtypes")
	@Override
	public void handlePublishedItems(ItemPublishEvent items) {
	    for (Object item : items.getItems()) {
		receiveEvent(((PayloadItem) item).getPayload().toXML());
	    }
	}

    };

    private PubSubManager manager = null;
    private EventingManager eventTarget;

    /**
     * connect runs before the manager is captured, so a failed connection throws before
     * eventTarget is set; EventingManager must already be initialised or getInstance throws.
     */
    private XmppSession(Session session) {
	connect(session);
	this.eventTarget = EventingManager.getInstance();
    }

    private void connect(Session session) {

	// Setup the connection
	xmpp = new XMPPConnection(new ConnectionConfiguration(Settings.getXmppHost(),
		Settings.getXmppPort()));
	// Cleared so subscribeToNode builds a PubSubManager for this new connection instead of reusing
	// one bound to the previous connection.
	manager = null;
	try {
	    Constants.LOG.info(String.format(XMPP_CONNECTION_ATTEMPT, xmpp.getServiceName()));
	    xmpp.connect();
	    Constants.LOG.info(String.format(XMPP_CONNECTED_LOG, xmpp.getServiceName()));
	} catch (IllegalStateException e) {
	    String error = String.format(XMPP_CONNECT_ERROR, xmpp.getServiceName());
	    Constants.LOG.warning(error);
	    throw new EventingException(error, e);
	} catch (XMPPException e) {
	    String error = String.format(XMPP_CONNECT_ERROR, xmpp.getServiceName());
	    Constants.LOG.warning(error);
	    throw new EventingException(error, e);
	}

	// Logon against the connected XMPP node
	String username = session.getXmppUsername();
	String password = session.getXmppPassword();
	try {
	    // generate unique resourceId
	    resourceId = UUID.randomUUID().toString();
	    // Login uses the Session's XMPP credentials with the fresh resource id, which also names
	    // the node subscribed to next.
	    xmpp.login(username, password, resourceId);
	    // Subscribing before activateSession means the item listener is attached by the time the
	    // communicator session is active.
	    this.subscribeToNode("/resource/" + resourceId);

	    // setup a session on the comminicator back-end
	    this.sessionId = this.activateSession();
	} catch (XMPPException e) {
	    // On a failure during login, subscription or activation the connection is closed before
	    // rethrowing, so no half-open connection remains.
	    xmpp.disconnect();
	    String error = String.format(XMPP_LOGIN_ERROR, xmpp.getServiceName(), username);
	    Constants.LOG.warning(error);
	    throw new EventingException(error, e);
	} catch (EventingException e) {
	    xmpp.disconnect();
	    throw e;
	}
	Constants.LOG.info(String.format(XMPP_LOGIN_LOG, username));
    }

    private void createNode(final String subscribeNode) {

	try {
	    // The node keeps no items, delivers payloads with each notification, allows subscription
	    // and uses the open access model; getNode then attaches the item listener.
	    ConfigureForm form = new ConfigureForm(FormType.submit);
	    form.setPersistentItems(false);
	    form.setDeliverPayloads(true);
	    form.setSubscribe(true);
	    form.setAccessModel(AccessModel.open);
	    manager.createNode(subscribeNode, form);
	    this.getNode(subscribeNode);
	} catch (XMPPException e) {
	    String error = String.format("Could not create node %s", subscribeNode);
	    Constants.LOG.warning(error);
	    throw new EventingException(error, e);
	}
    }

    public void disconnect() {
	xmpp.disconnect();
	Constants.LOG.info(String.format(XMPP_DISCONNECTED_LOG, xmpp.getServiceName()));
    }

    protected Map<Session, XmppSession> getAllSessions() {
	return connections;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void getNode(String subscribeNode) throws XMPPException {
	// Throws XMPPException when the node cannot be fetched, which subscribeToNode treats as the
	// signal to create it.
	Node eventNode = manager.getNode(subscribeNode);
	eventNode.addItemEventListener(listener);
	Constants.LOG.info(String.format(XMPP_SUBSCRIBED_LOG, subscribeNode));
    }

    private void receiveEvent(String xml) {

	try {
	    // Refuse DOCTYPE declarations so no external entities are resolved
	    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	    DocumentBuilder db = dbf.newDocumentBuilder();
	    Reader reader = new CharArrayReader(xml.toCharArray());
	    Document doc = db.parse(new InputSource(reader));

	    // Populate the Event object
	    String resource = getTextContent(doc.getElementsByTagName("resourceUri").item(0))
		    .substring(1);
	    // Passed to Event's constructor, where any value other than the created or modified
	    // strings becomes DELETED.
	    String type = getTextContent(doc.getElementsByTagName("type").item(0));
	    String userId = getTextContent(doc.getElementsByTagName("guid").item(0));
	    JSONObject delta;
	    // Missing changes or origResource elements yield empty JSON objects rather than null.
	    if (doc.getElementsByTagName("changes").getLength() > 0) {
		delta = toJson(doc.getElementsByTagName("changes").item(0).getChildNodes());
	    } else {
		delta = new JSONObject();
	    }

	    JSONObject original;
	    if (doc.getElementsByTagName("origResource").getLength() > 0) {
		original = toJson(doc.getElementsByTagName("origResource").item(0).getChildNodes());
	    } else {
		original = new JSONObject();
	    }

	    // The raw XML is attached only when the manager is set to send raw events; otherwise the
	    // Event's raw data is null.
	    String s = eventTarget.sendRawEvents() ? xml : null;

	    Constants.LOG.info(String.format(XMPP_EVENT_LOG, xml));

	    Event e = new Event(resource, userId, type, original, delta, s);
	    eventTarget.publishEvent(e);
	} catch (ParserConfigurationException e) {
	    throw new EventingException(String.format(XMPP_PARSE_ERROR, xml), e);
	} catch (SAXException e) {
	    throw new EventingException(String.format(XMPP_PARSE_ERROR, xml), e);
	} catch (IOException e) {
	    throw new EventingException(String.format(XMPP_PARSE_ERROR, xml), e);
	}
    }

    /**
     * Concatenates the text of a node and all of its descendants
     *
     */
    private String getTextContent(org.w3c.dom.Node node) {
	// Recurses depth-first in document order; for <a>x<b>y</b>z</a> the element a yields "xyz".
	String result;
	if (node instanceof Text) {
	    result = ((Text) node).getData();
	} else {
	    result = "";
	}
	org.w3c.dom.Node child = node.getFirstChild();
	while (child != null) {
	    result += getTextContent(child);
	    child = child.getNextSibling();
	}
	return result;
    }

    private void subscribeToNode(String subscribeNode) throws EventingException {
	// The PubSubManager is created once per connection, addressed at "pubsub." followed by the
	// XMPP host, and reused afterwards.
	if (manager == null) {
	    manager = new PubSubManager(xmpp, XMPP_PUBSUB_PREFIX + Settings.getXmppHost());
	}
	try {
	    // If the node cannot be fetched it is created instead; createNode throws EventingException
	    // if that also fails.
	    this.getNode(subscribeNode);
	} catch (XMPPException e) {
	    String error = String.format(XMPP_SUBSCRIBE_ERROR, subscribeNode);
	    Constants.LOG.warning(error);
	    this.createNode(subscribeNode);
	}
    }

    /**
     * Send a control character to activate the session in the communicator the message takes the following form
     * {@code <query xmlns="jabber:iq:register" action="activate_session" />}
     *
     * @throws XMPPException
     */
    private String activateSession() throws XMPPException {

	// Create a packet listener to handle the setting of the session id from the communicator
	xmpp.addPacketListener(iqPacketListener, new PacketTypeFilter(IQ.class));

	// Create the iq packet that'll tell the communicator to activate a session
	IQ iq = new IQ() {
	    @Override
	    public String getChildElementXML() {
		return XMPP_ACTIVATE_SESSION;
	    }
	};
	iq.setType(IQ.Type.SET);

	// Setting the id clears any earlier sessionId and error, and happens before sendPacket so a
	// fast reply is already recognised.
	iqPacketListener.setPacketId(iq.getPacketID());

	// send the activation packet
	xmpp.sendPacket(iq);

	// activate the session
	return iqPacketListener.getSessionId();

    }

    /**
     * Convert the array structure into an appropriate, and documented, JSON structure
     *
     * @param changes
     * @return
     */
    private JSONObject toJson(NodeList changes) {
	// An element with more than one child node becomes a nested object; otherwise it is a leaf
	// holding its text. So <x><y>1</y></x> gives "x":"1", and <a>1</a><a>2</a> gives
	// "a":["1","2"].
	JSONObject out = new JSONObject();
	for (int i = 0; i < changes.getLength(); i++) {
	    org.w3c.dom.Node n = changes.item(i);
	    NodeList children = n.getChildNodes();
	    if (children.getLength() > 1) {
		out.put(n.getNodeName(), toJson(children));
	    } else {
		String nn = n.getNodeName();
		String nt = getTextContent(n);
		if (out.containsKey(nn)) {
		    if (out.get(nn) instanceof JSONArray) {
			((JSONArray) out.get(nn)).add(nt);
		    } else {
			// Convert to list
			Object first = out.get(nn);
			// A second value under one name turns the stored string into a two-element array;
			// later values append to it.
			JSONArray a = new JSONArray();
			a.add(first);
			a.add(nt);
			out.put(nn, a);
		    }
		} else {
		    out.put(nn, nt);
		}
	    }
	}
	return out;
    }

    /**
     * Listener to process the sessionId response from the communicator node
     */
    class IQPacketListener implements PacketListener {
	private static final String TIMEOUT_ACTIVATING_SESSION = "Timeout activating session";

	private static final String XMPP_RESPONSE_NO_SESSION_ID = "XMPP Response does not contain sessionId: %s";

	/**
	 * volatile so values written by processPacket are seen by the polling loop in getSessionId.
	 */
	private volatile XMPPError error;

	private volatile String sessionId = null;

	private volatile String packetId = null;

	public void setPacketId(String packetId) {
	    this.sessionId = null;
	    this.error = null;
	    this.packetId = packetId;
	}

	public String getSessionId() throws XMPPException {

	    int wait = 0;
	    try {
		// Wait for the valid session ID from Communicator
		while (sessionId == null && error == null && wait < XMPP_MAX_WAITING_TIMEOUT) {
		    // Waits at most 3 × 100 ms, about 300 ms, stopping early once a reply or an error
		    // arrives.
		    Thread.sleep(100);
		    wait++;
		}

		// check if a timeout occured
		if (sessionId == null && error == null) {
		    // Neither arrived in time; connect turns this XMPPException into an EventingException.
		    throw new XMPPException(TIMEOUT_ACTIVATING_SESSION);
		}

		// check if there we got an error replying
		if (error != null) {
		    throw new XMPPException(error.getCode() + " - " + error.getMessage());
		}

		// return the sessionId
		return sessionId;

	    } catch (InterruptedException e) {
		throw new XMPPException(e.getMessage());
	    }
	}

	@Override
	public void processPacket(Packet packet) {

	    // Only the reply whose id matches the activation IQ is handled; other IQs on the
	    // connection are ignored.
	    boolean equals = packet.getPacketID().equals(this.packetId);
	    try {
		if (equals) {
		    IQ iqPacket = (IQ) packet;
		    // An error reply is stored for getSessionId to throw; a reply without a sessionId
		    // element is only logged, so the wait then times out.
		    if (iqPacket.getError() != null) {
			this.error = iqPacket.getError();
		    } else {

			// find the sessionId
			Matcher m = XMPP_SESSION_ID_PATTERN.matcher(iqPacket.getChildElementXML());
			if (m.find()) {
			    this.sessionId = m.group(1);
			} else {
			    Constants.LOG.warning(String.format(XMPP_RESPONSE_NO_SESSION_ID,
				    iqPacket.getChildElementXML()));
			}
		    }
		}
	    } catch (Exception e) {
		// Any exception while reading the reply is swallowed, leaving sessionId and error
		// unchanged so the wait runs to its timeout.
		;
	    }
	}

    }

}
