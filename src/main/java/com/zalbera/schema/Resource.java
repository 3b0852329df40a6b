package com.zalbera.schema;

import com.zalbera.ZalberaException;
import com.zalbera.Session;
import com.zalbera.events.Event;
import com.zalbera.events.EventListener;
import com.zalbera.events.Topic;
import com.zalbera.rest.ZalberaHttpRequest;
import com.zalbera.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Basic operations accessible on any Zalbera resource
 */
public class Resource extends ObjectBase implements Observer {
	/** Error message when trying to modify the object ID */
	private static final String CANNOT_CHANGE_ID_ERROR = "You cannot change the ID of any object";

	/** Error message when trying to save an object with no changes since last save/collection */
	private static final String NOTHING_TO_SAVE_ERROR = "No changes have been made to save";

	/** Error message when trying to commit changes to a non-created object */
	private static final String NOT_YET_CREATED_ERROR = "You cannot PUT an object until it has been created";

	/** Error message when trying to operate on an object without a session */
	private static final String NO_SESSION_ERROR = "A valid session must be supplied";

	/** The notification subscription to the object, it is optional and created on a bind method call */
	private Topic eventProducer;

	/** Support for basic event listeners */
	private List<EventListener> listeners;

	/**
	 * Whether the object has all of its properties and can commit changes
	 */
	private boolean loaded;

	/**
	 * Default value to false when the object must be retrieved or created
	 */
	protected boolean created = true;

	/** The session used to query the object */
	private Session zalberaSession;

	/** The object URI, this may change as the object is being created */
	protected String uri;

	/**
	 * Basic constructor with a relative URI reflecting the logical entry point
	 * to the resource and a pristine JSON structure. The object is considered
	 * loaded and created
	 * @param session The session used to query the object
	 * @param path Relative to the version (e.g. calls/123)
	 * @param json Pristine object
	 * @throws NullPointerException If no session is supplied
	 */
	public Resource(Session session, String path, JSONObject json) {
		// The session check runs only after super(json), since super must come first.
		super(json);
		loaded = true;

		if (session != null) {
			zalberaSession = session;
			uri = path;
		} else throw new NullPointerException(NO_SESSION_ERROR);
	}

	/**
	 * Alternate constructor for an object that cannot be populated for now.
	 * Whenever needed, the resource will be populated with latest data
	 * @param session Session to which the resource is bound
	 * @param path The Zalbera URI (relative to application)
	 */
	public Resource(Session session, String path) {
		this(session, path, new JSONObject());

		// The delegated constructor marked the object loaded and created. Both are reset here, so
		// the first read fetches it and create() is allowed.
		loaded = false;
		created = false;
	}

	/**
	 * Full clone of an unloaded Resource into a loaded one, there is rarely
	 * any need to instantiate a resource instance by hand
	 * @param unloadedResource The original unloaded instance
	 * @param forceRefresh Unused; the clone is refreshed whenever the original
	 * was not loaded
	 */
	protected Resource(Resource unloadedResource, boolean forceRefresh) {
		// Takes getJson() itself, not a copy, so clone and source share one JSONObject. A refresh
		// of either empties and refills it for both.
		this(unloadedResource.getSession(),
				unloadedResource.getPath(),
				unloadedResource.getJson());

		// forceRefresh is ignored. Only the source's loaded flag decides whether to fetch.
		if (!unloadedResource.loaded) refresh(true);
	}

	/**
	 * @return path The Zalbera URI (relative to application) for this Resource
	 */
	public String getPath() {
		return uri;
	}

	/**
	 * @return The session bound to this Resource
	 */
	public Session getSession() {
		return zalberaSession;
	}

	/**
	 * Allows ID modification before the object is created. Once committed to
	 * Zalbera servers, the object cannot have its ID changed anymore.
	 * @param id The new ID
	 * @return Itself, for fluent-ish methods
	 * @throws ZalberaException If this object is already created
	 */
	public Resource setId(String id) {
		if (isCreated()) throw new ZalberaException(CANNOT_CHANGE_ID_ERROR);
		putChange("id", id);
		return this;
	}

	/**
	 * Forcefully sets an ID, appending it to the URI if needed. It should only
	 * be used for programmatically retrieving objects with non-trivial URI design
	 * @param id The ID to forcefully associate with the object
	 * @param force Distinguishes this forced variant from {@link #setId(String)}
	 * @return Itself, for fluent-ish methods
	 */
	public Resource setId(String id, boolean force) {
		// Appends "/id" only when the uri does not already end with it, so "calls" with "123"
		// gives "calls/123" and a repeat call leaves it. The id goes into the original, so it is
		// never sent as a change.
		if (!uri.endsWith('/' + id)) uri += "/" + id;
		forcePutChange("id", id);
		return this;
	}

	/**
	 * @return Whether this object is expected to have an ID in its payload
	 */
	protected boolean hasId() {
		return false;
	}

	/**
	 * @return Whether the application thinks the object has already been created
	 * on Zalbera servers
	 */
	protected boolean isCreated() {
		return created;
	}

	/**
	 * @return Whether all the properties in the object are filled
	 */
	protected boolean isLoaded() {
		return loaded;
	}

	/**
	 * Overriding the value getter with a request caching it locally should the
	 * object have been incompletely instantiated
	 */
	@Override
	protected Object getValue(String key) {
		// Reading any value from an unloaded resource performs a GET. Because onChanged clears the
		// change set, changes made before that first read are discarded.
		if (!loaded) refresh(true);
		return super.getValue(key);
	}

	/**
	 * Synchronise <u>this</u> resource's changes with the servers (PUT on
	 * existing resources)
	 * @return Itself, for fluent-ish methods
	 * @throws ZalberaException If no changes were made or the object has not
	 * been created
	 */
	public Resource save() {
		// Checks the raw change map. If every change equals the original, getChanges is empty and
		// "{}" is still sent.
		if (changes.size() == 0)
			throw new ZalberaException(NOTHING_TO_SAVE_ERROR);
		if (!isCreated()) throw new ZalberaException(NOT_YET_CREATED_ERROR);

		ZalberaHttpRequest http = new ZalberaHttpRequest(zalberaSession);
		JSONObject body = getChanges();
		http.put(getPath(), body.toString());

		// Parses the response body, if any
		JSONObject response = (JSONObject) JSONValue.parse(http.getResponseText());

		// Marks the object as completely loaded
		loaded = true;

		// The reference JSON changes are set and reset based on response
		onClear();
		// The original was emptied first, so properties missing from the response are lost, and
		// pending changes are cleared.
		onChanged(response);

		return this;
	}

	/**
	 * Synchronise <u>this</u> resource's properties with the servers
	 * @param bind Whether to bind immediately
	 * @return Itself, for fluent-ish methods
	 * @throws ZalberaException If the object has already been created
	 */
	public Resource create(boolean bind) {
		// Binding comes after create() so the subscription uses the path taken from the response
		// location.
		create();
		if (bind) bind();
		return this;
	}

	/**
	 * Creates this resource on the servers (POST) with the pending changes
	 * @return Itself, for fluent-ish methods
	 * @throws ZalberaException If the object has already been created
	 */
	public Resource create() {
		if (isCreated())
			throw new ZalberaException("You cannot create an object that has already been created");

		ZalberaHttpRequest http = new ZalberaHttpRequest(zalberaSession);
		JSONObject body = getChanges();
		http.post(uri, body.toString());
		// The uri is replaced from the response location before the id is read from that same
		// location.
		uri = Util.getNewPath(uri, http.getResponseLocation());

		// The ID can be taken from the response location
		if (hasId() && !body.containsKey("id"))
			body.put("id", Util.getIdFromLocationUrl(http.getResponseLocation()));

		// The object is now created and loaded
		loaded = true;
		// Both flags are set before the state source is chosen, so the onChanged and onCreated
		// calls below run on a created object.
		created = true;

		// Some responses carry the created resource in their body
		if (doesBodyContainResource(http.getResponseText())) {
			// When the body parses, it is merged into the existing original and the computed body,
			// including any added id, is not used. If parsing yields null, the sent body becomes
			// the pristine state.
			JSONObject parsed = (JSONObject) JSONValue.parse(http.getResponseText());
			if (parsed != null) {
				onChanged(parsed);
			} else {
				onCreated(body);
			}
		} else {
			onCreated(body);
		}

		return this;
	}

	/**
	 * Clears the object and deletes it
	 * @return Itself, for fluent-ish methods
	 */
	public Resource delete() {
		// Stops event delivery before the delete, so no update arrives for a deleted object.
		if (eventProducer != null) eventProducer.deleteObserver(this);
		ZalberaHttpRequest http = new ZalberaHttpRequest(zalberaSession);
		// The object is marked deleted only after the delete call returns.
		http.delete(uri);

		// The object is marked as deleted
		onDeleted();

		return this;
	}

	/**
	 * Request an update of the information on Zalbera servers
	 * @return Itself, for fluent-ish methods
	 * @throws ZalberaException If the object has not been created
	 */
	public Resource refresh() {
		return refresh(false);
	}

	/**
	 * Request an update of the information on Zalbera servers
	 * @param force Flag providing an override of allowed refresh based on
	 * {@link #isCreated()} flag
	 * @return Itself, for fluent-ish methods
	 * @throws ZalberaException If not forced and the object has not been created
	 */
	public Resource refresh(boolean force) {
		// Forcing skips the created check. getValue relies on this because unloaded objects are
		// never marked created.
		if (!force && !isCreated())
			throw new ZalberaException("You cannot refresh an object that has not yet been created");

		ZalberaHttpRequest http = new ZalberaHttpRequest(zalberaSession);
		http.get(uri);
		JSONObject parsed = (JSONObject) JSONValue.parse(http.getResponseText());

		onClear();
		onChanged(parsed);

		// The object is considered created and loaded by default
		created = true;
		loaded = true;

		return this;
	}

	/**
	 * Binds the Resource to its notification subscription
	 * @return Itself, for fluent-ish methods
	 */
	public Resource bind() {
		// Subscribes again if there is no subscription or it was disconnected
		if (eventProducer == null || eventProducer.disconnected()) {
			// Subscribes to the uri current at this moment, so binding before create() uses the
			// collection path.
			eventProducer = Topic.subscribe(zalberaSession, uri);
			eventProducer.addObserver(this);
		}
		return this;
	}

	/**
	 * Unbinds the Resource from its subscription
	 * @return Itself, for fluent-ish methods
	 */
	public Resource unbind() {
		if (eventProducer != null) {
			eventProducer.deleteObserver(this);
			eventProducer = null;
		}
		return this;
	}

	/**
	 * Attaches the provided event listener
	 * @param el The event listener
	 * @return Itself, for fluent-ish methods
	 * @throws ZalberaException If this resource does not handle events
	 */
	public Resource addEventListener(EventListener el) {
		if (!handlesEvents())
			throw new ZalberaException("The library does not handle events for this resource, at this time. You may however attempt binding and subclassing the update method");

		if (listeners == null) listeners = new ArrayList<EventListener>();
		// A listener already attached is not added twice.
		if (!listeners.contains(el)) listeners.add(el);
		return this;
	}

	/**
	 * Used to test whether a Resource is allowed to bind to notification events.
	 * This is false by default but child classes can override this method and
	 * enable it
	 * @return Whether a Resource can listen and upload modifications events
	 */
	public boolean handlesEvents() {
		return false;
	}

	/**
	 * Removes the provided event listener
	 * @param el The event listener
	 * @return Itself, for fluent-ish methods
	 */
	public Resource removeEventListener(EventListener el) {
		if (listeners != null && listeners.contains(el)) listeners.remove(el);
		return this;
	}

	/**
	 * Broadcasts an event to all attaches listeners
	 * @param e The event
	 * @return Itself, for fluent-ish methods
	 */
	protected Resource broadcastEvent(Enum<?> e) {
		// Listeners are called in the order they were added, on the calling thread.
		if (listeners != null)
			for (EventListener el: listeners)
				el.onEvent(this, e);
		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
	 */
	@Override
	public void update(Observable observable, Object arg) {
		Event event = (Event) arg;

		// The original resource is applied first and the changes second, so the changes win on
		// shared keys. Each call also clears pending local changes.
		onChanged(event.getOriginalResource());
		onChanged(event.getChanges());
	}

	/**
	 * Test method used by creation to determine whether the response body
	 * contains the created resource
	 * @param responseText Response body, if any
	 * @return True if the response body should be parsed as a resource, rather than
	 * a newly instantiated resource
	 */
	protected boolean doesBodyContainResource(String responseText) {
		// Checked after create() has replaced the uri. Only paths containing "/calls/" with a
		// slash on both sides qualify, and only when a body was returned.
		return uri != null && uri.indexOf("/calls/") != -1 && responseText != null;
	}
}
