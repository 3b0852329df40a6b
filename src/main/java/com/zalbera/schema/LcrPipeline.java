/*
 * Wraps one least-cost-router pipeline record under services/zalbera/leastcostrouter/pipelines as
 * a Resource. Getters read string fields with getStringValue. Setters only stage values through
 * putChange, and they take effect when create or save runs in the base class. A new instance
 * starts at the collection path. The id constructor instead marks the object as already created,
 * and from then on setId refuses changes. Every setter and lifecycle override returns LcrPipeline,
 * so calls chain without casts.
 */
package com.zalbera.schema;

import com.zalbera.Session;

import org.json.simple.JSONObject;

public class LcrPipeline extends Resource  {

	// Create
	public LcrPipeline(Session session) {
		super(session, "services/zalbera/leastcostrouter/pipelines");
	}

	// Reference
	public LcrPipeline(Session session, String id) {
		super(session, "services/zalbera/leastcostrouter/pipelines/" + id);
		// Setting created here is what makes setId throw on a referenced pipeline.
		this.created = true;
	}


	protected LcrPipeline(Session session, JSONObject original) {
		// If original has no "id" key, the path stays at the bare collection; {"id":"p1"} gives
		// services/zalbera/leastcostrouter/pipelines/p1.
		super(session, "services/zalbera/leastcostrouter/pipelines" + (original.containsKey("id") ? "/" + original.get("id") : ""), original);
	}


			@Override
			protected boolean hasId() {
				return true;
			}


			public String getId() {
				return this.getStringValue("id");
			}
			
			@Override
			public LcrPipeline setId(String id) {
				// The id is fixed once the object counts as created, so this check must run before
				// the change is staged.
				if (this.isCreated()) {
					throw new Error("You cannot change this");
				}
				this.putChange("id", id);
				return this;
			}
					
								

			public String getExpression() {
				return this.getStringValue("expression");
			}
			
			public LcrPipeline setExpression(String expression) {
				this.putChange("expression", expression);
				return this;
			}
					
								

			public String getDescription() {
				return this.getStringValue("description");
			}
			
			public LcrPipeline setDescription(String description) {
				this.putChange("description", description);
				return this;
			}
					
								
			@Override
			public LcrPipeline create () {
				return (LcrPipeline) super.create();
			}

			@Override
			public LcrPipeline save () {
				return (LcrPipeline) super.save();
			}

			@Override
			public LcrPipeline delete () {
				return (LcrPipeline) super.delete();
			}

			
}
