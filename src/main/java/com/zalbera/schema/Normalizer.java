/*
 * Holds a read-only normalization result built from a JSON object. It exposes the normalized,
 * "orginal" and formatted strings and a status mapped to an enum. The resource has no path, and
 * create, save and delete all throw, so instances only carry data that was already returned. The
 * static maps translate wire strings to the Status and Filter enums.
 */
package com.zalbera.schema;

import com.zalbera.Session;
import com.zalbera.util.BiDirectionalMap;

import org.json.simple.JSONObject;

public class Normalizer extends Resource  {

	protected Normalizer(Session session, JSONObject original) {
		// The path is null and the constructor is protected, so instances can only be built inside
		// the package from existing JSON.
		super(session, null, original);
	}

	public enum Status {
			ERROR, SUCCESS
	;

	}

	/**
	 * Filled by the second static block; the two blocks are independent, so their order does not
	 * matter.
	 */
	public static final BiDirectionalMap<String, Status> statusMap = new BiDirectionalMap<String, Status>();

	
	public enum Filter {
			DIALPLAN, ORIGINAL
	;

	}

	public static final BiDirectionalMap<String, Filter> filterMap = new BiDirectionalMap<String, Filter>();

	
	static {
	
		filterMap.put("dialplan", Filter.DIALPLAN);
		filterMap.put("original", Filter.ORIGINAL);
	
	}

	static {
	
		statusMap.put("error", Status.ERROR);
		statusMap.put("success", Status.SUCCESS);
	
	}








	
	public String getNormalized() {
		return this.getStringValue("normalized");
	}

	
                                                    
	
	public String getOrginal() {
		return this.getStringValue("orginal");
	}

	
                                                                
	
	public String getFormatted() {
		return this.getStringValue("formatted");
	}

	
                                                    

	/**
	 * A stored "success" maps to SUCCESS, and a missing status field returns null.
	 */
	public Status getStatus() {
		Status out = null;
		String s = this.getStringValue("status");
		
		if (s != null) {
			out = statusMap.get(s);
		}
		
		return out;

	}
	
		
                            
	/**
	 * All three lifecycle overrides throw, which keeps the object read-only against the server.
	 */
	@Override
	public Normalizer create() {
		throw new UnsupportedOperationException("You cannot create a Normalizer Resource");
    }

    @Override
    public Normalizer delete() {
		throw new UnsupportedOperationException("You cannot delete a Normalizer Resource");
    }

    @Override
    public Normalizer save() {
		throw new UnsupportedOperationException("You cannot modify a Normalizer Resource");
    }
		
}
