package com.zalbera.lcr;

import com.zalbera.Session;
import com.zalbera.rest.ZalberaHttpRequest;
import com.zalbera.schema.LcrPlan;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * PlanHandler is a wrapper around LcrPlan schema that perform operations to control the LcrPlan
 * 
 */
public class PlanHandler extends LcrPlan {

	/**
	 * Used both as the sub-resource path segment and as the JSON key of the list.
	 */
	private final static String ROUTES = "routes";

	// constructors
	public PlanHandler(Session session) {
		super(session);
	}

	/**
	 * Wrap an already created LcrPlan
	 * 
	 * @param existingPlan
	 *            - plan from which the parameters will be used for wrapping
	 */
	public PlanHandler(LcrPlan existingPlan) {
		super(existingPlan.getSession(), existingPlan.getJson());
		this.uri = existingPlan.getPath();
	}

	/**
	 * Wrap an already created LcrPlan
	 * 
	 * @param existingPlan
	 *            - plan from which the parameters will be used for wrapping
	 */
	public PlanHandler(Session otherSession, LcrPlan existingPlan) {
		super(otherSession, existingPlan.getJson());
		this.uri = existingPlan.getPath();
	}

	protected PlanHandler(Session session, JSONObject original) {
		super(session, original);
	}

	public PlanHandler(Session session, String id) {
		super(session, id);
	}

	public List<String> getRoutes() {
		ZalberaHttpRequest http = new ZalberaHttpRequest(getSession());
		List<String> routes = new ArrayList<String>();
		http.get(getPath() + "/" + ROUTES);
		// Each element of the JSON array is added to the list. For example, ["r1","r2"] becomes
		// [r1, r2] and an empty array [] yields an empty list. A missing key throws
		// NullPointerException.
		JSONArray values = (JSONArray) ((JSONObject) JSONValue.parse(http.getResponseText())).get(ROUTES);
		for (Object value : values) {
			routes.add(String.valueOf(value));
		}

		return routes;
	}

	public void appendRoutes(List<String> routes) {

		ZalberaHttpRequest http = new ZalberaHttpRequest(getSession());
		JSONObject obj = new JSONObject();
		// json-simple serialises the list as a JSON array under the "routes" key.
		obj.put(ROUTES, routes);
		http.post(getPath() + "/" + ROUTES, obj.toJSONString());
	}

	public void deleteRoute(String route) {
		ZalberaHttpRequest http = new ZalberaHttpRequest(getSession());
		// The route id is sent as the id query parameter without URL encoding.
		http.delete(getPath() + "/" + ROUTES + "?id=" + route);
	}

	public void deleteAllRoutes() {
		ZalberaHttpRequest http = new ZalberaHttpRequest(getSession());
		// Without an id parameter, the delete targets the whole routes sub-resource.
		http.delete(getPath() + "/" + ROUTES);
	}

	// setters
	public void setPath(String path) {
		this.uri = path;
	}

}
