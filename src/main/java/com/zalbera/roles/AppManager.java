package com.zalbera.roles;

import com.zalbera.Session;
import com.zalbera.rest.ZalberaHttpRequest;
import com.zalbera.schema.App;
import com.zalbera.schema.CollectionFilter;
import com.zalbera.schema.Manager;
import com.zalbera.schema.PagedList;
import com.zalbera.util.Util;

import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Manager for App resources
 */
public class AppManager extends Manager 
{
 
	/**
	 * Joined straight after a path, so the domain becomes the only query parameter and is inserted
	 * as given.
	 */
	private static final String QUESTION_MARK_DOMAIN_EQUALS = "?domain=";
  
    public AppManager(Session session) 
    {
        // The base path comes from an App built without an id, which is "apps".
        super(session, new App(session).getPath());
    }
 
    /**
     * Creates a Zalbera App, a wrapper for a third party application.
     * 
     * @param name the name of the App to be created
     * @param domain the domain where the App will be created
     * @param role the App's Role
     */
    
    public void createApp(String name, String domain, App.Role role) 
    {
        ZalberaHttpRequest http = new ZalberaHttpRequest(getSession());

        JSONObject obj = new JSONObject();
        obj.put("id", name);
        obj.put("domain", domain);
        // The role goes out as its wire name from App.roleMap, e.g. Role.GUEST is sent as "GUEST".
        obj.put("role", App.roleMap.getKey(role));

        // Posts directly rather than through App.create, so no App object is returned or updated.
        http.post("apps", obj.toJSONString());
    }

    /**
     * Delete an existing App.
     * @param name the name of the App that should be deleted
     * @param domain the domain of the App that should be deleted
     */
    
    public void deleteApp(String name, String domain) 
    {
        ZalberaHttpRequest http = new ZalberaHttpRequest(getSession());
        // For name "myapp" and domain "example" the path is "apps/myapp?domain=example".
        http.delete("apps/" + name + QUESTION_MARK_DOMAIN_EQUALS + domain);
    }
    
    /**
	 * Retrieve a range of Apps by passing a lower and upper bound. The lower and upper range determines how many objects are returned in the collection.
	 * <p><b>Note:</b> The range of collection items may or may not apply to individual page requests given the type of resource.</p>
	 * @param firstInRange the beginning of the desired range. Must be greater than or equal to zero.
	 * @param lastInRange the end of the desired range. Must be greater than or equal to firstInRange.
	 */
	
	public PagedList<AppHandler> getPageOfApps(Number firstInRange, Number lastInRange) 
	{
		return getSelection(firstInRange, lastInRange);
	}
	
	/**
	 * Get Apps in a domain
	 * @param domain the domain for which Apps should be returned
	 */
	
	public List<AppHandler> getAppsByDomain(String domain)
	{
		return getCollection(new CollectionFilter("domain", domain));
	}
	
    protected PagedList<AppHandler> getSelection(Number firstInRange, Number lastInRange)
    {
        // Unchecked cast; the elements are whatever Manager builds from AppHandler.class.
        return (PagedList<AppHandler>) super.getSelection(firstInRange, lastInRange, AppHandler.class);
    } 
 
    /**
     * Get a collection of Apps.
     * <p><strong>Caution:</strong> This is meant to be used for filtered collections only. Using it with the collection output without a filter may result in a storage overload error.</p>
     * @param  filter the optional filter to use on the collection
     */
	
    public List<AppHandler> getCollection(CollectionFilter filter) 
    {
    	// Filter keys are checked against App.filterMap before any request; getAllApps passes null
    	// here.
    	Util.validateFilter(filter, App.filterMap);
        return (List<AppHandler>) super.getCollection(filter, AppHandler.class);
    }
    
    /**
     * Get all Apps.
     * <p><strong>Caution:</strong> This is meant to be used for filtered collections only. Using it with the collection output without a filter may result in a storage overload error.</p>
     */
    
    public List<AppHandler> getAllApps()
    {
    	return getCollection(null);
    }
    
	/**
	 * Get application keys. Get the keys for an application to use for 2 legged authentication flows.
	 * <p>
	 * The application must have set {@link App#isAllow2LeggedAuth()} to <code>true</code> before keys are returned.
	 * 
	 * @param id the application identifier for which you want to retrieve the keys
	 * @param domain the domain where the App exists that the keys should be retrieved for
	 * 
	 * @return keys that should be used in the OAuth authorize response callback parameters
	 */

	public ApplicationKeys getApplicationKeys(String id, String domain)
	{
		ZalberaHttpRequest http = new ZalberaHttpRequest(getSession());
		// For id "myapp" and domain "example" the path is "apps/myapp/secret/?domain=example".
		http.get("apps/" + id + "/secret/" + QUESTION_MARK_DOMAIN_EQUALS + domain);
         
        JSONObject o = (JSONObject) JSONValue.parse(http.getResponseText());		
        return new ApplicationKeys((String)o.get("consumerKey"), (String)o.get("secret"));
	}  
}
