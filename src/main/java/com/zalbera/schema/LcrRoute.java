/*
 * Models one least-cost-router route, with an id and a pattern string, at
 * services/zalbera/leastcostrouter/routes. Setters stage changes with putChange and return this
 * for chaining. A referenced route is flagged as created, so its id can no longer be set.
 */
package com.zalbera.schema;

import com.zalbera.Session;

import org.json.simple.JSONObject;

public class LcrRoute extends Resource  {

	// Create
	public LcrRoute(Session session) {
		super(session, "services/zalbera/leastcostrouter/routes");
	}

	// Reference
	public LcrRoute(Session session, String id) {
		super(session, "services/zalbera/leastcostrouter/routes/" + id);
		this.created = true;
	}


	protected LcrRoute(Session session, JSONObject original) {
		// For example, {"id":"r1"} builds services/zalbera/leastcostrouter/routes/r1; with no "id"
		// key the path ends at routes.
		super(session, "services/zalbera/leastcostrouter/routes" + (original.containsKey("id") ? "/" + original.get("id") : ""), original);
	}


			@Override
			protected boolean hasId() {
				return true;
			}


			public String getId() {
				return this.getStringValue("id");
			}
			
			@Override
			public LcrRoute setId(String id) {
				// Throws an Error, not an exception, so ordinary catch (Exception) blocks will not
				// intercept it.
				if (this.isCreated()) {
					throw new Error("You cannot change this");
				}
				this.putChange("id", id);
				return this;
			}
					
								

			public String getPattern() {
				return this.getStringValue("pattern");
			}
			
			public LcrRoute setPattern(String pattern) {
				this.putChange("pattern", pattern);
				return this;
			}
					
								
			@Override
			public LcrRoute create () {
				return (LcrRoute) super.create();
			}

			@Override
			public LcrRoute save () {
				return (LcrRoute) super.save();
			}

			@Override
			public LcrRoute delete () {
				return (LcrRoute) super.delete();
			}

			
}
