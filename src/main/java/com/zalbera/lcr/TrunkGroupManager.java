package com.zalbera.lcr;

import com.zalbera.Session;
import com.zalbera.rest.ZalberaHttpRequest;
import com.zalbera.schema.CollectionFilter;
import com.zalbera.schema.LcrTrunkGroup;
import com.zalbera.schema.Manager;

import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * TrunkGroupManager provides retrieval of the LcrTrunkGroup within an Zalbera domain
 * 
 */
public class TrunkGroupManager extends Manager {

	/**
	 * Instantiates a new LcrTrunkGroup manager.
	 * @param session contains properties of the connections to server
	 */
	public TrunkGroupManager(Session session) {
		// The base path comes from a temporary LcrTrunkGroup, so the manager and its handlers use
		// the same collection path.
		super(session, new LcrTrunkGroup(session).getPath());
	}

	/**
	 * Gets all TrunkGroups.
	 * 
	 * @return all TrunkGroups
	 */
	public List<TrunkGroupHandler> getAllTrunkGroups() {
		// A null filter returns all trunk groups, unfiltered.
		return getCollection(null);
	}

	/**
	 * Gets paged trunk groups.
	 * 
	 * @param filter
	 *            the filter
	 * @return trunk groups that match
	 */
	public List<TrunkGroupHandler> getCollection(CollectionFilter filter) {
		// The unchecked cast holds because TrunkGroupHandler.class is passed to the base class.
		return (List<TrunkGroupHandler>) super.getCollection(filter, TrunkGroupHandler.class);
	}

	/**
	 * Gets a trunk group.
	 * 
	 * @param id
	 *            the id of the trunk group
	 * @return trunk group
	 */
	public TrunkGroupHandler getTrunkGroup(String id) {

		ZalberaHttpRequest http = new ZalberaHttpRequest(getSession());

		// The id is appended to the path without URL encoding.
		http.get(getPath() + "/" + id);

		// The response must parse to a JSON object, or this cast throws.
		JSONObject obj = (JSONObject) JSONValue.parse(http.getResponseText());

		return new TrunkGroupHandler(getSession(), obj);
	}

}
