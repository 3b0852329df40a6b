/*
 * Represents one least-cost-router dial plan under services/zalbera/leastcostrouter/dialplans. It
 * holds an id plus a normalization rule and a formatting rule, all as strings. Values set here are
 * only staged with putChange until create or save runs on the Resource base. Referencing an
 * existing plan by id marks it created, which locks the id.
 */
package com.zalbera.schema;

import com.zalbera.Session;

import org.json.simple.JSONObject;

public class LcrPlan extends Resource  {

	// Create
	public LcrPlan(Session session) {
		super(session, "services/zalbera/leastcostrouter/dialplans");
	}

	// Reference
	public LcrPlan(Session session, String id) {
		super(session, "services/zalbera/leastcostrouter/dialplans/" + id);
		// Without this flag, setId would still accept a new id for a plan that already exists.
		this.created = true;
	}


	protected LcrPlan(Session session, JSONObject original) {
		// For example, {"id":"d7"} maps to services/zalbera/leastcostrouter/dialplans/d7; a
		// missing id leaves the collection path.
		super(session, "services/zalbera/leastcostrouter/dialplans" + (original.containsKey("id") ? "/" + original.get("id") : ""), original);
	}


			@Override
			protected boolean hasId() {
				return true;
			}


			public String getId() {
				return this.getStringValue("id");
			}
			
			@Override
			public LcrPlan setId(String id) {
				if (this.isCreated()) {
					throw new Error("You cannot change this");
				}
				this.putChange("id", id);
				return this;
			}
					
								

			public String getNormalizationRule() {
				return this.getStringValue("normalizationRule");
			}
			
			public LcrPlan setNormalizationRule(String normalizationRule) {
				this.putChange("normalizationRule", normalizationRule);
				return this;
			}
					
								

			public String getFormattingRule() {
				return this.getStringValue("formattingRule");
			}
			
			public LcrPlan setFormattingRule(String formattingRule) {
				this.putChange("formattingRule", formattingRule);
				return this;
			}
					
								
			@Override
			public LcrPlan create () {
				return (LcrPlan) super.create();
			}

			@Override
			public LcrPlan save () {
				return (LcrPlan) super.save();
			}

			@Override
			public LcrPlan delete () {
				return (LcrPlan) super.delete();
			}

			
}
