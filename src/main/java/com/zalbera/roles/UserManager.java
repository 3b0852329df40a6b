package com.zalbera.roles;

import com.zalbera.Session;
import com.zalbera.rest.NotFoundException;
import com.zalbera.rest.ZalberaHttpRequest;
import com.zalbera.schema.CollectionFilter;
import com.zalbera.schema.EventGroups;
import com.zalbera.schema.Filter;
import com.zalbera.schema.Manager;
import com.zalbera.schema.Metadata;
import com.zalbera.schema.PagedList;
import com.zalbera.schema.User;

import java.util.Collections;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Manager for User resources
 */

public class UserManager extends Manager 
{
	/**
	 * "%e" is replaced with String.replace in getUserByLogin, not by String.format.
	 */
	private static final String NO_USERS_FOUND_WITH_LOGIN = "No users found with login %e";

	public UserManager(Session session) 
	{
		super(session, new User(session).getPath());
	}

	/**
	 * Creates a User in the request's domain.
	 * <p>
	 * This method acts similarly to {@link User#create()}.
	 * 
	 * @param login the login to use for the user
	 * @param password the password to use for the user
	 * @return the Zalbera {@link User} object that was created
	 */

	public User createUser(String login, String password) 
	{
		// A null domain keeps the request's domain, and false skips the refresh.
		return createUser(login, password, null, false);
	}
	
	/**
	 * Creates a User in the request's domain.
	 * <p>
	 * This method acts similarly to {@link User#create()}.
	 * 
	 * @param login the login to use for the user
	 * @param password the password to use for the user
	 * @param refreshOnceCreated true to load latest data from server, false otherwise for faster performance
	 * @return the Zalbera {@link User} object that was created
	 */
	
	public User createUser(String login, String password, boolean refreshOnceCreated) 
	{
		return createUser(login, password, null, refreshOnceCreated);
	}
	
	/**
	 * Creates a User.
	 * <p>
	 * This method acts similarly to {@link User#create()}.
	 * 
	 * @param login the login to use for the user
	 * @param password the password to use for the user
	 * @param domain the domain to use for the user
	 * @return the Zalbera {@link User} object that was created
	 */
	
	public User createUser(String login, String password, String domain) 
	{
		return createUser(login, password, domain, false);
	}
	
	/**
	 * Creates a User.
	 * <p>
	 * This method acts similarly to {@link User#create()}.
	 * 
	 * @param login the login to use for the user
	 * @param password the password to use for the user
	 * @param domain the domain to use for the user, or null for the request's domain
	 * @param refreshOnceCreated true to load latest data from server, false otherwise for faster performance
	 * @return the Zalbera {@link User} object that was created
	 */
	
	public User createUser(String login, String password, String domain, boolean refreshOnceCreated)
	{
		User u = new User(getSession());
		u.setLogin(login);
		u.setPassword(password);
		
		// The domain is set only when given, so a null leaves it untouched before create.
		if (domain != null)
		{
			u.setDomain(domain);
		}
		
		u.create();
		
		if (refreshOnceCreated)
		{
			// Runs only if create returned without throwing; otherwise the caller gets create's
			// exception.
			u.refresh();
		}
		
		return u;		
	}

	/**
	 * Get all users to return for a collection in the default domain
	 * <p><strong>Caution:</strong> This is meant to be used for filtered collections only. Using it with the collection output without a filter may result in a storage overload error.</p>
	 */

	public List<User> getAllUsers()
	{
		// A null filter requests every user, which the caution above warns about.
		return getCollection(null);
	}
	
	/**
	 * Get users to return for a collection in the authenticated domain
	 * <p><strong>Caution:</strong> This is meant to be used for filtered collections only. Using it with the collection output without a filter may result in a storage overload error.</p>
	 */

	public List<User> getCollection(CollectionFilter filter) 
	{
		return (List<User>) super.getCollection(filter, User.class);
	}

	/**
	 * Retrieve a range of Users by passing a lower and upper bound. The lower and upper range determines how many objects are returned in the collection.
	 * <p><b>Note:</b> The range of collection items may or may not apply to individual page requests given the type of resource.</p>
	 * @param firstInRange the beginning of the desired range. Must be greater than or equal to zero.
	 * @param lastInRange the end of the desired range. Must be greater than or equal to firstInRange.
	 */

	public PagedList<User> getRangeOfUsers(Number firstInRange, Number lastInRange) 
	{
		// The cast holds only if Manager returns a PagedList for a range filter; otherwise it
		// throws ClassCastException.
		return (PagedList<User>) this.getCollection(new CollectionFilter(firstInRange, lastInRange));
	}
	
	/**
	 * Get a user by their login name
	 */
	
	public User getUserByLogin(String login) 
	{
		// This is the top-level schema Filter, not App.Filter or Call.Filter.
		Filter flt = new Filter("login", login);
		
		List<User> list = this.getCollection(new CollectionFilter(Collections.singletonList(flt)));
		
		// No match throws NotFoundException with status 404; several matches return the first in
		// the returned order.
		if (list.size() == 0)
		{
			// For login "guest1" the message reads "No users found with login guest1".
			throw new NotFoundException(404, NO_USERS_FOUND_WITH_LOGIN.replace("%e", login));
		}
		
		return list.get(0);
	}
	
	/**
	 * Get users in a domain
	 * @param domain the domain for which Users should be returned
	 */
	
	public List<User> getUsersByDomain(String domain)
	{
		Filter flt = new Filter("domain", domain);
		// The domain filter is passed as given, with no check against a filter map.
		return this.getCollection(new CollectionFilter(Collections.singletonList(flt)));
	}

	/**
	 * Update a User's event groups.
	 * <p>
	 * Events Groups limit the events that get sent to a given Resource.
	 * 
	 * @param user the user that should be updated
	 * @param eventGroups the {@link EventGroups} instance to be updated for the User
	 * @return the resulting EventGroups instance
	 */
	public EventGroups updateEventGroups(User user, EventGroups eventGroups) 
	{
		StringBuffer path = new StringBuffer(user.getPath());
		// For example, a user path of "users/u1" gives "users/u1/eventgroups".
		path.append("/").append("eventgroups");
		return super.updateEventGroups(path.toString(), eventGroups);
	}

	/**
	 * Create some Metadata stored in the DEFAULT namespace.
	 * <p>
     * @param resourceUri the resource URI for which metadata should be created
	 * @param metadata the {@link Metadata} object with the name/value pairs that should be persisted
	 * @return this UserManager
	 */
	
	public UserManager createMetadata(String resourceUri, Metadata metadata)
	{
		// Namespace "DEFAULT" with no key, so the path is "<resourceUri>/DEFAULT".
		return createMetadata(resourceUri, "DEFAULT", null, metadata);
	}
	
	/**
	 * Create some Metadata stored in a given namespace.
	 * <p>
     * @param resourceUri the resource URI for which metadata should be created
     * @param namespace the namespace that the metadata will be grouped in
	 * @param metadata the {@link Metadata} object with the name/value pairs that should be persisted
	 * @return this UserManager
	 */
	
	public UserManager createMetadata(String resourceUri, String namespace, Metadata metadata)
	{
		return createMetadata(resourceUri, namespace, null, metadata);
	}
	
	/**
	 * Create some Metadata stored in a given namespace and with a given key.
	 * <p>
     * @param resourceUri the resource URI for which metadata should be created
     * @param namespace the namespace that the metadata will be grouped in
     * @param key the key that the metadata will be tagged to inside a namespace
	 * @param metadata the {@link Metadata} object with the name/value pairs that should be persisted
	 * @return this UserManager
	 */
	
	public UserManager createMetadata(String resourceUri, String namespace, String key, Metadata metadata)
	{
		ZalberaHttpRequest http = new ZalberaHttpRequest(getSession());
		
		// The path is resourceUri/namespace, plus "/key" when key is non-null, e.g. "r", "prefs",
		// "color" gives "r/prefs/color".
		String fullPath = resourceUri + "/" + namespace;
		
		if (key != null) 
		{
			fullPath += "/" + key;
		}
		
		// Only the pending changes of metadata are sent; the response body is not read.
		http.post(fullPath, metadata.getChanges().toJSONString());
		return (UserManager) this;
	}
	
	/**
	 * Update some Metadata stored in the DEFAULT namespace.
	 * <p>
     * @param resourceUri the resource URI for which metadata should be updated in
	 * @param metadata the {@link Metadata} object with the name/value pairs that should be persisted
	 * @return the metadata that was updated
	 */
	
	public Metadata updateMetadata(String resourceUri, Metadata metadata)
	{
		return updateMetadata(resourceUri, "DEFAULT", null, metadata);
	}
	
	/**
	 * Update some Metadata stored in a given namespace.
	 * <p>
     * @param resourceUri the resource URI for which metadata should be updated in
     * @param namespace the namespace that the metadata will be grouped in
	 * @param metadata the {@link Metadata} object with the name/value pairs that should be persisted
	 * @return the metadata that was updated
	 */
	
	public Metadata updateMetadata(String resourceUri, String namespace, Metadata metadata)
	{
		return updateMetadata(resourceUri, namespace, null, metadata);
	}
	
	/**
	 * Update some Metadata stored in a given namespace with a given key.
	 * <p>
     * @param resourceUri the resource URI for which metadata should be updated in
     * @param namespace the namespace that the metadata will be grouped in
     * @param key the key that the metadata will be tagged to inside a namespace
	 * @param metadata the {@link Metadata} object with the name/value pairs that should be persisted
	 * @return the metadata that was updated
	 */
	
	public Metadata updateMetadata(String resourceUri, String namespace, String key, Metadata metadata)
	{
		ZalberaHttpRequest http = new ZalberaHttpRequest(getSession());
		
		String fullPath = resourceUri + "/" + namespace;
		
		if (key != null) 
		{
			fullPath += "/" + key;
		}
		
		// Same path rule as createMetadata; sends only the pending changes.
		http.put(fullPath, metadata.getChanges().toJSONString());
		
		// The result is a new Metadata built from the response; the argument is not updated here.
		JSONObject obj = (JSONObject) JSONValue.parse(http.getResponseText());		
		return new Metadata(obj);
	}
	
	/**
	 * Get the Metadata that is stored in the DEFAULT namespace.
	 * 
     * @param resourceUri the resource URI for which metadata should be retrieved
	 * @return the metadata
	 */
	
	public Metadata getMetadata(String resourceUri)
	{
		// Same as the "DEFAULT" namespace with no key.
		return getMetadata(resourceUri, "DEFAULT", null);
	}
	
	/**
	 * Get the Metadata that is stored in a given namespace with a given key.
	 * 
     * @param resourceUri the resource URI for which metadata should be retrieved
     * @param namespace the namespace where the Metadata is grouped
     * @param key the key that the metadata is tagged to inside a namespace, or null
	 * @return the metadata
	 */
	
	public Metadata getMetadata(String resourceUri, String namespace, String key)
	{
		ZalberaHttpRequest http = new ZalberaHttpRequest(getSession());
		
		// Same path rule as createMetadata, sent as a GET.
		String fullPath = resourceUri + "/" + namespace;
		
		if (key != null) 
		{
			fullPath += "/" + key;
		}
		
		http.get(fullPath);
		
		JSONObject obj = (JSONObject) JSONValue.parse(http.getResponseText());		
		return new Metadata(obj);
	}
}
