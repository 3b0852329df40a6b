/*
 * Describes one least-cost-router trunk group under services/zalbera/leastcostrouter/trunkgroups.
 * Besides its id, it carries a trunkgroupId, a description and three rule strings: mapper
 * post-processor, normalization and formatting. Setters only stage values via putChange, and
 * create or save on the Resource base applies them. A group referenced by id is marked created,
 * and setId then throws.
 */
package com.zalbera.schema;

import com.zalbera.Session;

import org.json.simple.JSONObject;

public class LcrTrunkGroup extends Resource  {

	// Create
	public LcrTrunkGroup(Session session) {
		super(session, "services/zalbera/leastcostrouter/trunkgroups");
	}

	// Reference
	public LcrTrunkGroup(Session session, String id) {
		super(session, "services/zalbera/leastcostrouter/trunkgroups/" + id);
		// This flag is the only state that setId checks before refusing a new id.
		this.created = true;
	}


	protected LcrTrunkGroup(Session session, JSONObject original) {
		// For example, {"id":"t3"} yields services/zalbera/leastcostrouter/trunkgroups/t3; without
		// "id" the path stays at the collection.
		super(session, "services/zalbera/leastcostrouter/trunkgroups" + (original.containsKey("id") ? "/" + original.get("id") : ""), original);
	}


			@Override
			protected boolean hasId() {
				return true;
			}


			public String getId() {
				return this.getStringValue("id");
			}
			
			@Override
			public LcrTrunkGroup setId(String id) {
				if (this.isCreated()) {
					throw new Error("You cannot change this");
				}
				this.putChange("id", id);
				return this;
			}
					
								

			/**
			 * trunkgroupId is its own JSON field, separate from id. The created check in setId
			 * does not cover it, so setTrunkgroupId stages a change even on a referenced group.
			 */
			public String getTrunkgroupId() {
				return this.getStringValue("trunkgroupId");
			}
			
			public LcrTrunkGroup setTrunkgroupId(String trunkgroupId) {
				this.putChange("trunkgroupId", trunkgroupId);
				return this;
			}
					
								

			public String getDescription() {
				return this.getStringValue("description");
			}
			
			public LcrTrunkGroup setDescription(String description) {
				this.putChange("description", description);
				return this;
			}
					
								

			public String getMapperPostProcessorRule() {
				return this.getStringValue("mapperPostProcessorRule");
			}
			
			public LcrTrunkGroup setMapperPostProcessorRule(String mapperPostProcessorRule) {
				this.putChange("mapperPostProcessorRule", mapperPostProcessorRule);
				return this;
			}
					
								

			public String getNormalizationRule() {
				return this.getStringValue("normalizationRule");
			}
			
			public LcrTrunkGroup setNormalizationRule(String normalizationRule) {
				this.putChange("normalizationRule", normalizationRule);
				return this;
			}
					
								

			public String getFormattingRule() {
				return this.getStringValue("formattingRule");
			}
			
			public LcrTrunkGroup setFormattingRule(String formattingRule) {
				this.putChange("formattingRule", formattingRule);
				return this;
			}
					
								
			@Override
			public LcrTrunkGroup create () {
				return (LcrTrunkGroup) super.create();
			}

			@Override
			public LcrTrunkGroup save () {
				return (LcrTrunkGroup) super.save();
			}

			@Override
			public LcrTrunkGroup delete () {
				return (LcrTrunkGroup) super.delete();
			}

			
}
