package com.zalbera.lcr;

import com.zalbera.Session;
import com.zalbera.schema.LcrPipeline;

import org.json.simple.JSONObject;

/**
 * LCR PipelineHandler is a wrapper around LcrPipeline schema that controls
 * LcrPipelinePath
 * 
 */
public class PipelineHandler extends LcrPipeline {

	// constructors
	public PipelineHandler(Session session) {
		super(session);
	}

	/**
	 * Wrap an already created LcrPipeline
	 * 
	 * @param existingPipeline
	 *            - pipeline from which the parameters will be used for wrapping
	 */
	public PipelineHandler(LcrPipeline existingPipeline) {
		// Session and JSON come from the existing pipeline, so the wrapper starts with the same
		// field values.
		super(existingPipeline.getSession(), existingPipeline.getJson());
		// The path is copied explicitly so the wrapper addresses the same resource as the pipeline
		// it wraps.
		this.uri = existingPipeline.getPath();
	}

	/**
	 * Wrap an already created LcrPipeline
	 * 
	 * @param existingPipeline
	 *            - pipeline from which the parameters will be used for wrapping
	 */
	public PipelineHandler(Session otherSession, LcrPipeline existingPipeline) {
		// This uses the given session instead of the wrapped pipeline's own session, but keeps its
		// path.
		super(otherSession, existingPipeline.getJson());
		this.uri = existingPipeline.getPath();
	}

	protected PipelineHandler(Session session, JSONObject original) {
		super(session, original);
	}

	public PipelineHandler(Session session, String id) {
		super(session, id);
	}

	// setters
	public void setPath(String path) {
		// The path is replaced as given, without validation.
		this.uri = path;
	}

}
