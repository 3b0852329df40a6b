package com.zalbera.schema;

import com.zalbera.Session;
import com.zalbera.util.BiDirectionalMap;

import org.json.simple.JSONObject;

/**
 * Class representing a Zalbera Policy
 */
public class Policy extends Resource {
	/** Supported methods */
	public static enum Method {
		/**
		 * The names match the HTTP verbs held as strings in the "method" property.
		 */
		DELETE, GET, POST, PUT
	}

	/** Enum-String BiDirectionalMap */
	public static final BiDirectionalMap<String, Method> methodMap = new BiDirectionalMap<String, Method>();

	static {
		// Lookups use these exact upper-case strings, and any other string makes getMethod return
		// null.
		methodMap.put("DELETE", Method.DELETE);
		methodMap.put("GET", Method.GET);
		methodMap.put("POST", Method.POST);
		methodMap.put("PUT", Method.PUT);
	}

	/**
	 * Creates an interface for a new policy capable of being created
	 * @param session Session to which the resource is bound
	 * @param token Session token this policy applies to
	 */
	public Policy(Session session, String token) {
		// A new policy is addressed under the session user and token. It starts neither loaded nor
		// created, so create() may post it.
		super(session, "policies/" + session.getUserId() + '/' + token);
	}

	/**
	 * Creates an interface for an existing policy
	 * @param session Session to which the resource is bound
	 * @param token Session token this policy applies to
	 * @param id The target policy's id
	 */
	public Policy(Session session, String token, String id) {
		super(session, "policies/" + session.getUserId() + '/' + token + '/' + id);
		// The id is already in the path, so the policy counts as existing and create() refuses it.
		created = true;
	}

	/**
	 * Used internally for adding policy objects to collection refreshes
	 * @param session
	 * @param json
	 */
	protected Policy(Session session, JSONObject json) {
		// Segments are added only for keys present in the JSON. Token "t" and id "7" give
		// policies/<userId>/t/7.
		super(session, "policies/" + session.getUserId()
				+ (json.containsKey("token") ? "/" + json.get("token") : "")
				+ (json.containsKey("id") ? "/" + json.get("id") : ""), json);

	}

	/*
	 * (non-Javadoc)
	 * @see com.zalbera.schema.Resource#hasId()
	 */
	@Override
	protected boolean hasId() {
		// True, so create() takes the id from the response location when the body has none.
		return true;
	}

	/**
	 * @return The URI this applies to
	 */
	public String getUri() {
		return getStringValue("uri");
	}

	/**
	 * Changes the URI for this policy
	 * @param uri URI this policy applies to
	 * @return Itself, for fluent-ish methods
	 */
	public Policy setUri(String uri) {
		putChange("uri", uri);
		return this;
	}

	/**
	 * @return The parameters to match or null if this is not a literal match
	 */
	public String getParams() {
		return getStringValue("params");
	}

	/**
	 * Changes the parameters for this policy
	 * @param params Parameters to match, this leads to a literal comparison
	 * @return Itself, for fluent-ish methods
	 */
	public Policy setParams(String params) {
		putChange("params", params);
		return this;
	}

	/**
	 * @return One of the supported methods
	 */
	public Method getMethod() {
		Method out = null;

		String s = getStringValue("method");
		if (s != null) out = methodMap.get(s);

		return out;
	}

	/**
	 * Changes the method allowed by this policy
	 * @param method One of the supported methods
	 * @return Itself, for fluent-ish methods
	 */
	public Policy setMethod(Method method) {
		putChange("method", methodMap.getKey(method));
		return this;
	}

	/**
	 * @return Returns the remaining usage for this user
	 */
	public Number getUsageBalance() {
		return getNumberValue("usageBalance");
	}

	/**
	 * Updates the usage balance for this user
	 * @param usageBalance New balance for this user
	 * @return Itself, for fluent-ish methods
	 */
	public Policy setUsageBalance(Number usageBalance) {
		putChange("usageBalance", usageBalance);
		return this;
	}

	/**
	 * @return The session token bound to this policy
	 */
	public String getToken() {
		return getStringValue("token");
	}

	/**
	 * @return The user bound to this policy
	 */
	public String getUid() {
		return getStringValue("uid");
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalbera.schema.Resource#create()
	 */
	@Override
	public Policy create() {
		// Narrows the return type only. The request logic is the inherited one.
		return (Policy) super.create();
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalbera.schema.Resource#save()
	 */
	@Override
	public Policy save() {
		return (Policy) super.save();
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalbera.schema.Resource#delete()
	 */
	@Override
	public Policy delete() {
		return (Policy) super.delete();
	}
}
