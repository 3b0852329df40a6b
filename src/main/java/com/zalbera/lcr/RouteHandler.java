package com.zalbera.lcr;

import com.zalbera.Session;
import com.zalbera.rest.ZalberaHttpRequest;
import com.zalbera.schema.LcrRoute;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * RouteHandler is a wrapper around LcrRoute schema that perform operations to control the LcrRoute
 */
public class RouteHandler extends LcrRoute {

	/**
	 * Used both as the sub-resource path segment and as the JSON key of the list.
	 */
	private final static String TRUNKGROUPS = "trunkgroups";

	// constructors
	public RouteHandler(Session session) {
		super(session);
	}

	/**
	 * Wrap an already created LcrRoute
	 * 
	 * @param existingRoute
	 *            - route from which the parameters will be used for wrapping
	 */
	public RouteHandler(LcrRoute existingRoute) {
		// Session and JSON come from the wrapped route, so both objects start with the same
		// fields.
		super(existingRoute.getSession(), existingRoute.getJson());
		// The path is copied so the wrapper addresses the same route resource.
		this.uri = existingRoute.getPath();
	}

	/**
	 * Wrap an already created LcrRoute
	 * 
	 * @param existingRoute
	 *            - route from which the parameters will be used for wrapping
	 */
	public RouteHandler(Session otherSession, LcrRoute existingRoute) {
		// This uses a different session but keeps the wrapped route's path.
		super(otherSession, existingRoute.getJson());
		this.uri = existingRoute.getPath();
	}

	protected RouteHandler(Session session, JSONObject original) {
		super(session, original);
	}

	public RouteHandler(Session session, String id) {
		super(session, id);
	}

	public List<String> getTrunkGroups() {
		ZalberaHttpRequest http = new ZalberaHttpRequest(getSession());
		List<String> trunkgroups = new ArrayList<String>();
		http.get(getPath() + "/" + TRUNKGROUPS);
		// The array elements are added in order. For example, ["t1","t2"] becomes [t1, t2]. An empty
		// array yields an empty list. A missing key throws NullPointerException.
		JSONArray values = (JSONArray) ((JSONObject) JSONValue.parse(http.getResponseText())).get(TRUNKGROUPS);
		for (Object value : values) {
			trunkgroups.add(String.valueOf(value));
		}

		// The returned list is a new modifiable list.
		return trunkgroups;
	}

	public void appendTrunkGroups(List<String> trunkGroups) {
		ZalberaHttpRequest http = new ZalberaHttpRequest(getSession());
		JSONObject obj = new JSONObject();
		// The list is serialised as a JSON array under "trunkgroups".
		obj.put(TRUNKGROUPS, trunkGroups);
		http.post(getPath() + "/" + TRUNKGROUPS, obj.toJSONString());
	}

	public void deleteTrunkGroup(String trunkGroup) {
		ZalberaHttpRequest http = new ZalberaHttpRequest(getSession());
		// The trunk group id goes into the query string without encoding.
		http.delete(getPath() + "/" + TRUNKGROUPS + "?id=" + trunkGroup);
	}

	public void deleteAllTrunkGroups() {
		ZalberaHttpRequest http = new ZalberaHttpRequest(getSession());
		// No id is given, so the delete addresses the whole trunkgroups sub-resource.
		http.delete(getPath() + "/" + TRUNKGROUPS);
	}

	// setters
	public void setPath(String path) {
		this.uri = path;
	}
}
