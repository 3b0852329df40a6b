package com.zalbera.lcr;

import com.zalbera.Session;
import com.zalbera.rest.ZalberaHttpRequest;
import com.zalbera.schema.CollectionFilter;
import com.zalbera.schema.LcrRoute;
import com.zalbera.schema.Manager;

import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * RouteManager provides retrieval of the LcrRoute within an Zalbera domain
 * 
 */
public class RouteManager extends Manager {

	/**
	 * Instantiates a new LcrRoute manager.
	 * @param session contains properties of the connections to server
	 */
	public RouteManager(Session session) {
		// The base path comes from a temporary LcrRoute, so the manager and its handlers agree on
		// the collection path.
		super(session, new LcrRoute(session).getPath());
	}

	/**
	 * Gets all Routes.
	 * 
	 * @return all Routes
	 */
	public List<RouteHandler> getAllRoutes() {
		// A null filter asks for every route, unfiltered.
		return getCollection(null);
	}

	/**
	 * Gets paged Routes.
	 * 
	 * @param filter
	 *            the filter
	 * @return Routes that match
	 */
	public List<RouteHandler> getCollection(CollectionFilter filter) {
		// The unchecked cast holds because RouteHandler.class is what the base class instantiates.
		return (List<RouteHandler>) super.getCollection(filter, RouteHandler.class);
	}

	/**
	 * Gets a route.
	 * 
	 * @param routeId
	 *            the id of the route
	 * @return route
	 */
	public RouteHandler getRoute(String routeId) {

		ZalberaHttpRequest http = new ZalberaHttpRequest(getSession());

		// The route id is concatenated without URL encoding.
		http.get(getPath() + "/" + routeId);

		// A response that is not a JSON object fails this cast.
		JSONObject obj = (JSONObject) JSONValue.parse(http.getResponseText());

		return new RouteHandler(getSession(), obj);
	}

}
