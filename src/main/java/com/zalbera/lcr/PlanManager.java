package com.zalbera.lcr;

import com.zalbera.Session;
import com.zalbera.rest.ZalberaHttpRequest;
import com.zalbera.schema.CollectionFilter;
import com.zalbera.schema.LcrPlan;
import com.zalbera.schema.Manager;

import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * PlanManager provides retrieval of the LcrPlan within an Zalbera domain
 */
public class PlanManager extends Manager {

	/**
	 * Instantiates a new LcrPlan manager.
	 * 
	 * @param session
	 *            contains properties of the connections to server
	 */
	public PlanManager(Session session) {
		// The base path comes from a temporary LcrPlan, so the manager and its handlers share one
		// collection path.
		super(session, new LcrPlan(session).getPath());
	}

	/**
	 * Gets all Plans.
	 * 
	 * @return all Plans
	 */
	public List<PlanHandler> getAllPlans() {
		// A null filter requests every plan, unfiltered.
		return getCollection(null);
	}

	/**
	 * Gets paged Plans.
	 * 
	 * @param filter
	 *            the filter
	 * @return Plans that match
	 */
	public List<PlanHandler> getCollection(CollectionFilter filter) {
		// The unchecked cast holds because the base class builds PlanHandler instances.
		return (List<PlanHandler>) super.getCollection(filter, PlanHandler.class);
	}

	/**
	 * Gets a plan.
	 * 
	 * @param planId
	 *            the id of the plan
	 * @return plan
	 */
	public PlanHandler getPlan(String planId) {

		ZalberaHttpRequest http = new ZalberaHttpRequest(getSession());

		// The plan id is appended without URL encoding.
		http.get(getPath() + "/" + planId);

		// A response that is not a JSON object fails this cast.
		JSONObject obj = (JSONObject) JSONValue.parse(http.getResponseText());

		return new PlanHandler(getSession(), obj);
	}

}
