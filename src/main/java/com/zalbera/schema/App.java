/*
 * Models an application resource whose values live in the Resource base, with edits staged through
 * putChange until create or save sends them. Static bidirectional maps translate between wire
 * strings and the Role and Filter enums, so getRole and setRole convert in both directions and
 * collection filters can be checked against known field names. The path comes from the id: plain
 * 'apps' for a new App, 'apps/<id>' when built from an id or from JSON that carries one. Building
 * from an id marks the instance created, which then locks setId.
 */
package com.zalbera.schema;

import com.zalbera.Session;
import com.zalbera.util.BiDirectionalMap;

import org.json.simple.JSONObject;

public class App extends Resource
{
	/**
	 * Pairs each filterable field name with its Filter constant; collection filters are validated
	 * against this map before a query is made.
	 */
	public static final BiDirectionalMap<String, Filter> filterMap = new BiDirectionalMap<String, Filter>();
	/**
	 * Translates the role string held in the JSON to a Role and back, used by getRole, setRole and
	 * app creation.
	 */
	public static final BiDirectionalMap<String, Role> roleMap = new BiDirectionalMap<String, Role>();
	
	static
	{	
	    filterMap.put("createdBy", Filter.CREATED_BY);
	    filterMap.put("domain", Filter.DOMAIN);
	    filterMap.put("id", Filter.ID);
	    filterMap.put("name", Filter.NAME);
	    filterMap.put("role", Filter.ROLE);
	    
	    roleMap.put("DEFAULT", Role.DEFAULT);
	    roleMap.put("GUEST", Role.GUEST);
	    roleMap.put("INTERNAL", Role.INTERNAL);
	    roleMap.put("OPERATIONS", Role.OPERATIONS);
	}
	
	public enum Role 
	{
	    DEFAULT,
	    GUEST,
	    INTERNAL,
	    OPERATIONS
	}
	
	public enum Filter 
	{
	    CREATED_BY,
	    DOMAIN,
	    ID,
	    NAME,
	    ROLE
	}
	
	public App(Session session)
	{
		super(session, "apps");
	}
	
	public App(Session session, String id)
	{
		super(session, "apps/" + id);
		// Marks the instance as already existing on the server, so setId throws from then on.
		created = true;
	}
	
	protected App(Session session, JSONObject original)
	{
		// The path gets '/<id>' only when the JSON has an id, e.g. {"id":"myApp"} gives
		// 'apps/myApp', otherwise it stays 'apps'.
		super(session,  "apps" + (original.containsKey("id") ? "/" + original.get("id") : ""), original);
	}
	
	@Override
	protected boolean hasId() 
	{
		return true;
	}
	
	public String getId()
	{
		return getStringValue("id");
	}
	
	@Override
	public App setId(String id)
	{
		// An id can only be staged before the App exists on the server; on a created App the call
		// throws an Error instead of recording a change.
		if (isCreated())
		{
			throw new Error("You cannot change this");
		}
		
		putChange("id", id);
		return this;
	}
	
	public String getName()
	{
		return getStringValue("name");
	}
	
	public App setName(String name)
	{
		putChange("name", name);
		return this;
	}
	
	public String getDescription()
	{
		return getStringValue("description");
	}
	
	public App setDescription(String description)
	{
		putChange("description", description);
		return this;
	}
	
	public String getCreatedBy()
	{
		return getStringValue("createdBy");
	}
	
	public String getCreatedWith()
	{
		return getStringValue("createdWith");
	}
	
	public String getDomain()
	{
		return getStringValue("domain");
	}
	
	public String getCreateDate()
	{
		return getStringValue("createDate");
	}
	
	public Boolean isAllow2LeggedAuth()
	{
		return getBooleanValue("allow2LeggedAuth");
	}
	
	public App setAllow2LeggedAuth(Boolean allow2LeggedAuth)
	{
		putChange("allow2LeggedAuth", allow2LeggedAuth);
		return this;
	}
	
	public Role getRole()
	{
		Role out = null;
		String s = getStringValue("role");
		
		// A missing role yields null without touching the map.
		if (s != null)
		{
			out = roleMap.get(s);
		}
		
		return out;
	}     
	
	public App setRole(Role role)
	{
		// Stores the wire string rather than the enum, e.g. Role.GUEST is staged as "GUEST".
		putChange("role", roleMap.getKey(role));
		return this;
	}
	
	//------------------------------------------------------------------------------
	// Resource overrides
	//------------------------------------------------------------------------------
	
	@Override
	public App create()
	{	
		return (App) super.create();
	}
	
	@Override
	public App save()
	{	
		return (App) super.save();
	}
	
	@Override
	public App delete()
	{
		return (App) super.delete();
	}

}
