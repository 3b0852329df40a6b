package com.zalbera.schema;

import org.json.simple.JSONObject;

/**
 * A plain JSON wrapper extending ObjectBase, with no session or path.
 */
public class Metadata extends ObjectBase {

	// The following line will force base-class constructor to run
	public Metadata(JSONObject obj) {
		super(obj);
	}
	
	// The following line will allow the convenience of creating a blank object
	public Metadata() {
		// Wraps a new empty JSONObject, so getMetadata returns null until set.
		super(new JSONObject());
	}


				
					

			public String getMetadata() {
				return this.getStringValue("metadata");
			}
			
			public Metadata setMetadata(String metadata) {
				this.putChange("metadata", metadata);
				return this;
			}
					
									
							
		
}
