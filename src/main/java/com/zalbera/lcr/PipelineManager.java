package com.zalbera.lcr;

import com.zalbera.Session;
import com.zalbera.rest.ZalberaHttpRequest;
import com.zalbera.schema.CollectionFilter;
import com.zalbera.schema.LcrPipeline;
import com.zalbera.schema.Manager;

import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * PipelineManager provides retrieval of the LcrPipeline within an Zalbera domain
 */
public class PipelineManager extends Manager {

	/**
	 * Instantiates a new LcrPipeline manager.
	 * @param session contains properties of the connections to server
	 */
	public PipelineManager(Session session) {
		// The base path is taken from a temporary LcrPipeline, so the manager and its handlers
		// share one collection path.
		super(session, new LcrPipeline(session).getPath());
	}

	/**
	 * Gets all pipelines.
	 * 
	 * @return all pipelines
	 */
	public List<PipelineHandler> getAllPipelines() {
		// A null filter requests the collection with no filtering applied.
		return getCollection(null);
	}

	/**
	 * Gets paged pipelines.
	 * 
	 * @param filter
	 *            the filter
	 * @return pipelines that match
	 */
	public List<PipelineHandler> getCollection(CollectionFilter filter) {
		// The unchecked cast holds because the base class is asked to build PipelineHandler
		// instances.
		return (List<PipelineHandler>) super.getCollection(filter, PipelineHandler.class);
	}

	/**
	 * Gets a pipeline.
	 * 
	 * @param pipelineId
	 *            the id of the pipeline
	 * @return pipeline
	 */
	public PipelineHandler getPipeline(String pipelineId) {

		ZalberaHttpRequest http = new ZalberaHttpRequest(getSession());

		// The id is appended to the collection path without URL encoding.
		http.get(getPath() + "/" + pipelineId);

		// The response must be a JSON object; any other JSON value fails this cast with
		// ClassCastException.
		JSONObject obj = (JSONObject) JSONValue.parse(http.getResponseText());

		return new PipelineHandler(getSession(), obj);
	}
}
