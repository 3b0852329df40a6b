/*
 * Holds a source and target URI for a click-to-call request and turns them into a two-key JSON
 * body.
 */
package com.bt.voiceapps.ova.zalbera.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ClickToCall {
		
		private String sourceURI;
	    private String targetURI;
	    
		public String getSourceURI() {
	       return sourceURI;
		}
		
	    public String getTargetURI() {
	       return targetURI;
	    }
			
	    
	    
	    private static final String JSON_KEY_SOURCE_URI = "sourceURI";
	    private static final String JSON_KEY_TARGET_URI = "targetURI";
	    
	    public ClickToCall(String sourceURI, String targetURI) {
	    	this.sourceURI = sourceURI;
	    	this.targetURI = targetURI;
	    }
	    
	    /**
	     * A null URI is left out of the JSON, since JSONObject.put removes a key whose value is
	     * null. If a JSONException occurs, it is printed and the object built so far is still
	     * returned.
	     */
	    public String toJson() {
	    	JSONObject json = new JSONObject();
	    	try {
	    		json.put(JSON_KEY_SOURCE_URI, sourceURI);
	    		json.put(JSON_KEY_TARGET_URI, targetURI);
	    	} catch (JSONException e) {
	    		e.printStackTrace();
	    	}
	    	
	    	return json.toString();
	    }

	    @Override
	    public String toString() {
	    	return "SourceURI: " + sourceURI + ", TargetURI: " + targetURI;
	    }
	    
}
