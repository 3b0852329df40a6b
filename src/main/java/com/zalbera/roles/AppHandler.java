package com.zalbera.roles;

import com.zalbera.Session;
import com.zalbera.rest.ZalberaHttpRequest;
import com.zalbera.schema.App;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Provides methods for interacting with applications.
 */
public class AppHandler extends App 
{
	public AppHandler(Session session, String id) 
	{
		super(session, id);
	}
	
	protected AppHandler(Session session, JSONObject original)
	{
		super(session, original);
	}
	
	/**
	 * Get application keys. Get the keys for an application to use for 2 legged authentication flows.
	 * <p>
	 * The application must have set {@link App#isAllow2LeggedAuth()} to <code>true</code> before keys are returned.
	 * 
	 * @return Keys that should be used in the OAuth authorize response callback parameters
	 */
	
	public ApplicationKeys getApplicationKeys()
	{
		ZalberaHttpRequest http = new ZalberaHttpRequest(getSession());
		http.get("apps/" + getId() + "/secret");
         
        // The body must parse to a JSON object; a missing "consumerKey" or "secret" field becomes
        // a null in the returned keys rather than an error.
        JSONObject o = (JSONObject) JSONValue.parse(http.getResponseText());		
        return new ApplicationKeys((String)o.get("consumerKey"), (String)o.get("secret"));
	}
}
